// Stand-in for Minecraft 1.21.10's ChunkStatus (intermediary class_2806): not the real thing.
package net.minecraft;

/**
 * Only FULL exists here; the game's ChunkStatus has a whole chain of generation statuses.
 */
public final class class_2806 {
    /** FULL: the only status client chunks have */
    public static final class_2806 field_12803 = new class_2806();

    private class_2806() {}
}
