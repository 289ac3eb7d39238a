// Stand-in for Minecraft 1.21.10's FoodProperties (intermediary class_4174): not the real thing.
package net.minecraft;

public record class_4174(int nutrition, float saturation) {
}
