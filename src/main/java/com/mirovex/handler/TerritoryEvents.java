/*
 * Ties the mod's saved state to the server lifecycle and to player sessions. The eight data
 * managers load once the server has started and save when it begins stopping. Login and logout
 * refresh map and nametag data and drop per-player transient state.
 */
package com.mirovex.handler;

import com.mirovex.data.DiplomacyManager;
import com.mirovex.data.DrillManager;
import com.mirovex.data.IntrusionTracker;
import com.mirovex.data.NametagManager;
import com.mirovex.data.RegionManager;
import com.mirovex.data.SelectionManager;
import com.mirovex.data.TaskManager;
import com.mirovex.data.TeleportManager;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.TreasuryManager;
import com.mirovex.data.WarManager;
import com.mirovex.integrations.VoiceIntegration;
import com.mirovex.integrations.XaeroMapSender;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class TerritoryEvents {
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The voice, map and nametag refreshes run after all the loads.
        TerritoryManager.get().load(event.getServer());
        TerritoryManager.get().loadSettings();
        RegionManager.get().load(event.getServer());
        WarManager.get().load(event.getServer());
        DrillManager.get().load(event.getServer());
        TaskManager.get().load(event.getServer());
        TeleportManager.get().load(event.getServer());
        DiplomacyManager.get().load(event.getServer());
        TreasuryManager.get().load(event.getServer());
        VoiceIntegration.refresh(event.getServer());
        // xaeromap / 名牌在服务器启动时统一刷新一次
        XaeroMapSender.refreshAll(event.getServer());
        NametagManager.refreshAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The saves run in the same order as the loads, and this class saves only on stopping.
        TerritoryManager.get().save();
        RegionManager.get().save();
        WarManager.get().save();
        DrillManager.get().save();
        TaskManager.get().save();
        TeleportManager.get().save();
        DiplomacyManager.get().save();
        TreasuryManager.get().save();
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            XaeroMapSender.refresh(p);
            // Refreshes nametags for the whole server, not only for the player who joined.
            NametagManager.refreshAll(p.f_8924_);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Drops the selection and intrusion tracking so nothing carries over to the player's
            // next login.
            SelectionManager.clear(p);
            IntrusionTracker.clear(p.m_20148_());
            NametagManager.apply(p);
        }
    }
}
