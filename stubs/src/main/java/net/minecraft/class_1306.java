// Stand-in for Minecraft 1.21.10's HumanoidArm (intermediary class_1306): not the real thing.
package net.minecraft;

public enum class_1306 {
    /** LEFT */ field_6182,
    /** RIGHT */ field_6183
}
