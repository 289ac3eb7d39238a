// Stand-in for Minecraft 1.21.10's Player (intermediary class_1657): not the real thing.
package net.minecraft;

import java.util.UUID;

/** A named player with an inventory; the main hand is the selected hotbar slot. */
public abstract class class_1657 extends class_11890 {
    final String name;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    private final class_1702 food = new class_1702();
    /**
     * The recharge divisor in the attack strength scale stays 12.5 ticks whatever is held, whereas
     * Minecraft derives it from the held item's attack speed.
     */
    int attackTicker = 100;

    protected class_1657(class_1937 level, String name, UUID uuid) {
        super(class_1299.field_6097, level);
        this.name = name;
        this.uuid = uuid;
    }

    @Override public void method_5773() { super.method_5773(); attackTicker++; }

    @Override public class_2561 method_5477() { return class_2561.method_43470(name); }
    /** getInventory */
    public class_1661 method_31548() { return inventory; }
    /** getAbilities */
    public class_1656 method_31549() { return abilities; }
    /** getFoodData */
    public class_1702 method_7344() { return food; }
    /** isModelPartShown */
    public boolean method_74091(class_1664 part) { return true; }
    /** displayClientMessage: only the local player shows it */
    public void method_7353(class_2561 msg, boolean overlay) {}

    /** getAttackStrengthScale: recharges over 12.5 ticks (attack speed 1.6) after a swing */
    public float method_7261(float pt) { return Math.min(1f, (attackTicker + pt) / 12.5f); }
    @Override public void method_6104(class_1268 hand) { super.method_6104(hand); attackTicker = 0; }

    @Override public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_5438(inventory.method_67532()) : super.method_6118(slot);
    }
    @Override public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.method_5447(inventory.method_67532(), stack);
        else super.method_5673(slot, stack);
    }
}
