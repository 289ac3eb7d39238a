// Stand-in for JourneyMap API v2's ClientEventRegistry: not the real thing.
package journeymap.api.v2.common.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import journeymap.api.v2.client.event.EntityRadarUpdateEvent;
import journeymap.api.v2.client.event.FullscreenDisplayEvent;

public final class ClientEventRegistry {
    public static final Event<EntityRadarUpdateEvent> ENTITY_RADAR_UPDATE_EVENT = new Event<>();
    public static final Event<FullscreenDisplayEvent.AddonButtonDisplayEvent> ADDON_BUTTON_DISPLAY_EVENT = new Event<>();

    private ClientEventRegistry() {}

    /** Subscribers in subscription order. */
    public static final class Event<T> {
        private final List<Consumer<T>> listeners = new ArrayList<>();

        public void subscribe(String modId, Consumer<T> listener) { listeners.add(listener); }

        /** Host side: hands the event to every subscriber in order. */
        public void publish(T event) { for (Consumer<T> l : List.copyOf(listeners)) l.accept(event); }
    }
}
