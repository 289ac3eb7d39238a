/*
 * Runs the marker checks against Xaero's minimap and world map. Payloads set markers,
 * XaeroBackend.devOpenWorldMap opens the map, and the printed render text is matched for labels,
 * hover lines, right-click menus and buttons. All tests share one client, config and marker store,
 * so each test resets tracking or replaces the marker set before relying on them. The one-time
 * corner fix, the own-minimap switch and the Xaero translation pack are also checked.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import lorvirio.map.own.MinimapSwitch;
import lorvirio.map.xaero.XaeroBackend;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_339;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xaero.common.HudMod;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.map.gui.GuiMap;

/** Job 6 (Xaero backend), R on its world map, its translation pack, the own minimap switch. */
class BackendXaeroTest {
    @BeforeAll
    static void boot() { Host.boot("xaerominimap,xaeroworldmap"); }

    static void set(String markers) {
        // Replaces all stored markers and ticks so both Xaero maps pick up the change.
        Host.run("payload markers {\"op\":\"set\",\"replace\":true,\"markers\":[" + markers + "]}", "tick");
    }

    static String ore(String id, int x, int z) {
        return "{\"id\":\"" + id + "\",\"cat\":\"node\",\"kind\":\"iron\",\"kindName\":\"Iron\",\"tier\":2,\"x\":" + x + ",\"z\":" + z + "}";
    }

    static String boss(String id, int x, int z) {
        // A highlighted boss marker, which the minimap labels without any hover.
        return "{\"id\":\"" + id + "\",\"cat\":\"boss\",\"kind\":\"drake\",\"kindName\":\"Drake\",\"highlight\":true,\"x\":" + x + ",\"z\":" + z + "}";
    }

    /** Opens the world map (if needed) and puts the cursor on the block offset (dx, dz) from the player at 0.5, 0.5. */
    static String hoverAt(int dx, int dz) {
        // The world map opens only if it is not already the screen, so repeated hovers reuse the
        // same map.
        if (!(class_310.method_1551().field_1755 instanceof GuiMap)) XaeroBackend.devOpenWorldMap();
        var s = class_310.method_1551().field_1755;
        return Host.run("scroll " + (s.field_22789 / 2 + dx) + " " + (s.field_22790 / 2 + dz) + " 0", "render");
    }

    static void close() {
        class_310.method_1551().method_1507(null);
        Host.run("tick");
    }

    @Test
    void markersOnMinimapAndWorldMapWithButtonsAndTrackOption() {
        FpMapClient.setTracked(null);
        set(ore("ore1", 20, 10) + "," + boss("b1", -20, -10));
        String out = Host.run("render");
        // The label check works because every drawn text appears in the render output as its own
        // text line.
        assertTrue(out.contains("text Drake\n"), out);              // highlighted markers are labelled on the minimap
        assertFalse(out.contains("Iron"), out);

        XaeroBackend.devOpenWorldMap();
        out = Host.run("screen", "render");
        assertTrue(out.contains("\"【伺服器】標記：開\""), out);
        assertTrue(out.contains("\"【伺服器】標記設定\""), out);
        // The Drake label appears twice, once on the minimap and once on the world map.
        assertEquals(2, out.split("text Drake\n", -1).length - 1, out); // minimap and world map

        out = hoverAt(20, 10);
        assertTrue(out.contains("text 〔採集節點〕T2 Iron（按 R 追蹤）"), out);
        // A right click on the hovered marker opens a menu with its name, its coordinates and a
        // track entry. The left click 27 px lower hits the third line, the track entry.
        out = Host.run("click 340 190 1", "render");
        assertTrue(out.contains("text 【伺服器】T2 Iron\n  text X: 20, Z: 10\n  text 追蹤（小地圖上放大顯示）\n"), out);
        Host.run("click 343 217 0");                                   // the third line
        assertEquals("ore1", FpMapClient.tracked());
        close();
        // After closing, the minimap labels the tracked marker with the tracking prefix.
        assertTrue(Host.run("render").contains("text 【追蹤】T2 Iron\n"));
        FpMapClient.setTracked(null);
    }

    @Test
    void trackKeyTracksTheHoveredMarkerForOneFrameAfterTheCursorLeaves() {
        FpMapClient.setTracked(null);
        set(ore("ore2", 20, 10));
        hoverAt(20, 10);
        Host.run("key r");
        assertEquals("ore2", FpMapClient.tracked());
        Host.run("key r");
        assertNull(FpMapClient.tracked());
        // off the marker: the last report still counts in the next frame, not after it
        hoverAt(-60, -60);
        Host.run("key r");
        assertEquals("ore2", FpMapClient.tracked());
        Host.run("key r", "render", "key r");
        assertNull(FpMapClient.tracked());
        close();
    }

    @Test
    void clustersOfferNoTrackingAndATrackedMarkerOffersUntracking() {
        FpMapClient.setTracked(null);
        set(ore("c1", 20, 10) + "," + ore("c2", 24, 10));
        String out = hoverAt(20, 10);
        // Markers 4 blocks apart merge into a cluster that shows its count and a zoom hint.
        assertTrue(out.contains("text 〔採集節點〕T2 Iron ×2（拉近地圖可分開）"), out);
        out = Host.run("click 340 190 1", "render");
        assertTrue(out.contains("text 【伺服器】T2 Iron ×2\n  text X: 20, Z: 10\n"), out);
        // The cluster's menu has no track entry, and neither the menu click nor R tracks anything.
        assertFalse(out.contains("追蹤（"), out);
        Host.run("click 343 217 0", "key r");
        assertNull(FpMapClient.tracked());
        close();

        set(ore("s1", 20, 10));
        FpMapClient.setTracked("s1");
        hoverAt(20, 10);
        out = Host.run("click 340 190 1", "render");
        // For a marker that is already tracked, the menu offers untracking on the same line
        // instead.
        assertTrue(out.contains("text 取消追蹤\n"), out);
        Host.run("click 343 217 0");
        assertNull(FpMapClient.tracked());
        close();
    }

    @Test
    void toggleButtonHidesMarkersEverywhereAndSaves() throws Exception {
        set(boss("b2", -20, -10));
        XaeroBackend.devOpenWorldMap();
        Host.run("render");
        class_339 toggle = button("標記：");
        // The button is clicked 3 px inside its corner. It turns markers off everywhere, saves
        // enabled false and hides Drake on both maps.
        Host.run("click " + (toggle.method_46426() + 3) + " " + (toggle.method_46427() + 3));
        assertFalse(FpMapClient.config().enabled);
        assertTrue(Files.readString(Host.dir.resolve("config/lorvirio_map.json")).contains("\"enabled\": false"));
        String out = Host.run("render");
        assertTrue(out.contains("text 【伺服器】標記：關"), out);
        assertFalse(out.contains("Drake"), out);
        Host.run("click " + (toggle.method_46426() + 3) + " " + (toggle.method_46427() + 3));
        assertTrue(FpMapClient.config().enabled);
        // Switching back on brings the label back on both maps.
        assertEquals(2, Host.run("render").split("text Drake\n", -1).length - 1);
        class_339 settings = button("標記設定");
        Host.run("click " + (settings.method_46426() + 3) + " " + (settings.method_46427() + 3));
        assertInstanceOf(FpMapScreen.class, class_310.method_1551().field_1755);
        close();
    }

    static class_339 button(String label) {
        // Finds a widget of the current screen whose toString contains the label, or fails the
        // test.
        for (class_339 w : class_310.method_1551().field_1755.hostWidgets()) if (w.toString().contains(label)) return w;
        throw new AssertionError("no button " + label);
    }

    @Test
    void minimapDrawsMarkersBeyondItsEdgeOnlyWhenTracked() {
        FpMapClient.setTracked(null);
        set(boss("far", 200, 0));
        // A marker 200 blocks east is outside the minimap frame and is not drawn until it is
        // tracked.
        assertFalse(Host.run("render").contains("Drake"));
        FpMapClient.setTracked("far");
        assertTrue(Host.run("render").contains("text 【追蹤】Drake\n"));
        FpMapClient.setTracked(null);
        var handler = HudMod.INSTANCE.getMinimap().getOverMapRendererHandler();
        try {
            // At zoom 0.1 the 200 blocks fall inside the frame, so the marker draws untracked;
            // finally restores zoom 1.0.
            handler.setZoom(0.1);        // zoomed out, 200 blocks is inside the frame
            assertTrue(Host.run("render").contains("text Drake\n"));
        } finally {
            handler.setZoom(1.0);
        }
    }

    @Test
    void cornerFixIsAppliedOnceAndRemembered() throws Exception {
        // done on the first tick after joining
        assertTrue(BuiltInHudModules.MINIMAP.transform.fromRight);
        assertEquals("minimap.fromRight=true", Files.readString(Host.dir.resolve("config/xaerominimap.txt")).trim());
        assertTrue(FpMapClient.config().mapCornerFixed.contains("xaerominimap"));
        assertTrue(Files.readString(Host.dir.resolve("config/lorvirio_map.json")).contains("xaerominimap"));
        BuiltInHudModules.MINIMAP.transform.fromRight = false;     // the player moves it back
        // Once recorded, the fix is not applied again after the player moves the minimap back; the
        // next line restores it for other tests.
        Host.run("tick 3");
        assertFalse(BuiltInHudModules.MINIMAP.transform.fromRight);
        BuiltInHudModules.MINIMAP.transform.fromRight = true;
    }

    @Test
    void ownMinimapStaysOffAndTheSettingsScreenNamesXaero() {
        assertEquals("Xaero's Minimap", MinimapSwitch.OTHER_MAP);
        // With Xaero's minimap present, the own minimap defaults to off.
        assertEquals(Boolean.FALSE, FpMapClient.config().ownMinimap);
        String out = Host.run("key k", "tick", "render");
        assertTrue(out.contains("已裝 Xaero's Minimap，為了不出現兩個小地圖，這個小地圖不顯示"), out);
        close();
    }

    @Test
    void onlyTheXaeroTranslationPackIsRegistered() {
        List<String> packs = class_310.method_1551().method_1520().method_29210();
        assertTrue(packs.contains("lorvirio_map:xaero_zh_tw"), packs.toString());
        assertFalse(packs.contains("lorvirio_map:journeymap_zh_tw"), packs.toString());
        try {
            class_1074.setLanguage("zh_tw");
            assertEquals("開啟地圖", class_1074.method_4662("gui.xaero_open_map"));
            assertEquals("jm.waypoint.share", class_1074.method_4662("jm.waypoint.share"));
        } finally {
            class_1074.setLanguage("en_us");
        }
    }
}
