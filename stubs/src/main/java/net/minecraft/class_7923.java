// Stand-in for Minecraft 1.21.10's BuiltInRegistries (intermediary class_7923): not the real thing.
package net.minecraft;

/**
 * Only the ITEM registry exists here.
 */
public final class class_7923 {
    /** ITEM */
    public static final class_2378<class_1792> field_41178 = class_1802.REGISTRY;

    private class_7923() {}
}
