// Stand-in for Minecraft 1.21.10's CloudStatus (intermediary class_4063): not the real thing.
package net.minecraft;

public enum class_4063 {
    field_18162, field_18163, field_18164 // off, fast, fancy
}
