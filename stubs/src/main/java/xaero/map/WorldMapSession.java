// Stand-in for Xaero's World Map WorldMapSession: not the real thing.
package xaero.map;

import net.minecraft.class_310;
import net.minecraft.class_638;

public class WorldMapSession {
    private static WorldMapSession current;
    private final MapProcessor processor;

    private WorldMapSession(class_638 world) { processor = new MapProcessor(world); }

    /** One session per client level; null with no level (main menu). */
    public static WorldMapSession getCurrentSession() {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return null;
        if (current == null || current.processor.world != world) current = new WorldMapSession(world);
        return current;
    }

    public MapProcessor getMapProcessor() { return processor; }

    /** The world whose map is shown. */
    public static final class MapProcessor {
        public final class_638 world;

        MapProcessor(class_638 world) { this.world = world; }
    }
}
