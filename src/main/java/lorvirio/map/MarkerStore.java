/*
 * Holds client markers keyed by id; putting a marker whose id is already stored replaces it but
 * keeps its original position.
 */
package lorvirio.map;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Client-side markers by id, in insertion order. */
public final class MarkerStore {
    private final Map<String, MarkerData> markers = new LinkedHashMap<>();

    public void put(MarkerData m) { markers.put(m.id(), m); }

    public MarkerData remove(String id) { return markers.remove(id); }

    public void clear() { markers.clear(); }

    /**
     * The returned view is read-only but live, so later puts and removes show through it.
     */
    public Collection<MarkerData> all() { return Collections.unmodifiableCollection(markers.values()); }
}
