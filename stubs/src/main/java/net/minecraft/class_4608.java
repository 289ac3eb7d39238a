// Stand-in for Minecraft 1.21.10's OverlayTexture (intermediary class_4608): not the real thing.
package net.minecraft;

public class class_4608 {
    /** NO_OVERLAY: packed (u 0, v 10) as in the game. */
    public static final int field_21444 = 10 << 16;
}
