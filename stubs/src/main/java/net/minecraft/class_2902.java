// Stand-in for Minecraft 1.21.10's Heightmap (intermediary class_2902): not the real thing.
package net.minecraft;

/**
 * Only WORLD_SURFACE exists here; the game's Heightmap.Types has several more kinds.
 */
public class class_2902 {
    /** Heightmap.Types */
    public enum class_2903 {
        /** WORLD_SURFACE: highest non-air block */
        field_13202
    }
}
