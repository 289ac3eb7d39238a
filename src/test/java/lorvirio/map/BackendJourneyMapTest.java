/*
 * Drives the mod against the JourneyMap backend through host commands. A marker payload is sent, a
 * tick lets the backend rebuild, and the overlays it handed to UIManager are then filtered by map
 * context. All tests share one booted client, one stored marker set and one config, so most start
 * with a replacing set and put back anything they change. The layer-fix test is ordered first
 * because it counts ticks from boot. Cursor, key and click commands cover hover labels, the R
 * tracking key and the toolbar buttons, and close() leaves no screen open between tests.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.client.ui.UIManager;
import lorvirio.map.own.MinimapSwitch;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_339;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 5 (JourneyMap backend), R on its fullscreen map, its translation pack, the own minimap switch. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackendJourneyMapTest {
    /**
     * JourneyMap's UI singleton. The tests read its shown overlays and change its blockSize zoom
     * array and minimapEnabled flag directly.
     */
    static final UIManager JM = UIManager.INSTANCE;

    @BeforeAll
    static void boot() { Host.boot("journeymap"); }

    /**
     * Replaces the whole stored marker set with the given JSON objects, then ticks so the backend
     * rebuilds its overlays; the printed output is returned.
     */
    static String set(String markers) {
        return Host.run("payload markers {\"op\":\"set\",\"replace\":true,\"markers\":[" + markers + "]}", "tick");
    }

    /** An update without replace: the markers sent are put over the stored ones. */
    static void put(String markers) {
        // Without a tick the backend would not apply the update before the next assertion.
        Host.run("payload markers {\"op\":\"set\",\"markers\":[" + markers + "]}", "tick");
    }

    static String ore(String id, int x, int z) {
        // Builds one tier 2 iron node marker at block (x, z); the id is the key that later puts
        // and removes match on.
        return "{\"id\":\"" + id + "\",\"cat\":\"node\",\"kind\":\"iron\",\"kindName\":\"Iron\",\"tier\":2,\"x\":" + x + ",\"z\":" + z + "}";
    }

    static List<MarkerOverlay> on(Context.UI ui) {
        // Keeps only this mod's overlays that are active in the given context, so other overlays
        // in the shared shown list are ignored.
        return JM.shown.stream().filter(o -> o.modId.equals("lorvirio_map") && o.activeIn(ui)).toList();
    }

    static MarkerOverlay only(Context.UI ui) {
        List<MarkerOverlay> l = on(ui);
        // The list is passed as the failure message so a wrong count shows which overlays were
        // there.
        assertEquals(1, l.size(), l.toString());
        return l.get(0);
    }

    /** Opens the fullscreen map and puts the cursor on the block offset (dx, dz) from the player at 0.5, 0.5. */
    static UIManager.Fullscreen hoverAt(int dx, int dz) {
        UIManager.Fullscreen f = JM.getOrOpenFullscreenMap();
        // The fullscreen map centres on the player, so half its width and height plus the offset
        // reaches that block at one pixel a block. The render and tick then update the hover
        // state.
        Host.run("scroll " + (f.field_22789 / 2 + dx) + " " + (f.field_22790 / 2 + dz) + " 0", "render", "tick");
        return f;
    }

    static void clickButton(String label, int button) {
        // Widgets are matched by their toString containing the label, and the click lands 3 px
        // inside the widget's corner; the test fails when nothing matches.
        for (class_339 w : class_310.method_1551().field_1755.hostWidgets())
            if (w.toString().contains(label)) {
                Host.run("click " + (w.method_46426() + 3) + " " + (w.method_46427() + 3) + " " + button);
                return;
            }
        fail("no button " + label);
    }

    static void close() {
        // Clearing the screen and ticking once lets the backend see the map closed before the next
        // test runs.
        class_310.method_1551().method_1507(null);
        Host.run("tick");
    }

    @Test
    @Order(1)
    void layerFixRunsOnceAtTick100AndIsRemembered() throws Exception {
        // boot ran one tick with a player
        Path p1 = Host.dir.resolve("config/journeymap/minimap1.txt"), p2 = Host.dir.resolve("config/journeymap/minimap2.txt");
        // Boot already ran one tick, so after 98 more the count is 99 and the fix has not run; the
        // next tick is the hundredth and writes both files.
        Host.run("tick 98");
        assertFalse(Files.exists(p1));
        assertFalse(FpMapClient.config().jmLayerFixed);
        Host.run("tick");
        assertEquals("hudRenderLayer=First", Files.readString(p1).trim());
        assertEquals("hudRenderLayer=First", Files.readString(p2).trim());
        assertTrue(FpMapClient.config().jmLayerFixed);
        // The jmLayerFixed flag is saved to the mod's own config, and that saved flag is what
        // keeps the fix from running again.
        assertTrue(Files.readString(Host.dir.resolve("config/lorvirio_map.json")).contains("\"jmLayerFixed\": true"));
        // With the file deleted, 120 more ticks do not recreate it, so the fix does not run a
        // second time.
        Files.delete(p1);
        Host.run("tick 120");
        assertFalse(Files.exists(p1));
    }

    @Test
    void markersShowOnMinimapAndFullscreenWithToolbarAndHoverLabel() {
        set(ore("ore1", 20, 0) + ",{\"id\":\"gate\",\"cat\":\"portal\",\"kind\":\"gate\",\"kindName\":\"Gate\",\"x\":-20,\"z\":0}");
        // Two markers 40 blocks apart stay as separate overlays on both maps, and every overlay is
        // tied to the current level's dimension.
        assertEquals(2, on(Context.UI.Minimap).size());
        assertEquals(2, on(Context.UI.Fullscreen).size());
        for (MarkerOverlay o : JM.shown) assertEquals(class_310.method_1551().field_1687.method_27983(), o.dimension);
        // the minimap carries no labels for plain markers; the fullscreen map always labels portals
        assertTrue(on(Context.UI.Minimap).stream().allMatch(o -> o.label == null));

        UIManager.Fullscreen f = JM.getOrOpenFullscreenMap();
        String out = Host.run("screen", "render");
        assertTrue(out.contains("【伺服器】資源與怪物標記：開"), out);
        assertTrue(out.contains("【伺服器】標記設定"), out);
        assertTrue(out.contains("text Gate\n"), out);
        // The node's name is not drawn until it is hovered, unlike the portal's label.
        assertFalse(out.contains("Iron"), out);

        hoverAt(20, 0);
        out = Host.run("render");
        assertTrue(out.contains("text 〔採集節點〕T2 Iron（按 R 追蹤）"), out);
        close();
    }

    @Test
    void trackKeyTracksTheHoveredMarkerOnTheFullscreenMap() {
        set(ore("ore2", 20, 0));
        FpMapClient.setTracked(null);
        hoverAt(20, 0);
        // R toggles tracking of the hovered marker: the first press sets ore2 and the second press
        // clears it.
        Host.run("key r", "tick");
        assertEquals("ore2", FpMapClient.tracked());
        String out = Host.run("render");
        assertTrue(out.contains("text 〔採集節點〕【追蹤】T2 Iron（按 R 追蹤）"), out);
        // tracked markers are labelled on the minimap too, in front of other markers
        MarkerOverlay mini = only(Context.UI.Minimap);
        assertEquals("【追蹤】T2 Iron", mini.label);
        // A tracked overlay gets display order 30000, above the 20000 that a highlighted marker
        // gets.
        assertEquals(30000, mini.displayOrder);
        Host.run("key r", "tick");
        assertNull(FpMapClient.tracked());
        assertNull(only(Context.UI.Minimap).label);
        close();
    }

    @Test
    void toolbarToggleHidesEverythingSavesAndTakesLeftClicksOnly() throws Exception {
        set(ore("ore3", 20, 0));
        JM.getOrOpenFullscreenMap();
        clickButton("資源與怪物標記", 1);              // right clicks are held back on this map
        assertTrue(FpMapClient.config().enabled);
        // Only button 0 flips the setting, and it writes enabled false to the config file at once.
        clickButton("資源與怪物標記", 0);
        assertFalse(FpMapClient.config().enabled);
        assertTrue(Files.readString(Host.dir.resolve("config/lorvirio_map.json")).contains("\"enabled\": false"));
        // While disabled, this mod has no overlay on either map.
        assertTrue(on(Context.UI.Minimap).isEmpty() && on(Context.UI.Fullscreen).isEmpty(), JM.shown.toString());
        assertTrue(Host.run("screen").contains("【伺服器】資源與怪物標記：關"));
        clickButton("資源與怪物標記", 0);
        assertTrue(FpMapClient.config().enabled);
        // Switching back on restores the single marker without resending it.
        assertEquals(1, on(Context.UI.Minimap).size());
        clickButton("標記設定", 0);
        // The settings button opens the mod's own FpMapScreen.
        assertInstanceOf(FpMapScreen.class, class_310.method_1551().field_1755);
        close();
    }

    @Test
    void overlayIsMovedWithinItsStructureAndRebuiltWhenTheStructureChanges() {
        set(ore("m", 10, 0));
        MarkerOverlay o = only(Context.UI.Fullscreen);
        assertEquals(10, o.point.method_10263());
        // a move inside the same two-block cell is not rebound
        put(ore("m", 11, 0));
        assertSame(o, only(Context.UI.Fullscreen));
        assertEquals(0, o.rerenders);
        assertEquals(10, o.point.method_10263());
        // into the next cell: same overlay, new point, flagged for rerender
        put(ore("m", 12, 0));
        assertSame(o, only(Context.UI.Fullscreen));
        assertEquals(1, o.rerenders);
        assertEquals(12, o.point.method_10263());
        // a highlight changes the label and size: the overlay is replaced
        put(ore("m", 12, 0).replace("}", ",\"highlight\":true}"));
        // A highlight changes the label and the size, so a new overlay replaces the old one, and
        // the old one leaves the shown list.
        MarkerOverlay h = only(Context.UI.Fullscreen);
        assertNotSame(o, h);
        assertFalse(JM.shown.contains(o));
        assertEquals("T2 Iron", only(Context.UI.Minimap).label);
        assertEquals(20000, h.displayOrder);
        // A remove op lists ids, and the marker leaves both maps after one tick.
        Host.run("payload markers {\"op\":\"remove\",\"ids\":[\"m\"]}", "tick");
        assertTrue(on(Context.UI.Minimap).isEmpty() && on(Context.UI.Fullscreen).isEmpty());
    }

    @Test
    void clusterSpreadFollowsEachMapsZoom() {
        // The zoom array is copied and copied back in finally, so later tests see the original
        // block sizes.
        double[] bs = JM.blockSize.clone();
        try {
            // 30 blocks apart: within the fullscreen spread (30 px at 1 px a block), beyond the minimap's (22)
            set(ore("a", 30, 0) + "," + ore("b", 60, 0));
            assertEquals(2, on(Context.UI.Minimap).size());
            assertEquals(1, on(Context.UI.Fullscreen).size());
            // 29.5 blocks away: 34 px x 0.85, a cluster 10% more (rounded down to even)
            assertEquals(28, on(Context.UI.Minimap).get(0).icon.displayWidth);
            assertEquals(32, on(Context.UI.Fullscreen).get(0).icon.displayWidth);
            // The spreads are 30 px on the fullscreen map and 22 px on the minimap. At 2 px a
            // block the fullscreen spread covers 15 blocks, so the 30-block pair splits. At 0.5 px
            // a block the minimap spread covers 44 blocks, so the pair merges.
            JM.blockSize[1] = 2;           // fullscreen zoomed in: 15 blocks
            JM.blockSize[0] = 0.5;         // minimap zoomed out: 44 blocks
            // Changing the zoom alone needs a tick before the backend regroups the markers.
            Host.run("tick");
            assertEquals(2, on(Context.UI.Fullscreen).size());
            assertEquals(1, on(Context.UI.Minimap).size());
        } finally {
            System.arraycopy(bs, 0, JM.blockSize, 0, bs.length);
            Host.run("tick");
        }
    }

    @Test
    void radarHidesOtherPlayersOnly() {
        String out = Host.run("spawn player 5 70 5 Bob", "spawn zombie 3 70 3");
        // Exactly one hide line is printed, after the player spawn, so the zombie is left on the
        // radar.
        assertEquals(1, out.split("journeymap radar hides", -1).length - 1, out);
        assertTrue(out.contains("spawned player #") && out.indexOf("radar hides") > out.indexOf("spawned player"), out);
        // The own player's radar update still returns true, so its own arrow is kept.
        assertTrue(JM.radarUpdate(class_310.method_1551().field_1724), "own arrow stays");
    }

    @Test
    void minimapIsHiddenWhileEspuiIsOpenAndSwitchedOnlyOnChanges() {
        var level = class_310.method_1551().field_1687;
        try {
            // The test opens ESPUI by setting the level's game time to -100 and closes it again
            // with 100.
            level.gameTime = -100;
            Host.run("tick");
            assertFalse(JM.minimapEnabled);
            JM.minimapEnabled = true;      // the player turns it back on: left alone while ESPUI stays open
            Host.run("tick");
            // While ESPUI stays open, a minimap the player switched back on is left alone.
            assertTrue(JM.minimapEnabled);
            level.gameTime = 100;
            JM.minimapEnabled = false;
            Host.run("tick");
            // Closing ESPUI is a change, so the minimap is switched on once even though it was
            // off.
            assertTrue(JM.minimapEnabled);
            JM.minimapEnabled = false;     // no change of the ESPUI state: not switched on again
            Host.run("tick");
            // The next tick has no change of ESPUI state, so the player's off setting stands.
            assertFalse(JM.minimapEnabled);
        } finally {
            // Both values are restored even on failure, because later tests use the same client.
            level.gameTime = 100;
            JM.minimapEnabled = true;
        }
    }

    @Test
    void ownMinimapStaysOffAndTheSettingsScreenNamesJourneyMap() {
        assertEquals("JourneyMap", MinimapSwitch.OTHER_MAP);
        assertEquals(Boolean.FALSE, FpMapClient.config().ownMinimap);
        // Even with ownMinimap forced true, no own minimap compass text is drawn while JourneyMap
        // is present.
        FpMapClient.config().ownMinimap = true;
        try {
            assertFalse(Host.run("render").contains("  text N\n"));
        } finally {
            FpMapClient.config().ownMinimap = false;
        }
        // The screen opened by k explains that the own minimap is hidden and names JourneyMap.
        String out = Host.run("key k", "tick", "render");
        assertTrue(out.contains("已裝 JourneyMap，為了不出現兩個小地圖，這個小地圖不顯示"), out);
        close();
    }

    @Test
    void onlyTheJourneyMapTranslationPackIsRegistered() {
        // Only the JourneyMap pack is registered. Under zh_tw its key resolves, while the Xaero
        // key falls back to the key itself.
        List<String> packs = class_310.method_1551().method_1520().method_29210();
        assertTrue(packs.contains("lorvirio_map:journeymap_zh_tw"), packs.toString());
        assertFalse(packs.contains("lorvirio_map:xaero_zh_tw"), packs.toString());
        try {
            class_1074.setLanguage("zh_tw");
            assertEquals("分享路標", class_1074.method_4662("jm.waypoint.share"));
            assertEquals("gui.xaero_open_map", class_1074.method_4662("gui.xaero_open_map"));
        } finally {
            // The language goes back to en_us in finally, so other tests are not affected.
            class_1074.setLanguage("en_us");
        }
    }
}
