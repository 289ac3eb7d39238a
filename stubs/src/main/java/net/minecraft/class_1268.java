// Stand-in for Minecraft 1.21.10's InteractionHand (intermediary class_1268): not the real thing.
package net.minecraft;

public enum class_1268 {
    /** MAIN_HAND */ field_5808,
    /** OFF_HAND */ field_5810
}
