// Stand-in for Fabric API's ScreenEvents: not the real thing.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.HostBridge;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** BEFORE_INIT first gives the screen fresh per-screen events and an empty button list. */
public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<BeforeInit> BEFORE_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        // In Fabric API the screen's init hook does this reset before firing the event, and the
        // invoker only calls listeners; here the invoker resets the screen on each call.
        HostBridge.resetScreen(screen);
        for (BeforeInit l : ls) l.beforeInit(client, screen, w, h);
    });
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    public static Event<BeforeRender> beforeRender(class_437 screen) { return HostBridge.screen(screen).beforeRender; }

    public static Event<AfterRender> afterRender(class_437 screen) { return HostBridge.screen(screen).afterRender; }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeRender {
        void beforeRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
