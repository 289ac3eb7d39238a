// Stand-in for Minecraft 1.21.10's Overlay (intermediary class_4071): not the real thing.
package net.minecraft;

public abstract class class_4071 {
}
