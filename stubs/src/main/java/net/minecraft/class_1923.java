// Stand-in for Minecraft 1.21.10's ChunkPos (intermediary class_1923): not the real thing.
package net.minecraft;

public class class_1923 {
    public final int field_9181, field_9180;

    public class_1923(int x, int z) { field_9181 = x; field_9180 = z; }

    /** toLong */
    public long method_8324() { return (long) field_9181 & 0xFFFFFFFFL | ((long) field_9180 & 0xFFFFFFFFL) << 32; }
    /** getX(long) */
    public static int method_8325(long packed) { return (int) packed; }
    /** getZ(long) */
    public static int method_8332(long packed) { return (int) (packed >>> 32); }
    /** getMinBlockX */
    public int method_8326() { return field_9181 << 4; }
    /** getMinBlockZ */
    public int method_8328() { return field_9180 << 4; }

    @Override public boolean equals(Object o) { return o instanceof class_1923 p && p.field_9181 == field_9181 && p.field_9180 == field_9180; }
    /**
     * Hashes the packed long, unlike vanilla ChunkPos, which mixes x and z with its own formula.
     */
    @Override public int hashCode() { return Long.hashCode(method_8324()); }
    @Override public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
