// Stand-in for Forge's EventNetworkChannel: a channel whose raw payloads go to listeners.
package net.minecraftforge.network.event;

import net.minecraftforge.network.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventNetworkChannel {
    private final List<Consumer<NetworkEvent>> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends NetworkEvent> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<NetworkEvent>) listener);
    }

    public void post(NetworkEvent event) {
        // Calls every listener unchecked; Forge's filters by event subtype.
        for (Consumer<NetworkEvent> l : listeners) l.accept(event);
    }
}
