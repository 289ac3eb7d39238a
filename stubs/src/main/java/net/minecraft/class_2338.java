// Stand-in for Minecraft 1.21.10's BlockPos (intermediary class_2338): not the real thing.
package net.minecraft;

/**
 * Unlike vanilla BlockPos, this stub does not extend Vec3i and has only the members shown below.
 */
public class class_2338 {
    int x, y, z;

    public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    /** containing */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int method_10263() { return x; }
    public int method_10264() { return y; }
    public int method_10260() { return z; }
    /** offset */
    public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); }
    /** asLong (vanilla packing: 26 bits x, 26 bits z, 12 bits y) */
    public long method_10063() { return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL; }

    @Override public boolean equals(Object o) { return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** MutableBlockPos */
    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }

        /** set */
        public class_2339 method_10103(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        /** setY */
        public class_2339 method_33098(int y) { this.y = y; return this; }
    }
}
