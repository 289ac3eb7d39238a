// Stand-in for Minecraft 1.21.10's InteractionResult (intermediary class_1269): not the real thing.
package net.minecraft;

public final class class_1269 {
    /** PASS */
    public static final class_1269 field_5811 = new class_1269();

    private class_1269() {}
}
