// Stand-in for Minecraft's ServerGamePacketListenerImpl: the player's connection; it keeps what the player received.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;

import java.util.ArrayList;
import java.util.List;

public class ServerGamePacketListenerImpl {
    private final List<String> received = new ArrayList<>();

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket p) receive(p.describe());
    }

    public void m_9829_(Packet<?> packet) { send(packet); }

    public void receive(String line) { received.add(line); }

    /** What arrived since the last call, one line each. */
    public List<String> drain() {
        List<String> lines = new ArrayList<>(received);
        received.clear();
        return lines;
    }
}
