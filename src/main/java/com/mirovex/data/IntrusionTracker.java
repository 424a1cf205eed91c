/*
 * Keeps, per player UUID, the territory that player is currently inside as an intruder, with the
 * tick they entered and the tick of the last alert. A yellow chat warning goes out only when a
 * fresh record is made, and clear drops the record so the next entry starts over.
 */
package com.mirovex.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class IntrusionTracker {

    public static class Intrusion {
        public final Territory territory;
        public long enteredTick;
        public long lastAlertTick;
        public Intrusion(Territory t, long tick) {
            this.territory = t; this.enteredTick = tick; this.lastAlertTick = tick;
        }
    }

    private static final Map<UUID, Intrusion> INTRUSIONS = new HashMap<>();

    public static Intrusion getOrCreate(ServerPlayer player, Territory territory, long tick) {
        Intrusion it = INTRUSIONS.get(player.m_20148_());
        // Territories are compared by identity, so staying in the same object keeps the old ticks.
        // Entering a different one replaces the record, resets both ticks and warns again.
        if (it == null || it.territory != territory) {
            it = new Intrusion(territory, tick);
            INTRUSIONS.put(player.m_20148_(), it);
            player.m_213846_(Component.m_237113_(
                "你已进入领地「" + territory.name + "」, 请尽快离开, 否则领地成员将获知你的位置!")
                .m_130940_(ChatFormatting.YELLOW));
        }
        return it;
    }

    public static void clear(UUID uuid) {
        INTRUSIONS.remove(uuid);
    }
}
