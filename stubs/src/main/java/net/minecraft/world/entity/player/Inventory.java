// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armour slots (36-39) and the offhand (40).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public Inventory() { super(41); }

    /** Into the main slots; false when it did not all fit (the rest stays in the stack). */
    public boolean m_36054_(ItemStack stack) { return add(stack, 36); }
}
