/*
 * Checks the own-map building blocks by calling their package members directly against one
 * headless client. Covered are MapInfo and ZoneInfo parsing, zone-driven frame colour and zoom,
 * the zones request through MapAction and HostBridge, TileStore's disk rules, LabelLayout
 * collisions, and the timing of MapAction detail rows. OwnMap, MapZones, MapAction and the config
 * are static and shared between tests, so a test that changes them restores them at its end: back
 * to a wild zone, devResponder cleared and the screen closed.
 */
package lorvirio.map.own;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lorvirio.map.FpMapClient;
import net.fabricmc.fabric.impl.HostBridge;
import net.minecraft.class_2960;
import net.minecraft.client.main.Main;

/** The rules the own-map jobs (7-10) rest on, called in their package; the mod runs in the host runner. */
class OwnMapRulesTest {
    /**
     * Shared client; its mc field is used to open and close screens.
     */
    static Main main;

    @BeforeAll
    static void boot() throws Exception {
        main = new Main("--dir", Files.createTempDirectory("lorvirio").toString(), "--mods", "");
    }

    /**
     * getAsJsonObject throws when the text is not an object, so every caller passes an object
     * literal.
     */
    private static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    @Test
    void mapInfoParseKeysAndMalformed() {
        // Server "Wild Srv" and world "a/b" build the key Wild_Srv~a_b: the space and slash become
        // underscores, and the parts are joined with a tilde.
        MapInfo m = MapInfo.parse("{\"v\":1,\"server\":\"Wild Srv\",\"world\":\"a/b\",\"region\":\"R\",\"sub\":\"S\",\"zone\":\"pvp\","
                + "\"tier\":5,\"tierMin\":4,\"floor\":3,\"bake\":\"h\",\"bakeLevel\":1}");
        // The record is compared whole, with m's own zoneStats passed in so that only the other
        // fields are checked by value.
        assertEquals(new MapInfo(true, "Wild_Srv~a_b", "pvp", "R", "S", 3, "h", 1, m.zoneStats()), m);
        // tierMin becomes tmin and tier becomes tmax.
        assertEquals(4, m.zoneStats().tmin());
        assertEquals(5, m.zoneStats().tmax());
        assertFalse(m.inDungeon());
        // Old servers (no new zone fields): no zone stats; missing floor / bakeLevel → -1.
        MapInfo old = MapInfo.parse("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"wild\",\"tier\":5}");
        assertNull(old.zoneStats());
        assertEquals(-1, old.floor());
        assertEquals(-1, old.bakeLevel());
        // Dungeons get a per-session key (falling back to the world), never server~world.
        assertEquals("dungeon~s_1", MapInfo.parse("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"dungeon\",\"session\":\"s 1\"}").mapKey());
        MapInfo d = MapInfo.parse("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"dungeon\"}");
        assertEquals("dungeon~w", d.mapKey());
        assertTrue(d.inDungeon());
        assertFalse(MapInfo.parse("{\"server\":\"s\",\"zone\":\"wild\"}").known());   // no world: unknown
        // A cut-off document throws.
        assertThrows(RuntimeException.class, () -> MapInfo.parse("{\"world\":"));
        // An array instead of an object throws.
        assertThrows(RuntimeException.class, () -> MapInfo.parse("[1]"));

        // OwnMap keeps the old info on a malformed payload.
        OwnMap.injectMapInfo("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"wild\"}");
        // The same instance stays after each bad payload; it is not replaced or copied.
        MapInfo kept = OwnMap.info();
        OwnMap.injectMapInfo("{\"server\":\"s\",\"world\":");
        OwnMap.injectMapInfo("[\"x\"]");
        assertSame(kept, OwnMap.info());
    }

    @Test
    void zoneContextSetsFrameColourAndZoom() {
        // The user's zoom is 3 for the checks below.
        FpMapClient.config().mmZoom = 3;
        OwnMap.injectMapInfo("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"town\"}");
        assertEquals(MinimapHud.TOWN, MinimapHud.frameColor());
        assertEquals(6, OwnMap.effectiveZoom());                  // towns and dungeons: zoomed in (×4)
        OwnMap.injectMapInfo("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"pvp\"}");
        assertEquals(MinimapHud.PVP, MinimapHud.frameColor());
        assertEquals(3, OwnMap.effectiveZoom());                  // elsewhere the user's zoom
        OwnMap.injectMapInfo("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"hideout\"}");
        assertEquals(MinimapHud.CORRIDOR, MinimapHud.frameColor());
        OwnMap.injectMapInfo("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"dungeon\"}");
        assertEquals(MinimapHud.DUNGEON, MinimapHud.frameColor());
        assertEquals(6, OwnMap.effectiveZoom());
        // With context colours off, the frame uses the accent in every zone.
        FpMapClient.config().mmContext = false;
        assertEquals(MinimapHud.ACCENT, MinimapHud.frameColor());
        FpMapClient.config().mmContext = true;
        // Back to wild so that later tests do not inherit the dungeon zoom.
        OwnMap.injectMapInfo("{\"server\":\"s\",\"world\":\"w\",\"zone\":\"wild\"}");
    }

    /**
     * The region list mixes a number with objects, and the subs list mixes a string with one sub.
     * Mine spans x 0 to 3 and z 0 to 1 and is marked pvp.
     */
    private static final String ZONES = "{\"op\":\"zones\",\"world\":\"w\",\"regions\":[7,{\"name\":\"Meridia\",\"tmin\":1,\"tmax\":6,"
            + "\"x1\":-10,\"z1\":-10,\"x2\":9,\"z2\":9,\"subs\":[\"x\",{\"name\":\"Mine\",\"tmin\":4,\"tmax\":5,\"x1\":0,\"z1\":0,\"x2\":3,\"z2\":1,\"pvp\":true}]}]}";

    @Test
    void mapZonesRepliesRequestsAndReset() {
        AtomicInteger asked = new AtomicInteger();
        // Counts every question and answers only op:zones, so a second request would show up in
        // asked.
        MapAction.devResponder = q -> { asked.incrementAndGet(); return "op:zones".equals(q) ? ZONES : null; };
        try {
            // The server does not accept mapaction: opening the map asks the dev responder instead.
            FullMapScreen first = new FullMapScreen();
            // method_1507 sets the current screen; opening the full map requests the zones.
            main.mc.method_1507(first);
            assertEquals(1, asked.get());
            List<MapZones.Zone> zones = MapZones.all();
            assertEquals(2, zones.size());                         // non-object entries skipped
            MapZones.Zone region = zones.get(0), sub = zones.get(1);
            assertFalse(region.sub());
            assertEquals("", region.parent());
            assertEquals(6, region.info().tmax());
            assertTrue(sub.sub());
            assertEquals("Meridia", sub.parent());
            assertTrue(sub.info().pvp());
            // Bounds include both ends.
            assertTrue(sub.contains(3.99, 1.99));
            assertFalse(sub.contains(4, 0));
            assertFalse(sub.contains(-0.01, 0));
            // (3 - 0 + 1) × (1 - 0 + 1) = 8 blocks.
            assertEquals(8, sub.area());
            // Same objects until the next update.
            assertSame(zones, MapZones.all());
            // A fresh zones message builds a new list.
            MapAction.onServer(ZONES);
            assertNotSame(zones, MapZones.all());

            // Once per opening: a resize or another request on the same screen does not ask again.
            first.method_25423(600, 300);
            MapZones.request();
            assertEquals(1, asked.get());
            // The server accepts mapaction: the next opening sends the request, the responder stays unused.
            HostBridge.drainSent();
            // Announcing the channel is what makes the client send to the server instead of the
            // responder.
            HostBridge.announce(List.of(class_2960.method_60655("lorvirio", "mapaction")));
            main.mc.method_1507(new FullMapScreen());
            List<HostBridge.Sent> sent = HostBridge.drainSent();
            assertEquals(1, sent.size());
            assertEquals("lorvirio:mapaction", sent.get(0).channel().toString());
            // The request is a small UTF-8 JSON object.
            assertEquals("{\"v\":1,\"op\":\"zones\"}", new String(sent.get(0).body(), java.nio.charset.StandardCharsets.UTF_8));
            assertEquals(1, asked.get());

            // Reset empties the list and forgets the screen that was asked.
            MapZones.reset();
            assertTrue(MapZones.all().isEmpty());
            // After reset, the same open screen asks again.
            MapZones.request();
            assertEquals(1, HostBridge.drainSent().size());
        } finally {
            // Restores the shared hooks even when an assertion fails.
            MapAction.devResponder = null;
            main.mc.method_1507(null);
        }
    }

    @Test
    void zoneInfoParseEdgeCases() {
        // tierMin absent and tier alone do not make zone info.
        assertNull(ZoneInfo.parse(json("{\"tier\":5}"), "tierMin", "tier", true));          // no new field
        // Any one new field, even an empty spec, does.
        assertNotNull(ZoneInfo.parse(json("{\"spec\":\"\"}"), "tierMin", "tier", true));
        // Fields are read as tmin and tmax here, with mixed types on purpose.
        ZoneInfo z = ZoneInfo.parse(json("{\"tmin\":\"3.5\",\"tmax\":{\"v\":1},\"ench\":[1200.4,\"x\",2.5,99],\"enchPvp\":\"abc\","
                + "\"pvp\":\"yes\",\"spec\":\"ore\",\"gather\":[1,"
                + "{\"f\":\"wood\",\"pct\":30,\"t\":[[3,50],[5,50],[0,90],[9,90],[4,0],[6]],\"icon\":\"w_t{t}\"},"
                + "{\"f\":\"ore\",\"n\":\"礦石\",\"pct\":40,\"t\":[]},{\"f\":\"hide\",\"pct\":30},"
                + "{\"f\":\"a\"},{\"f\":\"b\"},{\"f\":\"c\"},{\"f\":\"d\"},{\"f\":\"e\"},{\"f\":\"f\"}]}"),
                "tmin", "tmax", false);
        assertEquals(4, z.tmin());                // "3.5" rounds half up
        assertEquals(0, z.tmax());                // not a number → 0
        // Only three ench entries are kept: 1200.4 rounds to 1200, "x" reads 0 and 2.5 rounds half
        // up to 3, while 99 is dropped.
        assertArrayEquals(new int[] {1200, 0, 3}, z.ench());
        // 1200 + 0 + 3.
        assertEquals(1203, z.enchTotal());
        // A non-number enchPvp reads 1.0.
        assertEquals(1.0, z.enchPvp());
        // pvp must be a real boolean, so "yes" is false.
        assertFalse(z.pvp());
        // Nine objects and one number: the number is skipped and f, the ninth object, is cut.
        assertEquals(8, z.gather().size());       // at most eight, non-objects skipped
        assertEquals(List.of("ore", "wood", "hide", "a", "b", "c", "d", "e"),
                z.gather().stream().map(ZoneInfo.Gather::f).toList());   // pct descending, stable
        ZoneInfo.Gather ore = z.gather().get(0), wood = z.gather().get(1), hide = z.gather().get(2);
        assertEquals("礦石", ore.n());
        assertEquals("wood", wood.n());           // name falls back to the code
        // Of [3,50], [5,50], [0,90], [9,90], [4,0] and [6], only [3,50] and [5,50] survive.
        assertEquals(2, wood.tiers().length);     // tiers outside 1-8, zero shares and short pairs dropped
        assertEquals(3, wood.mainTier());         // tie: the earliest wins
        // {t} in the icon is replaced by the main tier, 3.
        assertEquals("w_t3", wood.iconPath());
        // An empty tier list gives main tier 0.
        assertEquals(0, ore.mainTier());
        assertNull(hide.iconPath());
        // spec "ore" matches the gather entry whose f is ore.
        assertTrue(z.isSpec(ore));
        // An empty spec never matches, not even an empty f.
        assertFalse(ZoneInfo.parse(json("{\"spec\":\"\",\"gather\":[{\"f\":\"\"}]}"), "a", "b", false)
                .isSpec(new ZoneInfo.Gather("", "", 0, new int[0][], "")));
        assertTrue(z.hasContent());
        ZoneInfo bare = ZoneInfo.parse(json("{\"tmin\":3,\"ench\":[-5,10],\"enchPvp\":1.5,\"pvp\":true}"), "tmin", "tmax", false);
        // -5 counts as 0, giving 0 + 10.
        assertEquals(10, bare.enchTotal());       // negatives count as 0
        assertEquals(1.5, bare.enchPvp());
        assertTrue(bare.pvp());
        // A non-array ench gives -1.
        assertEquals(-1, ZoneInfo.parse(json("{\"ench\":5}"), "a", "b", false).enchTotal());
        assertFalse(ZoneInfo.parse(json("{\"tmin\":3}"), "tmin", "tmax", false).hasContent());   // tmin alone
        // A range shows both ends with an en dash; equal ends or a missing minimum show one tier,
        // and a missing maximum shows nothing.
        assertEquals("T3–5", ZoneInfo.tierText(3, 5));
        assertEquals("T5", ZoneInfo.tierText(5, 5));
        assertEquals("T4", ZoneInfo.tierText(0, 4));
        assertEquals("", ZoneInfo.tierText(2, 0));
        // pct takes hundredths of a percent, so 1250 is 12.5%.
        assertEquals("12.5%", ZoneInfo.pct(1250));
        assertEquals("—", ZoneInfo.pct(-1));
    }

    @Test
    void tileStoreNeverWritesDungeonOrCaveMaps() throws Exception {
        TileStore store = new TileStore();
        for (String key : new String[] {"dungeon~s1", "srv~w~cave12", "srv~w"}) {
            // create true makes an empty tile when none exists.
            TileStore.Tile t = store.get(key, 0, 0, true);
            // method_61941 sets the pixel at (5, 5); the saved file is later read back for the
            // same colour.
            t.img.method_61941(5, 5, 0xFF336699);
            store.markDirty(t);
        }
        // create false on an unseen dungeon key returns null.
        assertNull(store.get("dungeon~s2", 3, 3, false));    // not stored and never looked up on disk
        // Saving may finish later, so the file is polled for up to 100 × 50 ms = 5 s.
        store.saveDirty();
        Path server = OwnMap.serverDir(), file = server.resolve("srv~w").resolve("0_0.png");
        for (int i = 0; i < 100 && !Files.exists(file); i++) Thread.sleep(50);
        assertTrue(Files.exists(file));
        // The dungeon key and the ~cave12 key get no folder at all.
        assertFalse(Files.exists(server.resolve("dungeon~s1")));
        assertFalse(Files.exists(server.resolve("srv~w~cave12")));
        assertEquals(0xFF336699, ImageIO.read(file.toFile()).getRGB(5, 5));
        // Another store reads the tile back; a file of the wrong size counts as missing.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", server.resolve("srv~w").resolve("1_0.png").toFile());
        TileStore again = new TileStore();
        // The new store finds tile 0_0 on disk.
        assertEquals(0xFF336699, again.get("srv~w", 0, 0, true).get(5, 5));
        // The wrong-size file is treated as missing, giving an empty tile.
        assertEquals(0, again.get("srv~w", 1, 0, true).get(5, 5));
        // Colon and slash become underscores; the tilde is kept.
        assertEquals("a_b_c~d", TileStore.safe("a:b/c~d"));
    }

    @Test
    void labelLayoutPlacement() {
        LabelLayout l = new LabelLayout();
        // A 10×10 label at the origin, covering x and z 0 to 9.
        l.addLabel(0, 0, 10, 10);
        // Boxes must keep at least one pixel clear: at x 10 the box touches the label's edge and
        // collides, at x 11 it does not.
        assertFalse(l.free(10, 0, 5, 5, null, false));    // touching (1 px gap) collides
        assertTrue(l.free(11, 0, 5, 5, null, false));
        assertFalse(l.free(0, 10, 5, 5, null, false));
        assertTrue(l.free(0, 11, 5, 5, null, false));
        // Starting at x -20, a 25-wide box reaches x 4, inside the label.
        assertFalse(l.free(-20, 3, 25, 2, null, false));   // wide box reaching into the label
        l.addIcon(50, 50, 10, 10);
        // The returned array is the icon's own record, used below as the exception.
        int[] self = l.lastIcon();
        assertTrue(l.free(52, 52, 4, 4, null, false));     // icons block only when asked
        assertFalse(l.free(52, 52, 4, 4, null, true));
        assertTrue(l.free(52, 52, 4, 4, self, true));      // its own icon does not block
        // An equal but separate array is not the icon itself, so it still blocks.
        assertFalse(l.free(52, 52, 4, 4, new int[] {50, 50, 10, 10}, true));   // matched by identity
        l.addIcon(70, 50, 10, 10);
        // A box from x 55 to 74 overlaps the second icon at 70, even though the first icon is
        // excused.
        assertFalse(l.free(55, 50, 20, 4, self, true));    // another icon still blocks
    }

    @Test
    void mapActionDetailParse() {
        // rows holds a number and a key-less row, then nine keyed rows; the reply is received at
        // 50 000 on the client's clock.
        MapAction.Detail d = MapAction.parse("{\"op\":\"detail\",\"id\":\"n1\",\"ok\":true,\"now\":1000,\"rows\":[5,{\"v\":\"no key\"},"
                + "{\"k\":\"品質\",\"v\":\"T4\",\"c\":\"good\"},{\"k\":\"下一份\",\"at\":84000,\"done\":\"即將長出\"},"
                + "{\"k\":\"消失\",\"at\":500,\"done\":\"x\"},{\"k\":\"x\",\"c\":\"purple\"},{\"k\":\"久\",\"at\":3726000},"
                + "{\"k\":\"b\",\"c\":\"bad\"},{\"k\":\"w\",\"c\":\"warn\"},{\"k\":\"a\",\"c\":\"accent\"},{\"k\":\"9th\"}]}", 50_000);
        assertEquals("n1", d.id());
        assertTrue(d.ok());
        assertEquals(50_000, d.receivedAt());
        // The ninth keyed row, 9th, is dropped.
        assertEquals(8, d.rows().size());                 // non-objects and key-less rows skipped, at most 8
        MapAction.Row q = d.rows().get(0), next = d.rows().get(1), gone = d.rows().get(2), plain = d.rows().get(3);
        assertEquals(MapAction.Tone.GOOD, q.tone());
        assertEquals("T4", q.text(0));
        assertFalse(q.countdown());
        // Server clock → client clock: 84000 − 1000 + 50000.
        assertEquals(133_000, next.at());
        assertEquals("1:23", next.text(50_000));
        // 133 000 - 131 501 = 1 499 ms, shown as 0:02.
        assertEquals("0:02", next.text(131_501));         // rounded up to whole seconds
        assertEquals("即將長出", next.text(133_000));
        // 500 - 1000 + 50 000 = 49 500 is before receipt, so done becomes STALE.
        assertEquals(MapAction.STALE, gone.done());       // already over on the server
        assertEquals(49_500, gone.at());
        // The unknown colour purple falls back to NORMAL.
        assertEquals(MapAction.Tone.NORMAL, plain.tone());
        assertEquals("", plain.text(0));
        // 3 726 000 - 1000 + 50 000 = 3 775 000; at 50 000 that leaves 3 725 s, shown as 1:02:05.
        assertEquals("1:02:05", d.rows().get(4).text(50_000));
        assertEquals("0:00", d.rows().get(4).text(10_000_000));   // no done text
        assertEquals(List.of(MapAction.Tone.BAD, MapAction.Tone.WARN, MapAction.Tone.ACCENT),
                d.rows().subList(5, 8).stream().map(MapAction.Row::tone).toList());
        // Without "now" the server's at is taken as is.
        assertEquals(70_000, MapAction.parse("{\"op\":\"detail\",\"id\":\"a\",\"ok\":true,\"rows\":[{\"k\":\"t\",\"at\":70000}]}", 50_000).rows().get(0).at());
        // ok with no usable rows is not ok; not-ok drops rows; other ops are not details.
        assertFalse(MapAction.parse("{\"op\":\"detail\",\"id\":\"a\",\"ok\":true,\"rows\":[]}", 0).ok());
        assertTrue(MapAction.parse("{\"op\":\"detail\",\"id\":\"a\",\"ok\":false,\"rows\":[{\"k\":\"t\"}]}", 0).rows().isEmpty());
        assertNull(MapAction.parse("{\"op\":\"zones\"}", 0));
        // A detail without an id is not a detail.
        assertNull(MapAction.parse("{\"op\":\"detail\",\"ok\":true}", 0));
        // Malformed: parse throws, the receiver only logs.
        assertThrows(RuntimeException.class, () -> MapAction.parse("{\"op\":\"detail\"", 0));
        // Unlike ZoneInfo, a non-number at throws instead of reading 0.
        assertThrows(RuntimeException.class, () -> MapAction.parse("{\"op\":\"detail\",\"id\":\"a\",\"ok\":true,\"rows\":[{\"k\":\"t\",\"at\":\"soon\"}]}", 0));
        // onServer catches the parse error.
        assertDoesNotThrow(() -> MapAction.onServer("{\"op\":"));
    }
}
