// Stand-in for the TerritoryVoice mod's API (a small working replacement): the voice rooms and the players whose client has the voice mod.
package com.territoryvoice.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class VoiceApi {
    /** Who hears the room and who may speak in it; the higher priority wins where a player is in several. */
    public static class Room {
        public final Set<UUID> listeners;
        public final Set<UUID> speakers;
        public final int priority;
        public final String label;

        public Room(Set<UUID> listeners, Set<UUID> speakers, int priority, String label) {
            this.listeners = listeners;
            this.speakers = speakers;
            this.priority = priority;
            this.label = label;
        }
    }

    private static final Set<UUID> CONNECTED = new LinkedHashSet<>();
    private static final Map<String, Room> ROOMS = new LinkedHashMap<>();
    private static Consumer<Map<String, Room>> onChange = rooms -> {};

    public static Set<UUID> getConnectedClients() { return Set.copyOf(CONNECTED); }

    public static void connect(UUID player) { CONNECTED.add(player); }

    public static void disconnect(UUID player) { CONNECTED.remove(player); }

    /** Replaces every room at once. */
    public static void setRooms(Map<String, Room> rooms) {
        ROOMS.clear();
        ROOMS.putAll(rooms);
        onChange.accept(getRooms());
    }

    public static Map<String, Room> getRooms() { return Map.copyOf(ROOMS); }

    public static void onRoomsChanged(Consumer<Map<String, Room>> listener) { onChange = listener; }

    private VoiceApi() {}
}
