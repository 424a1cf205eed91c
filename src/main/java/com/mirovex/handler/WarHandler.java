/*
 * Forwards Forge death, respawn, login and logout events to the shared WarManager instance. Each
 * static handler first checks that the entity is a ServerPlayer and returns otherwise, so
 * non-player deaths never reach WarManager.
 */
package com.mirovex.handler;

import com.mirovex.data.WarManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class WarHandler {

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // The damage source from the event is passed along unchanged with the player.
        WarManager.get().onPlayerDeath(sp, e.getSource());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        WarManager.get().onPlayerRespawn(sp);
    }

    /** 登入 → 通知 WarManager */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        WarManager.get().onPlayerLogin(sp);
    }

    /** 下线 → 通知 WarManager */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        WarManager.get().onPlayerLogout(sp);
    }
}
