package lorvirio.map;

/** An entry on the map: a representative marker and how many markers it stands for. */
public record MapItem(String id, MarkerData rep, int count, double x, double z) {
    /** Whether this entry stands for exactly one marker. */
    public boolean single() { return count == 1; }
}
