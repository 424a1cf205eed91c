// Stand-in for Forge's PacketDistributor: where a channel sends a packet (one player, or the server).
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

/**
 * Has only PLAYER and SERVER; Forge's adds targets such as ALL.
 */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> target) { return new PacketTarget(this, target.get()); }

    public PacketTarget noArg() { return new PacketTarget(this, null); }

    public static class PacketTarget {
        public final PacketDistributor<?> distributor;
        public final Object target;

        PacketTarget(PacketDistributor<?> distributor, Object target) {
            this.distributor = distributor;
            this.target = target;
        }
    }
}
