// Stand-in for Fabric API's VanillaHudElements (the ids the mod anchors to, in vanilla order): not the real thing.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;

public final class VanillaHudElements {
    private VanillaHudElements() {}

    public static final class_2960 CROSSHAIR = class_2960.method_60655("minecraft", "crosshair");
    public static final class_2960 HOTBAR = class_2960.method_60655("minecraft", "hotbar");
    public static final class_2960 BOSS_BAR = class_2960.method_60655("minecraft", "boss_bar");
}
