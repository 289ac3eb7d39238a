// Stand-in for Minecraft 1.21.10's FogType (intermediary class_5636): not the real thing.
package net.minecraft;

public enum class_5636 {
    /** WATER, ATMOSPHERIC */
    field_27886, field_60563
}
