// Stand-in for Minecraft 1.21.10's ResourceKey (intermediary class_5321): not the real thing.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Interned: one key per (registry, location), so keys compare by identity as in vanilla. */
public final class class_5321<T> {
    private static final Map<String, class_5321<?>> VALUES = new ConcurrentHashMap<>();
    private final class_2960 registry, location;

    private class_5321(class_2960 registry, class_2960 location) { this.registry = registry; this.location = location; }

    /** Host side: the key of {@code location} in the registry named {@code registry} (e.g. minecraft:dimension). */
    @SuppressWarnings("unchecked")
    public static <T> class_5321<T> of(class_2960 registry, class_2960 location) {
        return (class_5321<T>) VALUES.computeIfAbsent(registry + " / " + location, k -> new class_5321<>(registry, location));
    }

    /** location */
    public class_2960 method_29177() { return location; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
