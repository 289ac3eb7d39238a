// Stand-in for Minecraft 1.21.10's Registry (intermediary class_2378): not the real thing.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Values by id; unknown ids give the default value (a DefaultedRegistry, as the item registry is). */
public class class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final class_2960 defaultId;

    class_2378(class_2960 defaultId) { this.defaultId = defaultId; }

    T register(class_2960 id, T value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** getValue */
    public T method_63535(class_2960 id) { return byId.getOrDefault(id, byId.get(defaultId)); }
    /** getKey */
    public class_2960 method_10221(T value) { return ids.getOrDefault(value, defaultId); }
}
