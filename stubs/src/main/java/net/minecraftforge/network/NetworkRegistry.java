// Stand-in for Forge's NetworkRegistry: the mod's channels by name.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.event.EventNetworkChannel;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, EventNetworkChannel> EVENT_CHANNELS = new HashMap<>();

    /** Both ends run the same mod here, so the protocol versions always agree. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel();
    }

    public static EventNetworkChannel newEventChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                      Predicate<String> clientAcceptedVersions,
                                                      Predicate<String> serverAcceptedVersions) {
        return EVENT_CHANNELS.computeIfAbsent(name, n -> new EventNetworkChannel());
    }

    /** The event channel of that name, or null. */
    public static EventNetworkChannel findEventChannel(ResourceLocation name) { return EVENT_CHANNELS.get(name); }

    private NetworkRegistry() {}
}
