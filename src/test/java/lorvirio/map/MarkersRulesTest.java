/*
 * Tests the rules under the marker jobs directly rather than through input: FpMapClient.handle on
 * raw payload JSON, MarkerStore, Clusters building and styling, Categories lookups, FpMapConfig
 * loading and visibility, and PackCacheGuard.run on a temporary folder. Most tests share
 * FpMapClient's store, config and tracked marker, which reset clears before each. The m() helpers
 * fix the label, y 64 and colour 0x123456 so only the fields under test vary.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the marker jobs rest on: payload parsing, the store, clustering, categories, the config. */
class MarkersRulesTest {
    @BeforeAll
    static void boot() { Host.boot(""); }

    @BeforeEach
    void reset() {
        // Clears the store and the tracked marker, both shared across tests.
        FpMapClient.clearAll();
        FpMapClient.setTracked(null);
    }

    static Map<String, MarkerData> byId() {
        return FpMapClient.store().all().stream().collect(Collectors.toMap(MarkerData::id, Function.identity()));
    }

    static MarkerData m(String id, String cat, String kind, int tier, int rarity, int x, int z,
                        String icon, boolean highlight, boolean danger, long expiresAt, boolean locked) {
        // The kind doubles as the kind name.
        return new MarkerData(id, cat, kind, kind, tier, rarity, "", x, 64, z, icon, null, 0x123456, highlight, danger, expiresAt, locked);
    }

    static MarkerData m(String id, String cat, String kind, int x, int z) {
        return m(id, cat, kind, 0, 0, x, z, null, false, false, 0, false);
    }

    @Test
    void payloadParsing() {
        FpMapClient.handle("{\"op\":\"set\",\"markers\":[{\"id\":\"min\",\"x\":3,\"z\":-4},"
                + "{\"id\":\"nul\",\"x\":0,\"z\":0,\"cat\":null,\"y\":null,\"label\":null},"
                + "{\"id\":\"pat\",\"cat\":\"node\",\"kind\":\"ore\",\"tier\":6,\"rarity\":9,\"x\":0,\"z\":0,\"iconPattern\":\"ore_t{t}_{r}_{rn}\"},"
                + "{\"id\":\"own\",\"cat\":\"node\",\"kind\":\"ore\",\"x\":0,\"z\":0,\"icon\":\"fixed\",\"iconPattern\":\"ore_{t}\","
                + "\"highlight\":true,\"danger\":true,\"locked\":true,\"color\":255,\"y\":70}]}");
        Map<String, MarkerData> s = byId();
        MarkerData min = s.get("min");
        // A marker with only id, x and z gets category, kind and kind name node, tier and rarity
        // 0, an empty label, y 64, colour 0xFFFFFF, no expiry and no icon.
        assertEquals(List.of("node", "node", "node", 0, 0, "", 64, 0xFFFFFF, 0L),
                List.of(min.category(), min.kind(), min.kindName(), min.tier(), min.rarity(), min.label(), min.y(), min.color(), min.expiresAt()));
        assertNull(min.icon());
        // Explicit JSON nulls fall back to the same defaults as missing fields.
        assertEquals(List.of("node", 64, ""), List.of(s.get("nul").category(), s.get("nul").y(), s.get("nul").label()));
        // Tier 6 and rarity 9 fill {t} with 6, {r} with the rarity name and {rn} with 9.
        assertEquals("ore_t6_mythic_9", s.get("pat").icon());
        MarkerData own = s.get("own");
        // An explicit icon wins over iconPattern; flags, colour and y are taken as given.
        assertEquals("fixed", own.icon());
        assertTrue(own.highlight() && own.danger() && own.locked());
        assertEquals(List.of(255, 70), List.of(own.color(), own.y()));

        // expiresAt is moved onto the local clock by the server's "now"
        long before = System.currentTimeMillis();
        // With server now 0 and expiresAt 1000, the stored time is local receive time plus 1000,
        // so it lies between before + 1000 and the current time + 1000.
        FpMapClient.handle("{\"op\":\"set\",\"now\":0,\"markers\":[{\"id\":\"t\",\"x\":0,\"z\":0,\"expiresAt\":1000}]}");
        long e = byId().get("t").expiresAt();
        assertTrue(e >= before + 1000 && e <= System.currentTimeMillis() + 1000, "" + e);

        // one malformed marker drops its whole batch; bad JSON, unknown or missing op change nothing
        FpMapClient.handle("{\"op\":\"set\",\"markers\":[{\"id\":\"ok\",\"x\":1,\"z\":1},{\"id\":\"noX\",\"z\":1}]}");
        FpMapClient.handle("not json {");
        FpMapClient.handle("{\"op\":\"explode\"}");
        FpMapClient.handle("{\"markers\":[]}");
        FpMapClient.handle("{\"op\":\"remove\"}");
        // After the five bad inputs only the first two batches' markers are present; ok is
        // missing, so the batch with noX was dropped whole.
        assertEquals(Set.of("min", "nul", "pat", "own", "t"), byId().keySet());

        // Unknown ids in remove are skipped.
        FpMapClient.handle("{\"op\":\"remove\",\"ids\":[\"min\",\"absent\",\"pat\"]}");
        assertEquals(Set.of("nul", "own", "t"), byId().keySet());
        // replace true empties the store before adding, leaving only r.
        FpMapClient.handle("{\"op\":\"set\",\"replace\":true,\"markers\":[{\"id\":\"r\",\"x\":1,\"z\":1}]}");
        assertEquals(Set.of("r"), byId().keySet());
        FpMapClient.handle("{\"op\":\"set\",\"markers\":[{\"id\":\"w\",\"cat\":\"waypoint\",\"x\":1,\"z\":1}]}");
        assertFalse(FpMapClient.config().knownKinds.containsKey("waypoint:waypoint"));   // waypoints never remembered
        // node:ore was remembered from an earlier batch in this test.
        assertTrue(FpMapClient.config().knownKinds.containsKey("node:ore"));
        FpMapClient.handle("{\"op\":\"clear\"}");
        assertTrue(FpMapClient.store().all().isEmpty());
    }

    @Test
    void storeReplacesInPlace() {
        MarkerStore st = new MarkerStore();
        // view is taken before any put and still shows later changes, so all() is a live,
        // read-only view.
        var view = st.all();
        st.put(m("a", "node", "x", 0, 0));
        st.put(m("b", "node", "x", 0, 0));
        st.put(m("c", "node", "x", 0, 0));
        // Putting b again replaces its data but keeps its place between a and c.
        st.put(m("b", "mob", "y", 5, 5));
        assertEquals(List.of("a", "b", "c"), view.stream().map(MarkerData::id).toList());
        assertEquals("mob", view.stream().toList().get(1).category());
        // remove returns the removed marker, then null once the id is gone.
        assertEquals("a", st.remove("a").id());
        assertNull(st.remove("a"));
        st.put(m("a", "node", "x", 0, 0));
        // A removed id put back goes to the end.
        assertEquals(List.of("b", "c", "a"), view.stream().map(MarkerData::id).toList());
        assertThrows(UnsupportedOperationException.class, () -> view.clear());
    }

    @Test
    void clusterGrouping() {
        MarkerStore st = FpMapClient.store();
        // a, b and c share node:ore, tier 5 and rarity 2 at x 0, 10 and 4, within radius 16, so
        // they form one item; d, e and f are as close but dangerous, locked or of rarity 1 and
        // stay single.
        st.put(m("a", "node", "ore", 5, 2, 0, 0, null, false, false, 0, false));
        st.put(m("b", "node", "ore", 5, 2, 10, 0, null, false, false, 0, false));
        st.put(m("c", "node", "ore", 5, 2, 4, 0, null, false, false, 0, false));
        st.put(m("d", "node", "ore", 5, 2, 3, 0, null, false, true, 0, false));    // dangerous
        st.put(m("e", "node", "ore", 5, 2, 3, 1, null, false, false, 0, true));    // locked
        st.put(m("f", "node", "ore", 5, 1, 3, 2, null, false, false, 0, false));   // other rarity
        // g and h differ in icon, i and j are bosses, k is highlighted and l tracked; none merge,
        // leaving n with no partner.
        st.put(m("g", "animal", "hide", 0, 0, 0, 0, "cow", false, false, 0, false));
        st.put(m("h", "animal", "hide", 0, 0, 1, 0, "pig", false, false, 0, false));
        st.put(m("i", "boss", "lord", 0, 0, 0, 0, null, false, false, 0, false));
        st.put(m("j", "boss", "lord", 0, 0, 1, 0, null, false, false, 0, false));
        st.put(m("k", "mob", "orc", 0, 0, 0, 0, null, true, false, 0, false));     // highlight
        st.put(m("l", "mob", "orc", 0, 0, 1, 0, null, false, false, 0, false));
        st.put(m("n", "mob", "orc", 0, 0, 2, 0, null, false, false, 0, false));
        st.put(m("hid", "barrel", "x", 0, 0, 0, 0, null, false, false, 0, false));
        // barrel is hidden, so hid gives no item at all; finally unhides it for later tests.
        FpMapClient.config().hiddenCategories.add("barrel");
        FpMapClient.setTracked("l");
        try {
            Map<String, MapItem> items = Clusters.build("fm:", 16).stream()
                    .collect(Collectors.toMap(MapItem::id, Function.identity()));
            // A cluster id joins the prefix, c, category:kind, # and rarity, T and tier, and
            // member a's id.
            MapItem ore = items.get("fm:c:node:ore#2T5:a");
            assertEquals(3, ore.count());
            // Mean x is (0 + 10 + 4) / 3 = 4.67; c at 4 is 0.67 away, nearer than a or b.
            assertEquals("c", ore.rep().id());                     // nearest the mean (4.67, 0)
            assertEquals(Set.of("fm:c:node:ore#2T5:a", "fm:d", "fm:e", "fm:f", "fm:g", "fm:h", "fm:i", "fm:j",
                    "fm:k", "fm:l", "fm:n"), items.keySet());

            FpMapClient.setTracked(null);
            st.clear();
            st.put(m("p", "node", "x", 0, 0));
            st.put(m("q", "node", "x", 2, 0));
            st.put(m("r", "node", "x", 0, 500));
            // p and q are 2 apart and r is 500 away: radius 0.5 becomes 2, still joining p and q,
            // and 1000 becomes 400, still leaving r alone; both give two items.
            assertEquals(2, Clusters.build("", 0.5).size());    // radius clamps up to 2
            assertEquals(2, Clusters.build("", 1000).size());   // and down to 400
        } finally {
            FpMapClient.config().hiddenCategories.remove("barrel");
        }
    }

    @Test
    void clusterSizesAndLabels() {
        FpMapConfig c = FpMapClient.config();
        MarkerData near = m("a", "node", "ore", 5, 2, 0, 0, null, false, false, 0, false);
        MapItem one = new MapItem("a", near, 1, 0, 0);
        MapItem group = new MapItem("c", near, 3, 0, 0);
        MapItem far = new MapItem("f", near, 1, 40, 0);
        MapItem boss = new MapItem("b", m("b", "boss", "lord", 0, 0), 1, 0, 0);
        MapItem portal = new MapItem("p", m("p", "portal", "gate", 0, 0), 1, 0, 0);
        MapItem party = new MapItem("y", m("y", "party", "member", 0, 0), 1, 0, 0);
        MapItem hl = new MapItem("h", m("h", "mob", "orc", 0, 0, 0, 0, null, true, true, 0, false), 1, 0, 0);
        assertEquals(34, c.iconSize);
        // With iconSize 34 a single draws 34, a group of 3 draws 36, far (offset 40) 28, a boss
        // 44, and a single with both flags 60.
        assertEquals(List.of(34, 36, 28, 44, 60),
                List.of(Clusters.size(one, false, false), Clusters.size(group, false, false), Clusters.size(far, false, false),
                        Clusters.size(boss, false, false), Clusters.size(one, true, true)));
        c.iconSize = 4;
        // With iconSize 4 far still draws 10, so sizes have a floor.
        assertEquals(10, Clusters.size(far, false, false));
        c.iconSize = 34;

        // A portal label needs the second argument; highlighted or dangerous markers always show;
        // a plain node needs the third argument or showLabels.
        assertFalse(Clusters.showLabel(portal, false, false));
        assertTrue(Clusters.showLabel(hl, false, false));
        assertTrue(Clusters.showLabel(portal, true, false) && Clusters.showLabel(party, true, false)
                && Clusters.showLabel(one, true, true));
        assertFalse(Clusters.showLabel(one, true, false));
        c.showLabels = true;
        assertTrue(Clusters.showLabel(one, true, false));
        c.showLabels = false;

        // With the second argument true the label gains the category in brackets, then a zoom hint
        // for groups or a press-R tracking hint for singles.
        assertEquals("T5 ore（稀有度 2） ×3", Clusters.labelText(group, false));
        assertEquals("〔採集節點〕T5 ore（稀有度 2） ×3（拉近地圖可分開）", Clusters.labelText(group, true));
        assertEquals("orc【危險】", Clusters.labelText(hl, false));
        assertEquals("〔採集節點〕T5 ore（按 R 追蹤）", Clusters.labelText(one, true).replace("（稀有度 2）", ""));
        // Danger gives red, this node 0xA884BF, and the boss keeps its own colour 0x123456.
        assertEquals(List.of(0xFF5555, 0xA884BF, 0x123456),
                List.of(Clusters.labelColor(hl), Clusters.labelColor(one), Clusters.labelColor(boss)));
        // A single with the second argument true orders first at 40000, then highlight, party,
        // boss and portal; a plain node gets 102.
        assertEquals(List.of(40000, 20000, 15000, 10000, 5000, 102),
                List.of(Clusters.order(one, true), Clusters.order(hl, false), Clusters.order(party, false),
                        Clusters.order(boss, false), Clusters.order(portal, false), Clusters.order(one, false)));
        // Tracking a adds the prefix, colour 0x7FE0FF, order 30000 and sizes 54 and 44; group is
        // not tracked, though its representative is a.
        FpMapClient.setTracked("a");
        assertEquals("【追蹤】T5 ore（稀有度 2）", Clusters.labelText(one, false));
        assertEquals(List.of(0x7FE0FF, 30000, 54, 44), List.of(Clusters.labelColor(one), Clusters.order(one, false),
                Clusters.size(one, false, false), Clusters.size(one, true, false)));
        assertFalse(Clusters.isTracked(group));
        FpMapClient.setTracked(null);

        long now = System.currentTimeMillis();
        // No expiry gives no countdown and a past one a closing note; 3,725,900 ms is 1 h 2 min
        // 5.9 s, shown 1:02:05, and 125,900 ms shows 2:05, so partial seconds are dropped and
        // hours appear only when nonzero.
        assertEquals("", Clusters.countdown(near));
        assertEquals("（即將關閉）", Clusters.countdown(m("x", "n", "n", 0, 0, 0, 0, null, false, false, now - 5000, false)));
        assertEquals("（剩 1:02:05）", Clusters.countdown(m("x", "n", "n", 0, 0, 0, 0, null, false, false, now + 3_725_900, false)));
        assertEquals("（剩 2:05）", Clusters.countdown(m("x", "n", "n", 0, 0, 0, 0, null, false, false, now + 125_900, false)));
    }

    @Test
    void categoriesPatternsAndColours() {
        // {t} is the tier, {r} the rarity name and {rn} the raw rarity; -3 still names common and
        // 7 mythic, so only the name is clamped.
        assertEquals("x_5_enchanted_2", Categories.applyPattern("x_{t}_{r}_{rn}", 5, 2));
        assertEquals("x_common_-3|x_mythic_7", Categories.applyPattern("x_{r}_{rn}", 0, -3) + "|" + Categories.applyPattern("x_{r}_{rn}", 0, 7));
        // An empty or null pattern gives null, so such markers keep icon null.
        assertNull(Categories.applyPattern("", 1, 1));
        assertNull(Categories.applyPattern(null, 1, 1));
        // Tiers 0 and 1 share a colour, as do 8 and 12: tier colours clamp at both ends.
        assertEquals(List.of(0xB8B8B0, 0xB8B8B0, 0x6E9BC8, 0xB8625A, 0xB8625A),
                List.of(Categories.tierColor(0), Categories.tierColor(1), Categories.tierColor(3), Categories.tierColor(8), Categories.tierColor(12)));
        assertEquals(List.of(0x8A8F99, 0x74A2C9, 0xCFA35C), List.of(Categories.rarityColor(-1), Categories.rarityColor(2), Categories.rarityColor(9)));
        assertEquals(List.of("原版", "稀有度 3"), List.of(Categories.rarityName(0), Categories.rarityName(3)));
        // cellExists(3, 1) is false, one of the pairs the grid leaves out.
        assertTrue(Categories.cellExists(1, 0) && Categories.cellExists(4, 1));
        assertFalse(Categories.cellExists(3, 1));
        // Unknown categories sort last at 14 and show their own key, cut to two characters for the
        // short name.
        assertEquals(List.of(0, 13, 14), List.of(Categories.sortIndex("quest"), Categories.sortIndex("mob"), Categories.sortIndex("zzz")));
        assertEquals(List.of("首領", "zzz", "首領", "zz", "ab"), List.of(Categories.displayName("boss"), Categories.displayName("zzz"),
                Categories.shortName("boss"), Categories.shortName("zzz"), Categories.shortName("ab")));
        // Only the territory kind gets its own card name; others, and a null kind, fall back to
        // the category's name.
        assertEquals(List.of("公會領地", "怪物", "怪物"), List.of(Categories.cardCategory("mob", "territory"),
                Categories.cardCategory("mob", "orc"), Categories.cardCategory("mob", null)));
        assertThrows(NullPointerException.class, () -> Categories.displayName(null));
    }

    @Test
    void configLoadAndMigration() throws Exception {
        Path file = Host.dir.resolve("config/lorvirio_map.json");
        try {
            // A version 1 file, which load migrates to version 7.
            Files.writeString(file, "{\"version\":1,\"iconSize\":28,\"showLabels\":true,\"mmZoom\":2,\"mmCorner\":3,"
                    + "\"attackRange\":false,\"hiddenCategories\":null,\"presets\":[null,{\"iconSize\":20},{\"name\":\"P\",\"hiddenKinds\":null}],"
                    + "\"knownKinds\":{\"animal:hide\":{\"category\":\"animal\"},\"animal:wolf\":{\"category\":\"animal\"},\"node:ore\":{\"category\":\"node\"}},"
                    + "\"hiddenKinds\":[\"animal:wolf\",\"node:ore\"],\"hiddenCells\":[\"animal:hide:5:0\"],\"collapsedCategories\":null}");
            FpMapConfig c = FpMapConfig.load();
            // iconSize 28 and showLabels true reset to 34 and false, mmZoom 2 becomes 6, mmCorner
            // 3 becomes 1, attackRange is forced on and the three newer flags come out false.
            assertEquals(List.of(7, 34, false, 6, 1, true, false, false, false),
                    List.of(c.version, c.iconSize, c.showLabels, c.mmZoom, c.mmCorner, c.attackRange, c.frostTelegraph, c.frostSlamTelegraph, c.rangeCrosshair));
            // animal:wolf leaves known and hidden kinds, the hidden cell goes, null sets become
            // empty, the null and nameless presets are removed, and null collapsedCategories
            // becomes mob and npc.
            assertEquals(Set.of("animal:hide", "node:ore"), c.knownKinds.keySet());
            assertEquals(Set.of("node:ore"), c.hiddenKinds);
            assertTrue(c.hiddenCells.isEmpty() && c.hiddenCategories.isEmpty());
            assertEquals(1, c.presets.size());
            assertTrue(c.presets.get(0).hiddenKinds.isEmpty());
            assertEquals(Set.of("mob", "npc"), c.collapsedCategories);

            // A version 7 file keeps its values except mmZoom 12, clamped to 8; frostTelegraph is
            // true when absent.
            Files.writeString(file, "{\"version\":7,\"iconSize\":28,\"showLabels\":true,\"mmZoom\":12,\"mmCorner\":3,\"attackRange\":false}");
            c = FpMapConfig.load();
            assertEquals(List.of(28, true, 8, 3, true, true), List.of(c.iconSize, c.showLabels, c.mmZoom, c.mmCorner, c.attackRange, c.frostTelegraph));
            // mmZoom 0 in a version 4 file loads as 2.
            Files.writeString(file, "{\"version\":4,\"mmZoom\":0}");
            assertEquals(2, FpMapConfig.load().mmZoom);

            // Bad JSON, an empty file and a top-level array all load as defaults: version 7,
            // iconSize 34, mmZoom 4, enabled on.
            for (String bad : new String[]{"{ broken", "", "[1,2]"}) {
                Files.writeString(file, bad);
                c = FpMapConfig.load();
                assertEquals(List.of(7, 34, 4, true), List.of(c.version, c.iconSize, c.mmZoom, c.enabled), bad);
            }
        } finally {
            // Saving the shared config in finally writes a valid file back for other tests.
            FpMapClient.config().save();
        }
        assertTrue(Files.readString(file).contains("\"version\": 7"));
    }

    @Test
    void configVisibilityStates() {
        FpMapConfig c = new FpMapConfig();
        // remember returns true only on learning a new kind; a repeat returns false, and a later
        // tier 0 sighting leaves tiered set.
        assertTrue(c.remember(m("t", "node", "ore", 5, 0, 0, 0, "i", false, false, 0, false)));
        assertFalse(c.remember(m("t", "node", "ore", 5, 0, 0, 0, "i", false, false, 0, false)));
        assertFalse(c.remember(m("t", "node", "ore", 0, 0, 0, 0, "i", false, false, 0, false)));  // tiered is sticky
        assertTrue(c.remember(m("u", "node", "tree", 0, 0, 0, 0, "i", false, false, 0, false)));
        assertTrue(c.knownKinds.get("node:ore").tiered);
        assertFalse(c.knownKinds.get("node:tree").tiered);

        // mob has no known kinds, so it reads OFF.
        assertEquals(FpMapConfig.State.OFF, c.categoryState("mob"));       // no known kinds
        c.hiddenCells.add("node:ore:3:2");                                    // a cell that cannot exist
        assertEquals(FpMapConfig.State.ON, c.kindState("node:ore"));
        // A real hidden cell makes the kind PARTIAL; the node:ore2 cell counts only for that kind.
        c.hiddenCells.add("node:ore:5:2");
        c.hiddenCells.add("node:ore2:5:2");
        assertEquals(FpMapConfig.State.PARTIAL, c.kindState("node:ore"));
        assertEquals(FpMapConfig.State.PARTIAL, c.categoryState("node"));
        c.clickKind("node:ore");                                              // partial → all on, only its own cells
        assertEquals(Set.of("node:ore2:5:2"), c.hiddenCells);
        // Of the 8 × 5 = 40 keys added only 28 name existing cells, and hiding all of them turns
        // the kind OFF.
        for (int t = 1; t <= 8; t++) for (int r = 0; r <= 4; r++) c.hiddenCells.add(MarkerData.cellKey("node:ore", t, r));
        assertEquals(28, c.hiddenCellCount("node:ore"));
        assertEquals(FpMapConfig.State.OFF, c.kindState("node:ore"));
        c.clickCategory("node");                                              // partial → every kind on
        assertEquals(FpMapConfig.State.ON, c.categoryState("node"));
        // Clicking a fully shown category hides it, and its markers stop being visible.
        c.clickCategory("node");
        assertTrue(c.hiddenCategories.contains("node"));
        assertFalse(c.isVisible(m("v", "node", "tree", 0, 0)));
        c.hiddenKinds.add("node:tree");
        c.clickCategory("node");                                              // unhide, ore still visible → stop there
        assertEquals(Set.of("node:tree"), c.hiddenKinds);

        // A and B capture the same state with node:tree hidden; clearing hiddenKinds leaves
        // neither active.
        c.presets.add(c.capture("A"));
        c.presets.add(c.capture("B"));
        c.hiddenKinds.clear();
        assertEquals(-1, c.activePreset());
        c.presets.get(1).iconSize = 48;
        // apply returns true when anything changed; B's size 48 differs from A's 34.
        assertTrue(c.apply(c.presets.get(1)));
        assertEquals(1, c.activePreset());
        c.hiddenKinds.add("x");
        assertFalse(c.presets.get(1).hiddenKinds.contains("x"));              // sets copied
        assertTrue(c.apply(c.presets.get(0)));                               // size changed back to 34
        // Applying A while it is already in force changes nothing and returns false.
        assertFalse(c.apply(c.presets.get(0)));
        assertEquals(0, c.activePreset());
        c.enabled = false;
        assertFalse(c.isVisible(m("v", "quest", "q", 0, 0)));
    }

    @Test
    void packCacheRules(@TempDir Path tmp) throws Exception {
        Path dl = tmp.resolve("downloads"), rpc = tmp.resolve("rpc.json"), list = tmp.resolve("verified.txt");
        Files.createDirectories(dl.resolve("s"));
        // bad has a SHA-1 style name but holds x; upper uses capital hex, and loose sits directly
        // in downloads rather than a server folder.
        Path bad = dl.resolve("s").resolve("0123456789abcdef0123456789abcdef01234567");
        Files.writeString(bad, "x");
        Path upper = dl.resolve("s").resolve("0123456789ABCDEF0123456789ABCDEF01234567");
        Files.writeString(upper, "x");
        Path loose = dl.resolve("0123456789abcdef0123456789abcdef01234568");
        Files.writeString(loose, "x");
        long mt = Files.getLastModifiedTime(bad).toMillis();
        // The list already names bad with size 1 and its current modified time, so the guard
        // trusts it without hashing.
        Files.writeString(list, "s/" + bad.getFileName() + " 1 " + mt + "\n");
        PackCacheGuard.run(dl, rpc, list);
        assertTrue(Files.exists(bad) && Files.exists(upper) && Files.exists(loose));   // listed as verified; not a sha-1 name; loose
        assertEquals(List.of("s/" + bad.getFileName() + " 1 " + mt), Files.readAllLines(list));

        Files.setLastModifiedTime(bad, FileTime.fromMillis(mt - 60_000));             // changed since: hashed again
        PackCacheGuard.run(dl, rpc, list);
        // x fails the hash check, so bad is deleted and its list line dropped.
        assertFalse(Files.exists(bad));
        assertTrue(Files.readAllLines(list).isEmpty());

        // Entries that are not objects or lack a path are dropped while top-level fields like keep
        // stay; a missing downloads folder does not stop this.
        Files.writeString(rpc, "{\"packs\":[1,{\"nopath\":true},{\"path\":\"" + loose.toString().replace("\\", "/") + "\"}],\"keep\":2}");
        PackCacheGuard.run(tmp.resolve("none"), rpc, list);
        String kept = Files.readString(rpc, StandardCharsets.UTF_8);
        assertTrue(kept.contains("\"keep\":2") && kept.contains(loose.getFileName().toString()) && !kept.contains("nopath"), kept);
        // Bad JSON, a top-level array or a non-array packs field each make the guard delete the
        // rpc file.
        for (String broken : new String[]{"{ nope", "[]", "{\"packs\":3}"}) {
            Files.writeString(rpc, broken);
            PackCacheGuard.run(dl, rpc, list);
            assertFalse(Files.exists(rpc), broken);
        }
    }
}
