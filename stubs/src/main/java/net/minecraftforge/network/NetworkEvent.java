// Stand-in for Forge's NetworkEvent: a payload that arrived on a channel, and its context.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class NetworkEvent extends Event {
    private final FriendlyByteBuf payload;
    private final Context context;

    public NetworkEvent(FriendlyByteBuf payload, Context context) {
        this.payload = payload;
        this.context = context;
    }

    public FriendlyByteBuf getPayload() { return payload; }

    public Supplier<Context> getSource() { return () -> context; }

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The sending player, on the server side; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /** There is one thread here: the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** Nothing here reads it: each packet is handled at once. */
        public void setPacketHandled(boolean handled) {}
    }
}
