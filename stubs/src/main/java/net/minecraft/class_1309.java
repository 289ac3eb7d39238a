// Stand-in for Minecraft 1.21.10's LivingEntity (intermediary class_1309): not the real thing.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** Health, hurt time, equipment, item use and arm swing in fields; the host sets them. */
public abstract class class_1309 extends class_1297 {
    public float health = 20, maxHealth = 20;
    /** hurtTime */
    public int field_6235;
    /** swinging */
    public boolean field_6252;
    int swingTime;
    /** yBodyRot, yBodyRotO, yHeadRot, yHeadRotO */
    public float field_6283, field_6220, field_6241, field_6259;
    /** walkAnimation */
    public final class_8080 field_42108 = new class_8080();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    class_1799 useItem = class_1799.field_8037;
    int useTicks;

    protected class_1309(class_1299<?> type, class_1937 level) { super(type, level); }

    @Override public void method_5773() {
        super.method_5773();
        field_6220 = field_6283;
        field_6259 = field_6241;
        if (field_6235 > 0) field_6235--;
        // The swing always lasts 6 ticks here, whereas in Minecraft 6 is only the default,
        // lengthened or shortened by effects such as Haste and Mining Fatigue.
        if (field_6252 && ++swingTime >= 6) { field_6252 = false; swingTime = 0; }
        if (method_6115()) {
            class_10124 c = useItem.method_58694(class_9334.field_53964);
            if (++useTicks >= (c == null ? Integer.MAX_VALUE : c.method_62841())) useItem = class_1799.field_8037;
        }
    }

    public float method_6032() { return health; }
    public float method_6063() { return maxHealth; }
    /** isDeadOrDying */
    public boolean method_29504() { return health <= 0; }
    @Override public boolean method_5805() { return !removed && health > 0; }
    @Override public boolean method_5863() { return !removed; }
    /** getScale */
    public float method_55693() { return 1f; }
    /** showVehicleHealth */
    public boolean method_5709() { return true; }
    /** isSleeping, onClimbable, isAutoSpinAttack, isFallFlying */
    public boolean method_6113() { return false; }
    /**
     * These answers are fixed to false in this stub, while Minecraft reads them from the block at
     * the entity's feet, the riptide state and the fall-flying flag.
     */
    public boolean method_6101() { return false; }
    public boolean method_6123() { return false; }
    public boolean method_6128() { return false; }

    /** getItemBySlot */
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    /** setItemSlot */
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    /** getMainHandItem */
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    /** getOffhandItem */
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    /** getItemHeldByArm (the main arm is the right one) */
    public class_1799 method_61420(class_1306 arm) { return arm == class_1306.field_6183 ? method_6047() : method_6079(); }

    /** startUsingItem (host side): uses the hand's stack until its consume time has passed */
    public void method_6019(class_1268 hand) {
        useItem = hand == class_1268.field_5808 ? method_6047() : method_6079();
        useTicks = 0;
    }
    /** releaseUsingItem (host side): stops using the item */
    public void method_6075() { useItem = class_1799.field_8037; }
    /** isUsingItem */
    public boolean method_6115() { return !useItem.method_7960(); }
    /** getUseItem */
    public class_1799 method_6030() { return useItem; }
    /** getTicksUsingItem */
    public int method_6048() { return method_6115() ? useTicks : 0; }
    /** getTicksUsingItem(partialTick) */
    public float method_75120(float pt) { return method_6115() ? useTicks + pt : 0; }

    /** swing */
    public void method_6104(class_1268 hand) { field_6252 = true; swingTime = 0; }
    /** getAttackAnim */
    public float method_6055(float pt) { return field_6252 ? Math.min(1f, (swingTime + pt) / 6f) : 0f; }

    /** hasLineOfSight: no solid block on the line between the eyes (sampled every quarter block, up to 128 blocks) */
    public boolean method_6057(class_1297 o) {
        if (field_6002 == null || o.field_6002 != field_6002) return false;
        class_243 a = method_33571(), b = o.method_33571();
        double dx = b.field_1352 - a.field_1352, dy = b.field_1351 - a.field_1351, dz = b.field_1350 - a.field_1350;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > 128) return false;
        class_2338.class_2339 p = new class_2338.class_2339();
        // Minecraft casts one ray against block collision shapes, but here blocks are tested at
        // points a quarter block apart, so a block the line only clips between two points can go
        // unseen.
        for (double t = 0; t < len; t += 0.25) {
            double f = t / len;
            p.method_10103((int) Math.floor(a.field_1352 + dx * f), (int) Math.floor(a.field_1351 + dy * f), (int) Math.floor(a.field_1350 + dz * f));
            if (field_6002.method_8320(p).method_26234(field_6002, p)) return false;
        }
        return true;
    }
}
