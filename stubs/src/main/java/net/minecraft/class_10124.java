// Stand-in for Minecraft 1.21.10's Consumable (intermediary class_10124): not the real thing.
package net.minecraft;

public final class class_10124 {
    private final float seconds;

    public class_10124(float seconds) { this.seconds = seconds; }

    /** consumeTicks */
    public int method_62841() { return (int) (seconds * 20f); }
}
