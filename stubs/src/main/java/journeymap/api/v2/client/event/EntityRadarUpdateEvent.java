// Stand-in for JourneyMap API v2's EntityRadarUpdateEvent: not the real thing.
package journeymap.api.v2.client.event;

import java.lang.ref.WeakReference;

import net.minecraft.class_1297;

public class EntityRadarUpdateEvent {
    public enum EntityType { PLAYER, HOSTILE, PASSIVE }

    private final EntityType type;
    private final WrappedEntity wrapped;

    public EntityRadarUpdateEvent(EntityType type, class_1297 entity) {
        this.type = type;
        this.wrapped = new WrappedEntity(entity);
    }

    public EntityType getType() { return type; }

    public WrappedEntity getWrappedEntity() { return wrapped; }

    /** The radar's view of one entity; a disabled one is not drawn. */
    public static final class WrappedEntity {
        private final WeakReference<class_1297> ref;
        private boolean disabled;

        WrappedEntity(class_1297 entity) { ref = new WeakReference<>(entity); }

        public WeakReference<class_1297> getEntityRef() { return ref; }
        public void setDisable(boolean disable) { disabled = disable; }
        public boolean isDisabled() { return disabled; }
    }
}
