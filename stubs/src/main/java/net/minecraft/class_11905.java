// Stand-in for Minecraft 1.21.10's CharacterEvent (intermediary class_11905): not the real thing.
package net.minecraft;

/** A typed character (codepoint) with the GLFW modifier bits. */
public record class_11905(int comp_4793, int comp_4794) {}
