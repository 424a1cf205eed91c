/*
 * Holds one in-memory area selection per player UUID: a flag for whether selecting is on, two
 * corner positions, and the dimension of the corner set last. Nothing is persisted.
 */
package com.mirovex.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** Per-player area selection state. */
public class SelectionManager {

    public static class Selection {
        public boolean active;
        public BlockPos pos1;
        public BlockPos pos2;
        public String dimension;
    }

    /**
     * A plain static HashMap shared by every caller.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

    public static Selection get(Player player) {
        return SELECTIONS.computeIfAbsent(player.m_20148_(), k -> new Selection());
    }

    /**
     * Checks without creating an entry, unlike get().
     */
    public static boolean isSelecting(Player player) {
        Selection sel = SELECTIONS.get(player.m_20148_());
        return sel != null && sel.active;
    }

    public static void toggle(Player player) {
        Selection sel = get(player);
        sel.active = !sel.active;
        // Switching off wipes both corners and the dimension, so the next selection starts empty.
        if (!sel.active) {
            sel.pos1 = null;
            sel.pos2 = null;
            sel.dimension = null;
        }
    }

    public static void setPos1(Player player, BlockPos pos) {
        Selection sel = get(player);
        sel.pos1 = pos;
        // Each corner overwrites the dimension, so corners set in different dimensions leave only
        // the later one's.
        sel.dimension = player.m_9236_().m_46472_().m_135782_().toString();
    }

    public static void setPos2(Player player, BlockPos pos) {
        Selection sel = get(player);
        sel.pos2 = pos;
        sel.dimension = player.m_9236_().m_46472_().m_135782_().toString();
    }

    /**
     * Removes the whole entry, including the active flag.
     */
    public static void clear(Player player) {
        SELECTIONS.remove(player.m_20148_());
    }
}
