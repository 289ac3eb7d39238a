// Stand-in for Minecraft 1.21.10's MapColor (intermediary class_3620): not the real thing.
package net.minecraft;

public final class class_3620 {
    /** NONE */
    public static final class_3620 field_16008 = new class_3620(0);
    /** GRASS */
    public static final class_3620 field_15999 = new class_3620(0x7FB238);
    /** SAND */
    public static final class_3620 field_15986 = new class_3620(0xF7E9A3);
    /** DIRT */
    public static final class_3620 field_16000 = new class_3620(0x976D4D);
    /** STONE */
    public static final class_3620 field_16023 = new class_3620(0x707070);
    /** WATER */
    public static final class_3620 field_16019 = new class_3620(0x4040FF);

    private final int col;

    private class_3620(int col) { this.col = col; }

    /** calculateARGBColor: the base colour scaled by the brightness; 0 for NONE */
    public int method_15820(class_6594 b) {
        if (this == field_16008) return 0;
        int r = (col >> 16 & 255) * b.mod / 255, g = (col >> 8 & 255) * b.mod / 255, bl = (col & 255) * b.mod / 255;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** Brightness */
    public enum class_6594 {
        /** LOW */ field_34759(180),
        /** NORMAL */ field_34760(220),
        /** HIGH */ field_34761(255),
        /** LOWEST */ field_34762(135);

        final int mod;

        class_6594(int mod) { this.mod = mod; }
    }
}
