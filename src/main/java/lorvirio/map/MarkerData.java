package lorvirio.map;

/** One map marker. */
public record MarkerData(String id, String category, String kind, String kindName,
        int tier, int rarity, String label, int x, int y, int z,
        String icon, String iconPattern, int color, boolean highlight, boolean danger,
        long expiresAt, boolean locked) {

    /** Not dangerous, never expires, not locked. */
    public MarkerData(String id, String category, String kind, String kindName,
            int tier, int rarity, String label, int x, int y, int z,
            String icon, String iconPattern, int color, boolean highlight) {
        // These shorter constructors all chain to the canonical one; expiresAt 0 means the marker
        // never expires.
        this(id, category, kind, kindName, tier, rarity, label, x, y, z, icon, iconPattern, color, highlight, false, 0L, false);
    }

    /** Never expires, not locked. */
    public MarkerData(String id, String category, String kind, String kindName,
            int tier, int rarity, String label, int x, int y, int z,
            String icon, String iconPattern, int color, boolean highlight,
            boolean danger) {
        this(id, category, kind, kindName, tier, rarity, label, x, y, z,
                icon, iconPattern, color, highlight, danger, 0L, false);
    }

    /** Not locked; expiresAt <= 0 means the marker never expires. */
    public MarkerData(String id, String category, String kind, String kindName,
            int tier, int rarity, String label, int x, int y, int z,
            String icon, String iconPattern, int color, boolean highlight,
            boolean danger, long expiresAt) {
        this(id, category, kind, kindName, tier, rarity, label, x, y, z,
                icon, iconPattern, color, highlight, danger, expiresAt, false);
    }

    /** Seconds until expiry, or -1 if the marker never expires. */
    public long remainSeconds() {
        // Floors at 0 once expired, and integer division drops partial seconds: 1500 ms left gives
        // 1.
        return expiresAt <= 0 ? -1L
                : Math.max(0L, (expiresAt - System.currentTimeMillis()) / 1000L);
    }

    /** Group key: category + kind. */
    public String kindKey() { return category + ":" + kind; }

    /** Cell key: kind key + tier + rarity. */
    public String cellKey() { return cellKey(kindKey(), tier, rarity); }

    /** Cell key from an already built kind key. */
    public static String cellKey(String kindKey, int tier, int rarity) { return kindKey + ":" + tier + ":" + rarity; }
}
