// Stand-in for Minecraft 1.21.10's LevelChunk (intermediary class_2818): not the real thing.
package net.minecraft;

/** A loaded 16x16 column of the level; its blocks are the level's. */
public class class_2818 {
    private final class_1937 level;
    private final class_1923 pos;

    public class_2818(class_1937 level, class_1923 pos) { this.level = level; this.pos = pos; }

    /** getPos */
    public class_1923 method_12004() { return pos; }

    /** getHeight(type, x, z): the y of the top block at chunk-local x, z */
    public int method_12005(class_2902.class_2903 type, int x, int z) {
        // The heightmap type argument is ignored here; the game's chunk reads the heightmap of
        // that type.
        return level.top(pos.method_8326() + (x & 15), pos.method_8328() + (z & 15));
    }

    /** getBlockState */
    public class_2680 method_8320(class_2338 p) { return level.method_8320(p); }
}
