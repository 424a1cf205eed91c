/*
 * Every tenth server END tick, while border particles are enabled, sends coloured dust to each
 * online player. A player sees the box of their in-progress selection, and the box of a territory
 * they stand in that counts them as friendly. Both cases go through showBox, which turns two
 * corners into min/max bounds and samples the four vertical corner columns. Each particle is sent
 * by spawnDust. The tick counter is static state shared across all players.
 */
package com.mirovex.handler;

import com.mirovex.config.TerritoryConfig;
import com.mirovex.data.SelectionManager;
import com.mirovex.data.Territory;
import com.mirovex.data.TerritoryManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * 服务端粒子展示: 选点时显示已选区域边框, 身处己方领地时显示领地边界.
 * 每 10 tick (500ms) 推送一次, 避免压服务器.
 *
 * 粒子类型使用 DustParticleOptions (可按颜色着色).
 */
public class ParticleHandler {

    /**
     * Shared by every player and never reset. It only advances while the feature is enabled.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!TerritoryConfig.BORDER_PARTICLES.get()) return;
        if (++tickCounter % 10 != 0) return;

        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            SelectionManager.Selection sel = SelectionManager.get(p);
            if (sel.active && sel.pos1 != null && sel.pos2 != null) {
                // 0xFF00 unpacks to r=0, g=1.0, b=0, so selections are green.
                showBox(p, sel.pos1, sel.pos2, 0xFF00);
            }
            Territory terr = TerritoryManager.get().getTerritoryAt(p.m_9236_(), p.m_20183_());
            if (terr != null && terr.isFriendly(p.m_20148_())) {
                // 0xAAFF unpacks to r=0, g=170/255≈0.67, b=1.0, a light blue.
                showBox(p, terr.min(), terr.max(), 0xAAFF);
            }
        }
    }

    private static void showBox(ServerPlayer p, BlockPos a, BlockPos b, int color) {
        ServerLevel level = (ServerLevel) p.m_9236_();
        int minX = Math.min(a.m_123341_(), b.m_123341_()); int maxX = Math.max(a.m_123341_(), b.m_123341_());
        int minY = Math.min(a.m_123342_(), b.m_123342_()); int maxY = Math.max(a.m_123342_(), b.m_123342_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_()); int maxZ = Math.max(a.m_123343_(), b.m_123343_());

        // Splits a 0xRRGGBB int into 0..1 channel values for the dust colour.
        double r = ((color >> 16) & 0xff) / 255.0;
        double g = ((color >> 8) & 0xff) / 255.0;
        double b2 = (color & 0xff) / 255.0;

        // Every second block of height is sampled at the x/z ends, with a cap of 200 particles per
        // box per push; once the cap is reached, the rest of the box is skipped.
        int step = 2;
        int budget = 200;
        int used = 0;
        for (int y = minY; y <= maxY && used < budget; y += step) {
            // The x step equals the box width (at least 1), so only minX and maxX are visited,
            // once when they coincide. Each visit places particles at the minZ and maxZ ends.
            for (int x = minX; x <= maxX && used < budget; x += Math.max(1, maxX - minX)) {
                if (x == minX || x == maxX) {
                    spawnDust(level, p, x, y, minZ, r, g, b2);
                    spawnDust(level, p, x, y, maxZ, r, g, b2);
                    used += 2;
                }
            }
            // Revisits the same four corners from the z side, so each corner gets two particles
            // per layer. A layer costs 8 of the budget, and a box 49 or more blocks tall runs out
            // after 25 layers.
            for (int z = minZ; z <= maxZ && used < budget; z += Math.max(1, maxZ - minZ)) {
                if (z == minZ || z == maxZ) {
                    spawnDust(level, p, minX, y, z, r, g, b2);
                    spawnDust(level, p, maxX, y, z, r, g, b2);
                    used += 2;
                }
            }
        }
    }

    private static void spawnDust(ServerLevel level, ServerPlayer p, int x, int y, int z,
            double r, double g, double b) {
        DustParticleOptions opts = new DustParticleOptions(new Vector3f((float) r, (float) g, (float) b), 1.0f);
        // The +0.5 offsets centre the particle in the block.
        level.m_8624_(p, opts, false, x + 0.5, y + 0.5, z + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
    }
}
