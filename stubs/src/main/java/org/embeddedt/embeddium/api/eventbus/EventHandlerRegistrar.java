// Stand-in for Embeddium's EventHandlerRegistrar: a small listener list per event type.
package org.embeddedt.embeddium.api.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventHandlerRegistrar<T> {
    private final List<Handler<T>> handlers = new CopyOnWriteArrayList<>();

    public void addListener(Handler<T> handler) {
        handlers.add(handler);
    }

    /** Calls every listener with the event; returns the event. */
    public T post(T event) {
        for (Handler<T> handler : handlers) {
            handler.acceptEvent(event);
        }
        return event;
    }

    @FunctionalInterface
    public interface Handler<T> {
        void acceptEvent(T event);
    }
}
