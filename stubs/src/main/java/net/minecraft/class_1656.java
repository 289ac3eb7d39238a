// Stand-in for Minecraft 1.21.10's Abilities (intermediary class_1656): not the real thing.
package net.minecraft;

public class class_1656 {
    /** flying */
    public boolean field_7479;
}
