// Stand-in for Minecraft 1.21.10's Inventory (intermediary class_1661): not the real thing.
package net.minecraft;

import java.util.Arrays;

/** 36 item slots (0-8 the hotbar), then 36-39 feet, legs, chest, head and 40 the offhand, held by the player's equipment. */
public class class_1661 {
    private static final class_1304[] EQUIPMENT = {class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169, class_1304.field_6171};
    private final class_1657 player;
    private final class_1799[] items = new class_1799[36];
    private int selected;

    public class_1661(class_1657 player) {
        this.player = player;
        Arrays.fill(items, class_1799.field_8037);
    }

    /** getItem */
    public class_1799 method_5438(int i) {
        if (i >= 0 && i < 36) return items[i];
        return i >= 36 && i < 41 ? player.method_6118(EQUIPMENT[i - 36]) : class_1799.field_8037;
    }

    /** setItem */
    public void method_5447(int i, class_1799 stack) {
        if (i >= 0 && i < 36) items[i] = stack;
        else if (i >= 36 && i < 41) player.method_5673(EQUIPMENT[i - 36], stack);
    }

    /** getSelectedSlot */
    public int method_67532() { return selected; }
    /** setSelectedSlot (0-8) */
    public void method_61496(int i) { if (i >= 0 && i < 9) selected = i; }
}
