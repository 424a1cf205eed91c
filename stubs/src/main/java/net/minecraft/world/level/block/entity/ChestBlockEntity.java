// Stand-in for Minecraft's ChestBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    /**
     * Position is dropped, unlike Minecraft, which keeps it.
     */
    public ChestBlockEntity(BlockPos pos) { super(pos); }
}
