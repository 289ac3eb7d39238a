// Stand-in for Fabric API's HudElementRegistry: not the real thing.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.fabricmc.fabric.impl.HostBridge;
import net.minecraft.class_2960;

/** Elements attached before/after an anchor run in registration order on their side of it. */
public final class HudElementRegistry {
    private HudElementRegistry() {}

    public static void attachElementBefore(class_2960 beforeThis, class_2960 id, HudElement element) {
        HostBridge.hudNode(beforeThis).before.add(HostBridge.newHudNode(id, element));
    }

    public static void attachElementAfter(class_2960 afterThis, class_2960 id, HudElement element) {
        HostBridge.hudNode(afterThis).after.add(HostBridge.newHudNode(id, element));
    }

    /** After every vanilla element and every earlier addLast. */
    public static void addLast(class_2960 id, HudElement element) {
        HostBridge.HUD_ROOT.after.add(HostBridge.newHudNode(id, element));
    }
}
