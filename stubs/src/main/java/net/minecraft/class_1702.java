// Stand-in for Minecraft 1.21.10's FoodData (intermediary class_1702): not the real thing.
package net.minecraft;

public class class_1702 {
    /** host-settable food level, 0..20 */
    public int foodLevel = 20;

    /** getFoodLevel */
    public int method_7586() { return foodLevel; }
}
