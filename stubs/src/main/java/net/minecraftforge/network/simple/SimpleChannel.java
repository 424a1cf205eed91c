// Stand-in for Forge's SimpleChannel: numbered messages with codecs, carried between the server and the one local client.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class SimpleChannel {
    private record Message<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Message<M> m = new Message<>(id, encoder, decoder, handler);
        byClass.put(type, m);
        byId.put(id, m);
    }

    /**
     * Encodes the message; a packet to a player reaches its handler when that player is the local client's,
     * and a packet to the server comes from the local client's player.
     */
    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> m = (Message<M>) byClass.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(m.id());
        m.encoder().accept(message, buf);
        Minecraft client = Minecraft.m_91087_();
        if (target.distributor == PacketDistributor.PLAYER) {
            if (client.isPlayedBy((ServerPlayer) target.target)) deliver(buf, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
        } else if (client.getServerPlayer() != null) {
            deliver(buf, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, client.getServerPlayer()));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(FriendlyByteBuf buf, NetworkEvent.Context context) {
        Message<M> m = (Message<M>) byId.get(buf.m_130242_());
        M decoded = m.decoder().apply(buf);
        // Runs the handler at once on the sender's thread, where Forge hands it the packet later
        // on the network thread.
        m.handler().accept(decoded, () -> context);
    }
}
