// Stand-in for Minecraft 1.21.10's MouseButtonInfo (intermediary class_11910): not the real thing.
package net.minecraft;

// button (0 left, 1 right, 2 middle), modifiers (GLFW mod bits)
public record class_11910(int comp_4801, int comp_4797) {
}
