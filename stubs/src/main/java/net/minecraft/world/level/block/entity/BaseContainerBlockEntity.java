// Stand-in for Minecraft's BaseContainerBlockEntity: a block with 27 container slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * All subclasses get 27 slots here; Minecraft's own class is abstract.
 */
public class BaseContainerBlockEntity extends BlockEntity implements Container {
    public final SimpleContainer items = new SimpleContainer(27);

    public BaseContainerBlockEntity(BlockPos pos) { super(pos); }

    @Override
    public int m_6643_() { return items.m_6643_(); }

    @Override
    public ItemStack m_8020_(int slot) { return items.m_8020_(slot); }

    @Override
    public void m_6836_(int slot, ItemStack stack) { items.m_6836_(slot, stack); }
}
