// Stand-in for Minecraft 1.21.10's FluidTags (intermediary class_3486): not the real thing.
package net.minecraft;

public final class class_3486 {
    /** WATER */
    public static final class_6862 field_15517 = new class_6862(class_2960.method_60655("minecraft", "water"));
    /** LAVA */
    public static final class_6862 field_15518 = new class_6862(class_2960.method_60655("minecraft", "lava"));

    private class_3486() {}
}
