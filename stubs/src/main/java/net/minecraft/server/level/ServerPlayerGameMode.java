// Stand-in for Minecraft's ServerPlayerGameMode: the player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

import java.util.Locale;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType m_9290_() { return gameType; }

    /**
     * Stores the mode and prints a line only; Minecraft also updates the player's abilities.
     */
    public boolean m_143473_(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        player.f_8924_.print("* " + player.m_6302_() + " game mode " + type.name().toLowerCase(Locale.ROOT));
        return true;
    }
}
