package dev.miderel.tradery.api.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * The listeners of one event type. Listeners run from {@link EventPriority#HIGHEST} to {@link EventPriority#LOWEST},
 * in registration order within a priority; every listener sees the event, cancelled or not.
 */
public final class EventBus<E> {

    /**
     * Records equal by value, so the same handler registered twice runs twice.
     */
    private record Listener<E>(EventPriority priority, Consumer<E> handler) {
    }

    private final List<Listener<E>> listeners = new ArrayList<>();

    /** Registers a listener at {@link EventPriority#NORMAL}. */
    public void register(Consumer<E> listener) {
        register(EventPriority.NORMAL, listener);
    }

    public synchronized void register(EventPriority priority, Consumer<E> listener) {
        listeners.add(new Listener<>(priority, listener));
        // List.sort is stable, so equal priorities stay in registration order; order across
        // priorities follows EventPriority's declaration order.
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    /** Runs every listener on the event and returns it, so the poster can read what they changed. */
    public E post(E event) {
        List<Listener<E>> snapshot;
        synchronized (this) {
            // Listeners run on a copy, outside the lock, so one may register another; the new
            // listener first runs on the next post.
            snapshot = List.copyOf(listeners);
        }
        for (Listener<E> listener : snapshot) {
            listener.handler().accept(event);
        }
        return event;
    }
}
