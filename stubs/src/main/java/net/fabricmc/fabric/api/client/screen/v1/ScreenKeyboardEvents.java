// Stand-in for Fabric API's ScreenKeyboardEvents: not the real thing.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.HostBridge;
import net.minecraft.class_11908;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    public static Event<AllowKeyPress> allowKeyPress(class_437 screen) { return HostBridge.screen(screen).allowKeyPress; }

    public static Event<AfterKeyPress> afterKeyPress(class_437 screen) { return HostBridge.screen(screen).afterKeyPress; }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, class_11908 context);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(class_437 screen, class_11908 context);
    }
}
