// Stand-in for Minecraft 1.21.10's DimensionType (intermediary class_2874): not the real thing.
package net.minecraft;

/** comp_643 = hasCeiling */
public record class_2874(boolean comp_643) {
}
