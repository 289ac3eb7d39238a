// Stand-in for Minecraft 1.21.10's CommandSourceStack (intermediary class_2168): not the real thing.
package net.minecraft;

/**
 * Has no members at all, unlike vanilla CommandSourceStack, which carries the source's position,
 * level, permission level and entity.
 */
public class class_2168 {
}
