/*
 * Runs at the end of each server player's tick to catch someone lingering in a territory they do
 * not belong to. The handler looks up the territory at the player's position. Being outside any
 * territory, on its friendly list, or a member of an allied territory clears the player's
 * IntrusionTracker entry. Otherwise an entry comes from getOrCreate with the current time, and its
 * enteredTick and lastAlertTick decide when alertMembers messages the online members and warns the
 * intruder.
 */
package com.mirovex.handler;

import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.IntrusionTracker;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 侵入者追踪: 在他人领地内停留超过一定时间时, 领地成员获知其位置并受到提醒.
 *
 * 规则:
 *  - 跳过创造模式/观察者 (除非配置 ALERT_CREATIVE 开启)
 *  - 友好玩家与盟友领地的成员不算侵入者
 *  - 进入时刻开始累积停留 (INTRUDER_ALERT_DELAY 秒)
 *  - 达到阈值后每 INTRUDER_ALERT_INTERVAL 秒对领地成员广播一次提醒
 *  - 离开领地清理追踪状态
 */
public class IntruderHandler {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Only the END phase is handled, so each player is evaluated once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer p)) return;

        // Creative and spectator players are skipped only while ALERT_CREATIVE is off.
        if (!TerritoryConfig.ALERT_CREATIVE.get()) {
            GameType mode = p.f_8941_.m_9290_();
            if (mode == GameType.CREATIVE || mode == GameType.SPECTATOR) return;
        }

        Territory terr = TerritoryManager.get().getTerritoryAt(p.m_9236_(), p.m_20183_());
        long now = p.m_9236_().m_46467_();

        // Any of the three safe cases clears the tracked state for this player on this tick.
        if (terr == null || terr.isFriendly(p.m_20148_()) || isAlliedMember(p, terr)) {
            IntrusionTracker.clear(p.m_20148_());
            return;
        }

        IntrusionTracker.Intrusion intr = IntrusionTracker.getOrCreate(p, terr, now);
        int delaySec = TerritoryConfig.INTRUDER_ALERT_DELAY.get();
        int intervalSec = TerritoryConfig.INTRUDER_ALERT_INTERVAL.get();

        // Config values are seconds times 20 ticks; a delay of 30 gives 600 ticks since entry. The
        // first alert fires once the delay has passed; later ones a full interval after the last.
        boolean firstAlert = now - intr.enteredTick >= delaySec * 20L;
        // When lastAlertTick equals enteredTick, no alert has been sent yet, so only the delay
        // matters. Example with delay 30 and interval 60: entering at tick 1000 gives an alert at
        // 1600, then 2800, then 4000.
        boolean shouldRepeat = intr.lastAlertTick == intr.enteredTick
                || now - intr.lastAlertTick >= intervalSec * 20L;
        if (firstAlert && shouldRepeat) {
            // The time is stored before sending, so the next interval counts from this tick.
            intr.lastAlertTick = now;
            alertMembers(p, terr);
        }
    }

    private static boolean isAlliedMember(ServerPlayer p, Territory terr) {
        // Skips the owner lookup entirely when the territory has no allies.
        if (terr.allied.isEmpty()) return false;
        Territory mine = TerritoryManager.get().getTerritoryOf(p.m_20148_());
        return mine != null && terr.isAllied(mine);
    }

    private static void alertMembers(ServerPlayer intruder, Territory terr) {
        String coords = String.format("(%.1f, %.1f, %.1f)",
                intruder.m_20185_(), intruder.m_20186_(), intruder.m_20189_());
        MutableComponent intruderMsg = Component.m_237113_("⚠ 闯入者: " + intruder.m_7755_().getString()
                + " 坐标 " + coords).m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_(" 领地「" + terr.name + "」请注意!").m_130940_(ChatFormatting.GOLD));

        // Members whose player lookup yields null get nothing. No alert is queued for them.
        for (UUID member : terr.members.keySet()) {
            ServerPlayer mp = intruder.f_8924_.m_6846_().m_11259_(member);
            if (mp != null) mp.m_213846_(intruderMsg);
        }

        // The intruder is warned each time the members are alerted, at the same cadence.
        intruder.m_213846_(Component.m_237113_(
                "你已长时间停留在领地「" + terr.name + "」内, 领地成员已获知你的位置!")
                .m_130940_(ChatFormatting.RED));
    }
}
