// Stand-in for Minecraft 1.21.10's Enemy (intermediary class_1569): not the real thing.
package net.minecraft;

/** Marks hostile mobs. */
public interface class_1569 {
}
