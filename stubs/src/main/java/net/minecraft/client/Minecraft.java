// Stand-in for Minecraft's client: the one local client in this JVM, its player, window, font and open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.UUID;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font f_91062_ = new Font();
    /** Null while the client is not in a world. */
    public LocalPlayer f_91074_;
    private final Window window = new Window(427, 240);
    private Screen screen;
    private MinecraftServer server;

    public static Minecraft m_91087_() { return INSTANCE; }

    public Window m_91268_() { return window; }

    /** Opens a screen at the window's size; null closes it. */
    public void m_91152_(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, window.m_85445_(), window.getGuiScaledHeight());
    }

    public Screen getScreen() { return screen; }

    /** The client joins as this player of the server; null leaves. */
    public void connect(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_91074_ = player == null ? null : new LocalPlayer(player.getUUID());
        this.screen = null;
    }

    /** The player that this client plays on the server, or null. */
    public ServerPlayer getServerPlayer() {
        return f_91074_ == null ? null : server.getPlayerList().getPlayer(f_91074_.getUUID());
    }

    public boolean isPlayedBy(ServerPlayer player) {
        UUID id = f_91074_ == null ? null : f_91074_.getUUID();
        return player != null && player.getUUID().equals(id);
    }
}
