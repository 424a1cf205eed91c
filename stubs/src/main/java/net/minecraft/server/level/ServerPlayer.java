// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, game mode and permission level.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import java.util.Locale;
import java.util.UUID;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    public final ServerGamePacketListenerImpl f_8906_ = connection;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, int permissionLevel) {
        super(level, uuid, name);
        this.server = server;
        this.f_8924_ = server;
        this.permissionLevel = permissionLevel;
    }

    /**
     * The message is printed to the console here, while the game sends it to the player's client.
     */
    @Override
    public void sendSystemMessage(Component message) {
        server.print("[" + m_6302_() + "] " + message.getString());
    }

    /**
     * This uses a fixed level, while the game reads the server's operator list.
     */
    @Override
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        server.print(String.format(Locale.ROOT, "* %s teleported to (%.1f, %.1f, %.1f) in %s",
                m_6302_(), x, y, z, level.dimension().location()));
    }
}
