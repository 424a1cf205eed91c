// Stand-in for Minecraft's ItemStack: an item and a count (no NBT here).
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item m_41720_() { return isEmptyItem() ? Items.f_41852_ : item; }
    public int m_41613_() { return isEmptyItem() ? 0 : count; }
    public boolean m_41619_() { return isEmptyItem(); }
    public void m_41764_(int count) { if (this != f_41583_) this.count = count; }
    public void m_41774_(int amount) { m_41764_(count - amount); }
    public void m_41769_(int amount) { m_41764_(count + amount); }
    public int m_41741_() { return item.getMaxStackSize(); }
    public ItemStack m_41777_() { return isEmptyItem() ? f_41583_ : new ItemStack(item, count); }
    public ItemStack m_255036_(int count) { return isEmptyItem() ? f_41583_ : new ItemStack(item, count); }

    public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_(); }

    private boolean isEmptyItem() { return this == f_41583_ || item == Items.f_41852_ || count <= 0; }

    /**
     * Gives "id xcount", as SimpleContainer.describe shows each stack; Minecraft's ItemStack gives
     * the count, a space, then the item.
     */
    @Override
    public String toString() { return item.getId() + " x" + count; }
}
