package com.mirovex.api;

import net.neoforged.bus.api.Event;

/**
 * Fired on the NeoForge bus when the server pushes fresh map data to the client.
 *
 * Posted from within the payload handler on the client thread.
 * External mods should subscribe:
 *
 * @EventBusSubscriber(modid = "yourmod")
 * public class YourHandler {
 *     @SubscribeEvent
 *     public static void onSync(MapDataSyncEvent event) {
 *         String json = event.json;
 *     }
 * }
 */
public class MapDataSyncEvent extends Event {
    /** The map data as a JSON string, as received from the server. */
    public final String json;

    /**
     * Holds the JSON exactly as the payload handler received it; the constructor does no parsing
     * or validation.
     */
    public MapDataSyncEvent(String json) {
        this.json = json;
    }
}
