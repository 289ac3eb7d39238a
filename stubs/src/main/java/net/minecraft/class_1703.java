// Stand-in for Minecraft 1.21.10's AbstractContainerMenu (intermediary class_1703): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1703 {
    /** slots */
    public final List<class_1735> field_7761 = new ArrayList<>();

    /** Host side: a player's 36 inventory slots at the vanilla places (hotbar 0-8 at the bottom). */
    public class_1703(class_1661 inv) {
        // Minecraft's base menu adds no slots itself; this constructor lays out the player's
        // inventory slots on its own.
        for (int i = 9; i < 36; i++) field_7761.add(new class_1735(inv, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) field_7761.add(new class_1735(inv, i, 8 + i * 18, 142));
    }
}
