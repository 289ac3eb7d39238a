// Stand-in for Minecraft 1.21.10's Level (intermediary class_1937): not the real thing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * A small generated terrain, the same for every run: rolling land and hills from value noise, sea
 * level 62 (water over sand where the land is low), dirt under grass, stone below, bedrock at -64.
 * Blocks set with method_8652 override the generated ones. No physics, no server.
 */
public abstract class class_1937 {
    static final int MIN_Y = -64, MAX_Y = 320, SEA = 62;
    private final Map<Long, class_2680> changed = new HashMap<>();
    private final Map<Long, Integer> changedTop = new HashMap<>();
    /**
     * Every level here reports the overworld key and one fixed dimension type, where vanilla Level
     * takes both from the dimension it was created for.
     */
    private final class_5321<class_1937> dimension = class_5321.of(class_2960.method_60655("minecraft", "dimension"),
            class_2960.method_60655("minecraft", "overworld"));
    private final class_2874 dimensionType = new class_2874(false);
    /** game time and day time in ticks; host side: set them directly, or advance with tickTime() */
    public long gameTime, dayTime = 6000;

    /** Host side: one tick of the clocks. */
    public void tickTime() { gameTime++; dayTime++; }

    /** getGameTime-like clock the mod counts ticks with */
    public long method_75260() { return gameTime; }
    /** getDayTime */
    public long method_8532() { return dayTime; }
    /** isClientSide */
    public boolean method_8608() { return true; }
    /** getMinY */
    public int method_31607() { return MIN_Y; }
    /** dimension */
    public class_5321<class_1937> method_27983() { return dimension; }
    /** dimensionType */
    public class_2874 method_8597() { return dimensionType; }

    /** getBlockState */
    public class_2680 method_8320(class_2338 pos) {
        class_2680 s = changed.get(pos.method_10063());
        return s != null ? s : generated(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /** setBlock (flags ignored) */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (pos.method_10264() < MIN_Y || pos.method_10264() >= MAX_Y) return false;
        changed.put(pos.method_10063(), state);
        changedTop.merge(column(pos.method_10263(), pos.method_10260()), pos.method_10264(), Math::max);
        return true;
    }

    /** The y of the highest non-air block of the column (WORLD_SURFACE height minus one). */
    public int top(int x, int z) {
        class_2338.class_2339 p = new class_2338.class_2339();
        int y = Math.max(Math.max(terrainHeight(x, z), SEA), changedTop.getOrDefault(column(x, z), MIN_Y));
        while (y > MIN_Y && method_8320(p.method_10103(x, y, z)).method_26215()) y--;
        return y;
    }

    /** canSeeSky */
    public boolean method_8311(class_2338 pos) { return pos.method_10264() > top(pos.method_10263(), pos.method_10260()); }

    /** getBrightness: full sky light above the surface, one less per block below it in open blocks; no block light. */
    public int method_8314(class_1944 layer, class_2338 pos) {
        if (layer == class_1944.field_9282) return 0;
        int depth = top(pos.method_10263(), pos.method_10260()) - pos.method_10264();
        if (depth < 0) return 15;
        return method_8320(pos).method_26234(this, pos) ? 0 : Math.max(0, 14 - depth);
    }

    /** getMaxLocalRawBrightness (daylight, no sky darkening) */
    public int method_22339(class_2338 pos) { return method_8314(class_1944.field_9284, pos); }

    private static long column(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }

    static class_2680 generated(int x, int y, int z) {
        // Out-of-height positions give plain air here, whereas vanilla Level.getBlockState gives
        // void air for them.
        if (y < MIN_Y || y >= MAX_Y) return class_2246.field_10124.method_9564();
        if (y == MIN_Y) return class_2246.field_9987.method_9564();
        int h = terrainHeight(x, z);
        boolean beach = h <= SEA + 1;
        class_2248 b;
        if (y > h) b = y <= SEA ? class_2246.field_10382 : class_2246.field_10124;
        else if (y == h) b = beach ? class_2246.field_10102 : h > 84 ? class_2246.field_10340 : class_2246.field_10219;
        else if (y > h - 4) b = beach ? class_2246.field_10102 : class_2246.field_10566;
        else b = class_2246.field_10340;
        return b.method_9564();
    }

    /** Surface height of the generated terrain: two octaves of value noise around y 64. */
    static int terrainHeight(int x, int z) {
        return (int) Math.floor(63 + 14 * noise(x / 64.0, z / 64.0, 1) + 5 * noise(x / 16.0, z / 16.0, 2));
    }

    private static double noise(double x, double z, long seed) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0, sx = fx * fx * (3 - 2 * fx), sz = fz * fz * (3 - 2 * fz);
        double a = hash(x0, z0, seed), b = hash(x0 + 1, z0, seed), c = hash(x0, z0 + 1, seed), d = hash(x0 + 1, z0 + 1, seed);
        return a + (b - a) * sx + (c - a) * sz + (a - b - c + d) * sx * sz;
    }

    /** A value in [-1, 1) from a lattice point. */
    private static double hash(int x, int z, long seed) {
        long h = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL + seed * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-52 - 1;
    }
}
