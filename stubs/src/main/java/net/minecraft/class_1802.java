// Stand-in for Minecraft 1.21.10's Items (intermediary class_1802): not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The items the mod names, plus a few foods, registered in order in the item registry (air is its default). */
public final class class_1802 {
    static final class_2378<class_1792> REGISTRY = new class_2378<>(class_2960.method_60655("minecraft", "air"));

    /** AIR */ public static final class_1792 field_8162 = block("air");
    /** BARRIER */ public static final class_1792 field_8077 = block("barrier");
    /** DIRT */ public static final class_1792 field_8831 = block("dirt");
    /** COBBLESTONE */ public static final class_1792 field_20412 = block("cobblestone");
    /** OAK_LOG */ public static final class_1792 field_8583 = block("oak_log");
    /** OAK_PLANKS */ public static final class_1792 field_8118 = block("oak_planks");
    /** OAK_SIGN (id from memory) */ public static final class_1792 field_8788 = block("oak_sign");
    /** WHITE_BANNER (id from memory) */ public static final class_1792 field_8586 = block("white_banner");
    /** BONE (id from memory) */ public static final class_1792 field_8170 = item("bone");
    /** LEATHER */ public static final class_1792 field_8245 = item("leather");
    /** IRON_SWORD */ public static final class_1792 field_8371 = item("iron_sword", damageable(250));
    /** DIAMOND_SWORD */ public static final class_1792 field_8802 = item("diamond_sword", damageable(1561));
    /** SHIELD */ public static final class_1792 field_8255 = item("shield", damageable(336));
    /** IRON_HELMET */ public static final class_1792 field_8743 = item("iron_helmet", damageable(165));
    /** IRON_CHESTPLATE */ public static final class_1792 field_8523 = item("iron_chestplate", damageable(240));
    /** IRON_LEGGINGS */ public static final class_1792 field_8396 = item("iron_leggings", damageable(225));
    /** IRON_BOOTS */ public static final class_1792 field_8660 = item("iron_boots", damageable(195));
    /** LEATHER_BOOTS */ public static final class_1792 field_8370 = item("leather_boots", damageable(65));
    /** ELYTRA */ public static final class_1792 field_8833 = item("elytra", damageable(432));
    /** SPYGLASS */ public static final class_1792 field_27070 = item("spyglass");
    /** FILLED_MAP */ public static final class_1792 field_8204 = item("filled_map");
    /** TRIAL_KEY */ public static final class_1792 field_47315 = item("trial_key");
    /** NAME_TAG */ public static final class_1792 field_8448 = item("name_tag");
    /** BOOK */ public static final class_1792 field_8529 = item("book");
    /** ENCHANTED_BOOK */ public static final class_1792 field_8598 = item("enchanted_book");
    /** PAINTING */ public static final class_1792 field_8892 = item("painting");
    /** ARMOR_STAND */ public static final class_1792 field_8694 = item("armor_stand");
    /** BREAD */ public static final class_1792 field_8229 = item("bread", food(5, 6f));
    /** COOKED_BEEF */ public static final class_1792 field_8176 = item("cooked_beef", food(8, 12.8f));
    /** POTION */ public static final class_1792 field_8574 = item("potion",
            Map.of(class_9334.field_49651, new class_1844(), class_9334.field_53964, new class_10124(1.6f)));

    private class_1802() {}

    /**
     * Minecraft's items carry many more default components, such as max stack size, item name,
     * rarity and, for swords, tool data and attribute modifiers; only the ones set by these
     * helpers are present here.
     */
    private static Map<class_9331<?>, Object> damageable(int max) { return Map.of(class_9334.field_50072, max, class_9334.field_49629, 0); }
    private static Map<class_9331<?>, Object> food(int nutrition, float saturation) {
        return Map.of(class_9334.field_50075, new class_4174(nutrition, saturation), class_9334.field_53964, new class_10124(1.6f));
    }

    private static class_1792 block(String id) { return add("block", id, Map.of()); }
    private static class_1792 item(String id) { return add("item", id, Map.of()); }
    private static class_1792 item(String id, Map<class_9331<?>, Object> c) { return add("item", id, c); }

    private static class_1792 add(String kind, String id, Map<class_9331<?>, Object> c) {
        return REGISTRY.register(class_2960.method_60655("minecraft", id), new class_1792(kind + ".minecraft." + id, new LinkedHashMap<>(c)));
    }
}
