// Stand-in for Minecraft 1.21.10's Lighting (intermediary class_308): not the real thing.
package net.minecraft;

public class class_308 {
    /** Host side: the entry last set up, and how often. */
    public class_11274 current;
    public int setups;

    public class_308() {}

    /** setupFor */
    public void method_71034(class_11274 entry) {
        // Only records the entry and counts calls; the game's method sets up the lighting used for
        // drawing.
        current = entry;
        setups++;
    }

    /** Entry */
    public enum class_11274 {
        /** LEVEL */
        field_60025
    }
}
