// Stand-in for Minecraft 1.21.10's BlockStateProperties (intermediary class_2741): not the real thing.
package net.minecraft;

public final class class_2741 {
    /** WATERLOGGED */
    public static final class_2746 field_12508 = new class_2746("waterlogged");

    private class_2741() {}
}
