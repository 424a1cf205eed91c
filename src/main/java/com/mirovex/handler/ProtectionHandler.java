/*
 * Cancels block breaking, placing and right-clicking inside a territory when the player lacks the
 * right, and sends a red reason message. The checks run in this order: the treasury area
 * (territory owner or treasurer only), then a private plot at the block's x/z column (plot owner
 * or territory owner), then the friendly-visitor pass, then the territory permission for the
 * action. Breaking has no friendly-visitor pass. Right-clicking picks the container or interaction
 * rule from the block entity at the position.
 */
package com.mirovex.handler;

import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.Permission;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;
import com.mirovex.data.TerritoryPosition;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** 方块保护: 国库、私人土地以及破坏/放置/交互/容器各自的领地权限. */
public class ProtectionHandler {

    private static void deny(Player p, String msg) {
        p.m_213846_(Component.m_237113_("⛔ " + msg).m_130940_(ChatFormatting.RED));
    }

    /**
     * Allowed for the territory owner or anyone holding the TREASURER position.
     */
    private static boolean canOperateTreasury(Player p, Territory terr) {
        return terr.isOwner(p.m_20148_()) || terr.hasPosition(p.m_20148_(), TerritoryPosition.TREASURER);
    }

    private static boolean denyTreasury(Player p, Territory terr, BlockPos pos, String actionName) {
        // Returns false, meaning not denied, when there is no territory, no treasury, or the block
        // lies outside the treasury. Later checks then decide.
        if (terr == null || terr.treasury == null || !terr.treasury.contains(pos)) return false;
        if (canOperateTreasury(p, terr)) return false;
        deny(p, "国库区域的方块仅财政官与领地主可" + actionName);
        return true;
    }

    /** 友好访客 (白名单玩家或盟友领地的成员) 直接放行; 本领地成员按其权限检查. */
    private static boolean isFriendlyVisitor(Player p, Territory terr) {
        // Members are ruled out first, so their own permissions apply even if they also appear on
        // the friendly list.
        if (terr.isMember(p.m_20148_())) return false;
        if (terr.isFriendly(p.m_20148_())) return true;
        if (terr.allied.isEmpty()) return false;
        Territory mine = TerritoryManager.get().getTerritoryOf(p.m_20148_());
        return mine != null && terr.isAllied(mine);
    }

    private static boolean isPlotOwner(Player p, Territory terr, Territory.Plot plot) {
        if (plot == null) return false;
        // The territory owner counts as the owner of every plot.
        return terr.isOwner(p.m_20148_()) || (plot.owner != null && plot.owner.equals(p.m_20148_()));
    }

    /** 处理私人土地: 检查权限. 返回 true 表示该操作被拒绝. */
    private static boolean denyPrivatePlot(Player p, Territory terr, BlockPos pos, String actionName) {
        // With PLOT_PROTECTION off, plots never deny anyone, and callers fall through to the
        // territory permissions.
        if (!TerritoryConfig.PLOT_PROTECTION.get()) return false;
        // Plots are matched on x and z only, so a plot covers the full height of its column.
        Territory.Plot plot = terr.plotAt(pos.m_123341_(), pos.m_123343_());
        if (plot == null) return false;
        if (isPlotOwner(p, terr, plot)) return false;
        deny(p, "这里是 " + plot.ownerName + " 的私人土地「" + plot.name + "」, 仅土地所有者可" + actionName);
        return true;
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        Territory terr = TerritoryManager.get().getTerritoryAt(p.m_9236_(), e.getPos());
        if (terr == null) return;
        if (denyTreasury(p, terr, e.getPos(), "破坏")) { e.setCanceled(true); return; }
        Territory.Plot plot = terr.plotAt(e.getPos().m_123341_(), e.getPos().m_123343_());
        if (plot != null) {
            // A plot owner returns here and skips the territory BREAK permission completely. The
            // same early return is used for placing and interacting.
            if (isPlotOwner(p, terr, plot)) return;
            if (denyPrivatePlot(p, terr, e.getPos(), "破坏")) { e.setCanceled(true); return; }
        }
        // Unlike placing and interacting, breaking gives friendly visitors no exemption.
        if (!terr.hasPermission(p.m_20148_(), Permission.BREAK)) {
            e.setCanceled(true);
            deny(p, "你没有「" + terr.name + "」领地的破坏权限");
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Territory terr = TerritoryManager.get().getTerritoryAt(p.m_9236_(), e.getPos());
        if (terr == null) return;
        if (denyTreasury(p, terr, e.getPos(), "放置")) { e.setCanceled(true); return; }
        Territory.Plot plot = terr.plotAt(e.getPos().m_123341_(), e.getPos().m_123343_());
        if (plot != null) {
            if (isPlotOwner(p, terr, plot)) return;
            if (denyPrivatePlot(p, terr, e.getPos(), "放置")) { e.setCanceled(true); return; }
        }
        if (isFriendlyVisitor(p, terr)) return;
        if (!terr.hasPermission(p.m_20148_(), Permission.BUILD)) {
            e.setCanceled(true);
            deny(p, "你没有「" + terr.name + "」领地的建造权限");
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        Player p = e.getEntity();
        Territory terr = TerritoryManager.get().getTerritoryAt(p.m_9236_(), e.getPos());
        if (terr == null) return;
        // Decided by whether the block entity at the position is a Container. A block with no
        // block entity is a plain interaction.
        boolean isContainer = p.m_9236_().m_7702_(e.getPos()) instanceof Container;

        // The treasury rule covers containers only. Non-container blocks in the treasury go on to
        // the plot and permission checks. This branch returns even when access is allowed, so the
        // plot and CHEST checks are bypassed.
        if (isContainer && terr.treasury != null && terr.treasury.contains(e.getPos())) {
            if (!canOperateTreasury(p, terr)) {
                e.setCanceled(true);
                deny(p, "国库区域的容器仅财政官与领地主可操作");
            }
            return;
        }
        Territory.Plot plot = terr.plotAt(e.getPos().m_123341_(), e.getPos().m_123343_());
        if (plot != null) {
            if (isPlotOwner(p, terr, plot)) return;
            if (denyPrivatePlot(p, terr, e.getPos(), isContainer ? "使用容器" : "交互")) { e.setCanceled(true); return; }
        }
        if (isFriendlyVisitor(p, terr)) return;
        // Containers need CHEST and everything else needs INTERACT.
        if (isContainer) {
            if (!terr.hasPermission(p.m_20148_(), Permission.CHEST)) {
                e.setCanceled(true);
                deny(p, "你没有「" + terr.name + "」领地的容器使用权限");
            }
        } else {
            if (!terr.hasPermission(p.m_20148_(), Permission.INTERACT)) {
                e.setCanceled(true);
                deny(p, "你没有「" + terr.name + "」领地的交互权限");
            }
        }
    }
}
