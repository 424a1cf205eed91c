// Stand-in for Minecraft's BlockEntity: the data of a block, such as a container's slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    public BlockEntity(BlockPos pos) {}
}
