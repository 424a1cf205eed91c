// Stand-in for Minecraft's ShulkerBoxBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    /**
     * Position is dropped, unlike Minecraft, which keeps it.
     */
    public ShulkerBoxBlockEntity(BlockPos pos) { super(pos); }
}
