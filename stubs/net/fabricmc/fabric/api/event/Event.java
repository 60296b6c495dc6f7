// Stand-in for Fabric API's Event: a listener list that the stand-in game walks when it fires.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();

    private final List<T> listeners = new ArrayList<>();

    public Event() {
        ALL.add(this);
    }

    /**
     * Listeners run in registration order with no phases, unlike Fabric API.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return listeners;
    }

    /** A new game starts with no listeners. */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
