// Stand-in for Minecraft 1.21.10's InventoryScreen (intermediary class_490): not the real thing.
package net.minecraft;

public class class_490 extends class_465<class_1703> {
    public class_490(class_1657 player) {
        // A fresh menu with an empty title; vanilla uses the player's inventoryMenu and the
        // crafting title.
        super(new class_1703(player.method_31548()), player.method_31548(), class_2561.method_43473());
    }
}
