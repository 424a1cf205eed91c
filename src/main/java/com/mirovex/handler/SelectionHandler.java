/*
 * While a player is in selection mode, a main-hand right-click on a block stores corner A and a
 * left-click stores corner B in SelectionManager. Both cancel the click event. After either click
 * the player is told the picked coordinates and, once both corners exist, the selection's
 * footprint.
 */
package com.mirovex.handler;

import com.mirovex.data.SelectionManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 选区模式下的选点:
 * - 主手右键方块 -> A 点
 * - 左键方块 -> B 点
 */
public class SelectionHandler {

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // Right-click events fire once per hand, so the off-hand call is ignored and A is set
            // once per click.
            if (e.getHand() != InteractionHand.MAIN_HAND) return;
            if (!SelectionManager.isSelecting(sp)) return;
            e.setCanceled(true);
            SelectionManager.setPos1(sp, e.getPos());
            sp.m_213846_(Component.m_237113_("已设置 A 点: " + pos(e.getPos()))
                    .m_130940_(ChatFormatting.GREEN));
            showSize(sp);
        }
    }

    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // Left-click has no hand filter.
            if (!SelectionManager.isSelecting(sp)) return;
            e.setCanceled(true);
            SelectionManager.setPos2(sp, e.getPos());
            sp.m_213846_(Component.m_237113_("已设置 B 点: " + pos(e.getPos()))
                    .m_130940_(ChatFormatting.GREEN));
            showSize(sp);
        }
    }

    private static String pos(BlockPos p) {
        return "(" + p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_() + ")";
    }

    private static void showSize(ServerPlayer sp) {
        SelectionManager.Selection s = SelectionManager.get(sp);
        if (s.pos1 == null || s.pos2 == null) return;
        // The size is inclusive: corners at x=0 and x=9 give 10. Height is not reported.
        int dx = Math.abs(s.pos1.m_123341_() - s.pos2.m_123341_()) + 1;
        int dz = Math.abs(s.pos1.m_123343_() - s.pos2.m_123343_()) + 1;
        sp.m_213846_(Component.m_237113_("当前选区: " + dx + " x " + dz + " 方块")
                .m_130940_(ChatFormatting.AQUA));
    }
}
