// Stand-in for Minecraft 1.21.10's ItemDisplayContext (intermediary class_811): not the real thing.
package net.minecraft;

/**
 * Only NONE exists here.
 */
public enum class_811 {
    /** NONE */
    field_4315
}
