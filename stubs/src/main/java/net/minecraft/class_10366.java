// Stand-in for Minecraft 1.21.10's ProjectionType (intermediary class_10366): not the real thing.
package net.minecraft;

public enum class_10366 {
    /** PERSPECTIVE */
    field_54953
}
