// Stand-in for Minecraft's Items: the vanilla items this stand-in knows, by id (stack size 64 unless listed otherwise).
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only the listed items exist here, not Minecraft's full set, so any other id looks up as air.
 */
public final class Items {
    static final Map<ResourceLocation, Item> BY_ID = new LinkedHashMap<>();

    private static final String STACK_64 = "air stone cobblestone dirt grass_block sand gravel glass oak_log oak_planks "
            + "chest barrel torch tnt ladder coal charcoal iron_ingot gold_ingot copper_ingot netherite_ingot diamond "
            + "emerald redstone lapis_lazuli quartz amethyst_shard iron_block gold_block diamond_block emerald_block "
            + "bread apple cooked_beef baked_potato carrot golden_apple arrow paper book string leather bone rotten_flesh "
            + "gunpowder spider_eye blaze_rod ender_eye experience_bottle obsidian";
    private static final String STACK_16 = "ender_pearl snowball egg oak_sign";
    private static final String STACK_1 = "shulker_box bow crossbow shield iron_sword diamond_sword netherite_sword "
            + "iron_pickaxe diamond_pickaxe iron_axe diamond_axe iron_helmet iron_chestplate iron_leggings iron_boots "
            + "diamond_helmet diamond_chestplate diamond_leggings diamond_boots totem_of_undying elytra saddle";

    static {
        for (String id : STACK_64.split(" ")) register(id, 64);
        for (String id : STACK_16.split(" ")) register(id, 16);
        for (String id : STACK_1.split(" ")) register(id, 1);
    }

    public static final Item f_41852_ = BY_ID.get(new ResourceLocation("air"));
    public static final Item f_42616_ = BY_ID.get(new ResourceLocation("emerald"));

    private static void register(String path, int maxStackSize) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        BY_ID.put(id, new Item(id, maxStackSize));
    }

    /** The item of an id, or air for an id that names none (as Forge's defaulted registry answers). */
    public static Item byId(ResourceLocation id) {
        return BY_ID.getOrDefault(id, f_41852_);
    }

    private Items() {}
}
