// Stand-in for Minecraft's ServerLevel: a level of the server, which ticks and sends particles and drops to players.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

import java.util.Locale;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    /**
     * The spawn is fixed here, while the real level returns its stored spawn position.
     */
    public BlockPos m_220360_() { return new BlockPos(0, 64, 0); }

    public void tick() { gameTime++; }

    /**
     * This ignores force, count, spread, speed and distance and returns true, while the real
     * method skips players out of range.
     */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force,
                                                       double x, double y, double z, int count,
                                                       double dx, double dy, double dz, double speed) {
        player.f_8906_.receive(String.format(Locale.ROOT, "particle %s %.1f %.1f %.1f", particle.describe(), x, y, z));
        return true;
    }

    /** An item entity lies where it was dropped; the console shows it. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity instanceof ItemEntity item) {
            server.print(String.format(Locale.ROOT, "* dropped %s at (%d, %d, %d) in %s", item.getItem(),
                    item.m_146903_(), (int) Math.floor(item.getY()), item.m_146907_(), dimension().location()));
        }
        return true;
    }
}
