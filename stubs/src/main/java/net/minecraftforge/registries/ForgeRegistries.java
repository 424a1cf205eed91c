// Stand-in for Forge's ForgeRegistries: the item registry over the stand-in's Items.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>() {
        @Override
        public Item getValue(ResourceLocation key) { return Items.byId(key); }

        @Override
        public ResourceLocation getKey(Item value) { return value.getId(); }
    };

    private ForgeRegistries() {}
}
