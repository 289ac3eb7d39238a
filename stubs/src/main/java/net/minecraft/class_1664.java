// Stand-in for Minecraft 1.21.10's PlayerModelPart (intermediary class_1664): not the real thing.
package net.minecraft;

public enum class_1664 {
    /** LEFT_SLEEVE, RIGHT_SLEEVE */
    field_7568, field_7570
}
