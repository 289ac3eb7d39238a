// Stand-in for Minecraft 1.21.10's DyedItemColor (intermediary class_9282): not the real thing.
package net.minecraft;

/** comp_2384 = rgb */
public record class_9282(int comp_2384) {
}
