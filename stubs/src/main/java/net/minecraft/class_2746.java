// Stand-in for Minecraft 1.21.10's BooleanProperty (intermediary class_2746): not the real thing.
package net.minecraft;

/**
 * Only a name is held here; the game's BooleanProperty is a full property whose possible values
 * are true and false.
 */
public record class_2746(String name) {
}
