// Stand-in for Minecraft 1.21.10's CreativeModeInventoryScreen (intermediary class_481): not the real thing.
package net.minecraft;

/** Only the survival inventory tab: the player's slots. */
public class class_481 extends class_465<class_1703> {
    public class_481(class_1657 player) {
        super(new class_1703(player.method_31548()), player.method_31548(), class_2561.method_43473());
    }
}
