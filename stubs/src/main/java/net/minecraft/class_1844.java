// Stand-in for Minecraft 1.21.10's PotionContents (intermediary class_1844): not the real thing.
package net.minecraft;

/** Only its presence on a stack is read. */
public final class class_1844 {
}
