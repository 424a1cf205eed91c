// Stand-in for Minecraft's BarrelBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BarrelBlockEntity extends BaseContainerBlockEntity {
    /**
     * Position is dropped, unlike Minecraft, which keeps it.
     */
    public BarrelBlockEntity(BlockPos pos) { super(pos); }
}
