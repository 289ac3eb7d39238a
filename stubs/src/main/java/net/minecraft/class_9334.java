// Stand-in for Minecraft 1.21.10's DataComponents (intermediary class_9334): not the real thing.
package net.minecraft;

/**
 * Only the listed components exist, each a bare id with no codec, unlike the game's registered
 * component types.
 */
public final class class_9334 {
    /** CUSTOM_DATA */
    public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data");
    /** DAMAGE */
    public static final class_9331<Integer> field_49629 = new class_9331<>("damage");
    /** MAX_DAMAGE */
    public static final class_9331<Integer> field_50072 = new class_9331<>("max_damage");
    /** CUSTOM_NAME */
    public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name");
    /** LORE */
    public static final class_9331<class_9290> field_49632 = new class_9331<>("lore");
    /** CUSTOM_MODEL_DATA */
    public static final class_9331<class_9280> field_49637 = new class_9331<>("custom_model_data");
    /** DYED_COLOR */
    public static final class_9331<class_9282> field_49644 = new class_9331<>("dyed_color");
    /** POTION_CONTENTS */
    public static final class_9331<class_1844> field_49651 = new class_9331<>("potion_contents");
    /** FOOD */
    public static final class_9331<class_4174> field_50075 = new class_9331<>("food");
    /** CONSUMABLE */
    public static final class_9331<class_10124> field_53964 = new class_9331<>("consumable");
    /** EQUIPPABLE */
    public static final class_9331<class_10192> field_54196 = new class_9331<>("equippable");
    /** ITEM_MODEL */
    public static final class_9331<class_2960> field_54199 = new class_9331<>("item_model");

    private class_9334() {}
}
