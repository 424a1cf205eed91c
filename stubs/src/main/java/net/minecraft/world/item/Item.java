// Stand-in for Minecraft's Item: one kind of item, known by its registry id.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Item {
    private final ResourceLocation id;
    private final int maxStackSize;

    public Item(ResourceLocation id, int maxStackSize) {
        this.id = id;
        this.maxStackSize = maxStackSize;
    }

    public ResourceLocation getId() { return id; }
    public int getMaxStackSize() { return maxStackSize; }

    @Override
    public String toString() { return id.getPath(); }
}
