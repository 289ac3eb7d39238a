// Stand-in for Minecraft 1.21.10's TagKey (intermediary class_6862): not the real thing.
package net.minecraft;

/** A named tag; members are listed where the tag is tested. */
public record class_6862(class_2960 id) {
}
