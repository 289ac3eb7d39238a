// Stand-in for Minecraft 1.21.10's LightLayer (intermediary class_1944): not the real thing.
package net.minecraft;

public enum class_1944 {
    /** SKY */
    field_9284,
    /** BLOCK */
    field_9282
}
