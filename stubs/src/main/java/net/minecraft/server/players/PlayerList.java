// Stand-in for Minecraft's PlayerList: the players online, in the order they joined.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public void add(ServerPlayer player) { players.add(player); }
    public void remove(ServerPlayer player) { players.remove(player); }

    public List<ServerPlayer> getPlayers() { return players; }
    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer m_11259_(UUID uuid) { return getPlayer(uuid); }

    public ServerPlayer getPlayerByName(String name) {
        // The match is case-sensitive, unlike the game's lookup, which ignores case.
        for (ServerPlayer p : players) if (p.m_6302_().equals(name)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) { return getPlayerByName(name); }

    /** To every player: the console shows it once. */
    public void m_240416_(Component message, boolean overlay) {
        // No player's connection gets this here, while the game sends it to each online player.
        server.print("[all] " + message.getString());
    }
}
