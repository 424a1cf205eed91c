// Stand-in for Minecraft's Container: numbered slots of live item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();

    /** The live stack of a slot: callers change it in place. */
    ItemStack m_8020_(int slot);

    void m_6836_(int slot, ItemStack stack);

    default void m_6596_() {}
}
