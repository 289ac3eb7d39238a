// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event.Event): not the real thing.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Listeners in registration order; the invoker, built once over the live list, calls them all. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) { invoker = invokerFactory.apply(listeners); }

    public T invoker() { return invoker; }

    /**
     * This stub has no register overload that takes a phase id, unlike Fabric API's Event.
     */
    public void register(T listener) { listeners.add(java.util.Objects.requireNonNull(listener)); }
}
