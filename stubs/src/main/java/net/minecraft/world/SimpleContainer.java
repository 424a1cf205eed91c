// Stand-in for Minecraft's SimpleContainer: a fixed number of slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() { return items.length; }

    @Override
    public ItemStack m_8020_(int slot) { return items[slot]; }

    @Override
    public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }

    /** Merges into equal stacks first, then fills empty slots among the first {@code slots}; false when some was left over. */
    public boolean add(ItemStack stack, int slots) {
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < slots && !stack.m_41619_(); i++) {
                ItemStack here = items[i];
                if (pass == 0 && !here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    int moved = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                    here.m_41769_(moved);
                    stack.m_41774_(moved);
                } else if (pass == 1 && here.m_41619_()) {
                    int moved = Math.min(stack.m_41613_(), stack.m_41741_());
                    items[i] = stack.m_255036_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        return stack.m_41619_();
    }

    /** Slot by slot, "[slot] id xcount" of each stack that isn't empty. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append('[').append(i).append("] ").append(items[i]);
        }
        return sb.length() == 0 ? "(empty)" : sb.toString();
    }
}
