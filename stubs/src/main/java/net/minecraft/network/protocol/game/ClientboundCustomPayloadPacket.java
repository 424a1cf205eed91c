// Stand-in for Minecraft's ClientboundCustomPayloadPacket: raw bytes on a named channel to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomPayloadPacket implements Packet<Object> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    /** The channel, then the strings the payload holds. */
    public String describe() {
        FriendlyByteBuf copy = data.copy();
        StringBuilder sb = new StringBuilder(identifier.toString());
        while (copy.isReadable()) sb.append(' ').append(copy.readUtf(Integer.MAX_VALUE));
        return sb.toString();
    }
}
