// Stand-in for Minecraft 1.21.10's Minecraft client singleton (intermediary class_310): not the real thing.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 {
    private static class_310 instance;
    private final Thread thread = Thread.currentThread();
    private final class_1041 window = new class_1041();
    public final File field_1697;                 // game folder
    public final class_315 field_1690;            // options
    public class_746 field_1724;                  // player (set by the runner)
    public class_638 field_1687;                  // level (set by the runner)
    public class_437 field_1755;                  // open screen
    public class_1297 field_1719;                 // camera entity; null means the player
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public final class_761 field_1769 = new class_761();
    public final class_329 field_1705;
    public final class_309 field_1774 = new class_309();
    public final class_312 field_1729 = new class_312();
    public class_636 field_1761 = new class_636();
    private final class_1060 textureManager = new class_1060();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_3283 packs;
    private final class_3300 resources;
    private final class_276 mainRenderTarget = new class_276();
    private final class_4599 renderBuffers = new class_4599();
    private final class_10442 itemModelResolver = new class_10442();
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();
    // Host side, set by the runner:
    public class_634 connection;      // the packet listener while joined, else null
    public class_642 currentServer;   // the server entry (null in a local world)
    public class_1132 server;         // the integrated server (none in the stand-in host)
    public class_4071 overlay;        // a loading overlay, if any
    public int fps;                   // frames per second the runner measured
    /**
     * Always 1 here, whatever the argument; the game gives the fraction of the current tick that
     * has passed.
     */
    public class_9779 deltaTracker = runsNormally -> 1.0f; // partial tick of the frame being drawn
    public boolean windowActive = true;
    public boolean stopRequested;     // set by method_1592

    public class_310(Path gameDir) {
        instance = this;
        field_1697 = gameDir.toFile();
        field_1690 = new class_315(field_1697);
        field_1705 = new class_329(this);
        packs = new class_3283(field_1697);
        resources = new class_3300(packs);
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }

    // execute: runs the task at once (the runner is single-threaded)
    public void execute(Runnable task) { task.run(); }

    public boolean method_18854() { return Thread.currentThread() == thread; }

    // setScreen: the old screen's removed(), then the new one's init between Fabric's init events
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        // A null screen just closes here; the game opens the title screen when there is no level,
        // or the death screen when the player is dead, and grabs the mouse again.
        if (screen != null) {
            // Unlike the game, opening a screen does not release the mouse here.
            class_304.method_1437();
            initScreen(screen);
        }
    }

    private void initScreen(class_437 screen) {
        int w = window.method_4486(), h = window.method_4502();
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(this, screen, w, h);
        screen.method_25423(w, h);
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, w, h);
    }

    // handleKeybinds (the runner calls it each tick): the game's own keys. The chat key opens the chat screen;
    // the use key starts using the item in hand (main hand first), and letting it go stops the use.
    public void handleKeybinds() {
        while (field_1690.field_1890.method_1436()) method_1507(new class_408("", false));
        // Attack, hotbar, inventory, drop and the game's other keys are not handled here, unlike
        // its handleKeybinds.
        if (field_1724 == null) return;
        if (field_1724.method_6115()) {
            if (!field_1690.field_1904.method_1434()) field_1724.method_6075();
            while (field_1690.field_1904.method_1436()) { }
        } else {
            // Only the item in hand is used; the game's startUseItem first tries the entity or
            // block under the crosshair.
            while (field_1690.field_1904.method_1436()) {
                for (class_1268 hand : class_1268.values()) {
                    if ((hand == class_1268.field_5808 ? field_1724.method_6047() : field_1724.method_6079()).method_7960()) continue;
                    field_1761.method_2919(field_1724, hand);
                    if (field_1724.method_6115()) break;
                }
            }
        }
    }

    // resizeDisplay: GUI scale from the options, then the open screen is laid out again
    public void method_15993() {
        window.guiScale = window.method_4476(field_1690.method_42474().method_41753());
        if (field_1755 != null) initScreen(field_1755);
    }

    // reloadResourcePacks: resources are read from the selected packs on each lookup, so nothing to redo
    public CompletableFuture<Void> method_1521() { return CompletableFuture.completedFuture(null); }

    // stop
    public void method_1592() { stopRequested = true; }

    public class_1297 method_1560() { return field_1719 != null ? field_1719 : field_1724; }
    public class_634 method_1562() { return connection; }
    public class_642 method_1558() { return currentServer; }
    public class_1132 method_1576() { return server; }
    public class_4071 method_18506() { return overlay; }
    public int method_47599() { return fps; }
    public boolean method_1569() { return windowActive; }

    // hasShiftDown
    public boolean method_74187() { return window.keysDown.contains(340) || window.keysDown.contains(344); }
    // hasControlDown
    public boolean method_74188() { return window.keysDown.contains(341) || window.keysDown.contains(345); }
    // hasAltDown
    public boolean method_74189() { return window.keysDown.contains(342) || window.keysDown.contains(346); }

    public class_3283 method_1520() { return packs; }
    public class_3300 method_1478() { return resources; }
    public class_1060 method_1531() { return textureManager; }
    public class_898 method_1561() { return entityRenderDispatcher; }
    public class_276 method_1522() { return mainRenderTarget; }
    public class_4599 method_22940() { return renderBuffers; }
    public class_10442 method_65386() { return itemModelResolver; }
    public class_9779 method_61966() { return deltaTracker; }
    public FramerateLimitTracker method_61964() { return framerateLimitTracker; }

    // Stand-in for the framerate limit tracker: the stand-in host never throttles.
    public static final class FramerateLimitTracker {
        public String method_66514() { return "NONE"; }   // getThrottleReason
    }
}
