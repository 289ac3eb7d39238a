/*
 * Drives the map client end to end through Host, which is booted once per class and then runs
 * scripted steps such as tick, key, click, render, payload and say, returning text the assertions
 * search. Each test covers one feature: the marker feed, the /fpmap commands, the open and preset
 * keys, the filter screen, the settings pages, the hello exchange and the pack cache guard.
 * FpMapClient's store and config, config/lorvirio_map.json and the mc() object are shared by all
 * tests. So reset clears the screen and markers before each test, and tests that change config
 * undo it and save again.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lorvirio.map.own.SettingsScreen;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** One test per marker/settings job, driven through the host runner with no optional mods. */
class MarkersJobsTest {
    /**
     * UUID of a party member; the party marker's id is "party:" plus this, and markerFeed spawns a
     * player with the same UUID to see the marker follow that player.
     */
    static final String MATE = "8667ba71-b85a-4004-af54-457a9734eed7";

    @BeforeAll
    static void boot() { Host.boot(""); }

    @BeforeEach
    void reset() {
        // Passes null to method_1507, the same call filterScreen uses to show a screen, so nothing
        // from an earlier test stays open; one tick then runs on the emptied store.
        mc().method_1507(null);
        FpMapClient.clearAll();
        Host.run("tick");
    }

    static class_310 mc() { return Host.main.mc; }

    static MarkerData find(String id) {
        return FpMapClient.store().all().stream().filter(m -> m.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Reads the file on disk, not the in-memory config, so a passing assertion shows a change was
     * saved and not only applied.
     */
    static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(Host.dir.resolve("config/lorvirio_map.json"))).getAsJsonObject();
    }

    /**
     * Four markers against a server clock of 1000 ms: a and b share kind, tier 5 and rarity 2 and
     * lie about 2.2 blocks apart, so they cluster; c expires at 3,600,000, which is 3,599,000 ms
     * or 59:59 after now.
     */
    static final String SET = "payload markers {\"op\":\"set\",\"now\":1000,\"markers\":["
            + "{\"id\":\"a\",\"cat\":\"node\",\"kind\":\"ore\",\"kindName\":\"Ore\",\"tier\":5,\"rarity\":2,\"x\":10,\"z\":10,"
            + "\"iconPattern\":\"material:item/ore_t{t}_{r}\"},"
            + "{\"id\":\"b\",\"cat\":\"node\",\"kind\":\"ore\",\"kindName\":\"Ore\",\"tier\":5,\"rarity\":2,\"x\":12,\"z\":11},"
            + "{\"id\":\"c\",\"cat\":\"portal\",\"kind\":\"gate\",\"kindName\":\"Gate\",\"label\":\"Hub\",\"x\":-20,\"z\":5,\"expiresAt\":3600000},"
            + "{\"id\":\"party:" + MATE + "\",\"cat\":\"party\",\"kind\":\"member\",\"kindName\":\"Mate\",\"label\":\"Bob\",\"x\":100,\"z\":100}]}";

    /** Job 1: set / remove / clear reach the store and the own full map; party follows; world change and disconnect clear. */
    @Test
    void markerFeed() {
        // The spawned player has MATE's UUID at 30, 70, -10, and two ticks later the party marker
        // sits there instead of at the payload's 100, 100.
        Host.run(SET, "spawn player 30 70 -10 " + MATE, "tick 2");
        assertEquals(4, FpMapClient.store().all().size());
        MarkerData mate = find("party:" + MATE);
        assertEquals(30, mate.x());
        assertEquals(-10, mate.z());
        // The pattern's {t} becomes 5 and {r} the rarity name for 2.
        assertEquals("material:item/ore_t5_enchanted", find("a").icon());

        FpMapClient.config().showLabels = true;
        String out = Host.run("key m", "tick", "render");
        FpMapClient.config().showLabels = false;
        // Only the prefix 59:5 is matched, so anything from 59:59 down to 59:50 passes while the
        // test runs.
        assertTrue(out.contains("Gate Hub（剩 59:5"), out);          // countdown on the server's clock
        assertTrue(out.contains("Mate Bob"), out);
        assertTrue(out.contains("T5 Ore（稀有度 2） ×2"), out);      // a and b clustered

        out = Host.run("payload markers {\"op\":\"remove\",\"ids\":[\"c\"]}", "render");
        assertNull(find("c"));
        assertFalse(out.contains("Gate Hub"), out);
        Host.run("payload markers {\"op\":\"clear\"}");
        assertTrue(FpMapClient.store().all().isEmpty());

        mc().method_1507(null);
        Host.run(SET, "disconnect");
        assertTrue(FpMapClient.store().all().isEmpty());
        Host.run("join", SET, "tick");
        assertEquals(4, FpMapClient.store().all().size());
        // The old world object is kept so it can be restored; the next tick treats the new
        // class_638 in field_1687 as a world change and empties the store.
        class_638 old = mc().field_1687;
        mc().field_1687 = new class_638();        // the client switches to another world
        Host.run("tick");
        assertTrue(FpMapClient.store().all().isEmpty());
        mc().field_1687 = old;
        Host.run("tick");
    }

    /** Job 2: /fpmap opens settings next tick; demo, clear and inspect. */
    @Test
    void fpmapCommands() {
        // The command does not open the screen at once: field_1755 stays null until the following
        // tick.
        String out = Host.run("say /fpmap");
        assertNull(mc().field_1755);
        Host.run("tick");
        assertTrue(mc().field_1755 instanceof SettingsScreen);
        mc().method_1507(null);

        out = Host.run("say /fpmap demo");
        assertTrue(out.contains("已在附近放置測試標記"), out);
        assertEquals(25, FpMapClient.store().all().size());
        out = Host.run("say /fpmap clear");
        assertTrue(out.contains("已清除所有標記"), out);
        assertTrue(FpMapClient.store().all().isEmpty());

        // inspect toggles the equipment panel's test data: the first call shows it and the item
        // name is rendered, the second turns it off.
        out = Host.run("say /fpmap inspect", "render");
        assertTrue(out.contains("裝備面板測試資料：顯示") && out.contains("騎士頭盔"), out);
        out = Host.run("say /fpmap inspect", "render");
        assertTrue(out.contains("裝備面板測試資料：關閉") && !out.contains("騎士頭盔"), out);
    }

    /** Job 3: K opens the settings screen, Y applies the next map preset. */
    @Test
    void openAndPresetKeys() throws Exception {
        Host.run("key k", "tick");
        assertTrue(mc().field_1755 instanceof SettingsScreen);
        mc().method_1507(null);

        FpMapConfig c = FpMapClient.config();
        // Builds one preset named Gather that hides node, then clears the live set so the current
        // state no longer matches it and Y has something to change.
        c.presets.clear();
        c.hiddenCategories.add("node");
        c.presets.add(c.capture("Gather"));
        c.hiddenCategories.clear();
        Host.run("key y", "tick");
        assertEquals("§e地圖模板：§fGather §7(1/1)", mc().field_1705.overlayMessage.getString());
        assertTrue(c.hiddenCategories.contains("node"));
        // Applying a preset also saves the config, so node reaches the file.
        assertTrue(savedConfig().getAsJsonArray("hiddenCategories").toString().contains("node"));
        c.hiddenCategories.clear();
        c.presets.clear();
        c.save();
    }

    /** Job 4: the marker filter screen's toggles, preset row, kind list and grid. */
    @Test
    void filterScreen() throws Exception {
        FpMapConfig c = FpMapClient.config();
        c.knownKinds.clear();                             // only the demo's kinds in the list
        Host.run("say /fpmap demo");
        mc().method_1507(new FpMapScreen(null));
        String out = Host.run("screen");
        assertTrue(out.contains("▼ 採集節點 4"), out);

        Host.run("click 290 26");                         // 名稱 toggle
        assertTrue(c.showLabels);
        Host.run("click 350 26");                         // 大小 34 → 40
        assertEquals(40, c.iconSize);
        assertTrue(savedConfig().get("showLabels").getAsBoolean());

        // The first click adds a preset and the second opens its name box; three backspaces clear
        // the box before Farm is typed and Enter commits it.
        Host.run("click 236 73", "click 300 73", "key backspace", "key backspace", "key backspace",
                "type Farm", "key enter");                 // ＋, then name it in the box
        assertEquals("Farm", c.presets.get(c.presets.size() - 1).name);
        Host.run("click 215 140");                        // 隊友 category ✔ → hidden
        assertTrue(c.hiddenCategories.contains("party"));
        // Hiding party makes the state differ from Farm, so activePreset returns -1.
        assertEquals(-1, c.activePreset());
        Host.run("click 240 73");                         // plain click applies "Farm"
        assertFalse(c.hiddenCategories.contains("party"));
        // Party is hidden again, and Shift-click writes the current state over Farm instead of
        // applying it.
        Host.run("click 215 140", "hold left.shift", "click 240 73", "release left.shift");
        assertTrue(c.presets.get(0).hiddenCategories.contains("party"));   // Shift overwrites
        Host.run("hold left.control", "click 240 73", "release left.control");
        assertTrue(c.presets.isEmpty());                                   // Ctrl deletes
        Host.run("click 215 140");
        assertFalse(c.hiddenCategories.contains("party"));

        Host.run("click 260 299");                        // select 樹木 (node:tree) for the grid
        out = Host.run("render");
        assertTrue(out.contains("採集節點 › 樹木"), out);
        // Grid cells are 16 pixels wide from 351, 125; adding 8 clicks the centre of column 2, row
        // 4, which the assertion shows is node:tree tier 5, rarity 2.
        int x = 351 + 2 * 16 + 8, y = 125 + 4 * 16 + 8;  // grid cell T5, rarity 2
        Host.run("click " + x + " " + y);
        assertTrue(c.hiddenCells.contains("node:tree:5:2"), c.hiddenCells.toString());
        assertTrue(Host.run("render").contains("部分顯示 27/28"));
        Host.run("click 358 262");                        // 全開
        assertTrue(c.hiddenCells.isEmpty());
        // One click turns labels off and four size clicks go from 40 back to 34, so the size
        // cycles through five values.
        Host.run("click 290 26", "click 350 26", "click 350 26", "click 350 26", "click 350 26");
        assertEquals(34, c.iconSize);
        assertFalse(c.showLabels);
    }

    /** Job 13: the settings screen's five pages; a switch flipped is saved to config/lorvirio_map.json. */
    @Test
    void settingsPages() throws Exception {
        Host.run("key k", "tick");
        // Tab buttons sit at x 76, y 64 plus 28 per tab: 64, 92, 120, 148, 176.
        String[] pages = {"小地圖外觀", "選擇要顯示的標記", "每格技能的按鍵", "沒有裝 Player Animation Library", "精簡物品說明"};
        for (int i = 0; i < pages.length; i++) {
            String out = Host.run("click 76 " + (64 + 28 * i), "render");
            assertTrue(out.contains(pages[i]), i + ": " + out);
        }
        boolean before = FpMapClient.config().compactTooltip;
        Host.run("click 578 101");
        assertEquals(!before, savedConfig().get("compactTooltip").getAsBoolean());
        Host.run("click 578 101", "click 76 64", "render");
        // Boolean.TRUE.equals makes a null ownMinimap count as false.
        boolean mini = Boolean.TRUE.equals(FpMapClient.config().ownMinimap);
        Host.run("click 438 101");                        // 顯示小地圖
        assertEquals(!mini, savedConfig().get("ownMinimap").getAsBoolean());
        Host.run("click 438 101", "key escape");
        assertNull(mc().field_1755);
    }

    /** Job 14: the version goes out once the server accepts lorvirio:hello. */
    @Test
    void helloVersion() {
        Host.run("sent");
        // With the disconnected and joined lines stripped nothing is left, so joining alone sends
        // nothing.
        assertEquals("", Host.run("disconnect", "join", "sent").replaceAll("(?m)^(disconnected|joined).*\n", ""));
        // Only after the server serves lorvirio:hello does the output show it sent, with v1 and
        // 1.0.0 on separate lines.
        String out = Host.run("serve lorvirio:hello", "sent");
        assertTrue(out.contains("sent lorvirio:hello v1\n1.0.0\n"), out);
    }

    /** Job 15: the pre-launch guard deletes a corrupt cached pack and prunes stale rpc records. */
    @Test
    void packCacheGuard() throws Exception {
        // Cached packs are named by the SHA-1 of their bytes under a server folder: ok's name
        // matches its content, while bad is named for pack-b but holds other bytes.
        Path dl = Host.dir.resolve("downloads/srv");
        Files.createDirectories(dl);
        byte[] good = "pack-a".getBytes(StandardCharsets.UTF_8);
        Path ok = dl.resolve(sha1(good));
        Files.write(ok, good);
        Path bad = dl.resolve(sha1("pack-b".getBytes(StandardCharsets.UTF_8)));
        Files.writeString(bad, "truncated");
        Path rpc = Host.dir.resolve("config/rpc-data.json");
        Files.writeString(rpc, "{\"v\":1,\"packs\":[{\"path\":\"" + ok.toString().replace("\\", "/")
                + "\"},{\"path\":\"" + bad.toString().replace("\\", "/") + "\"}]}");

        new PackCacheGuard().onPreLaunch();

        assertTrue(Files.exists(ok));
        assertFalse(Files.exists(bad));
        String r = Files.readString(rpc);
        assertTrue(r.contains(ok.getFileName().toString()) && !r.contains(bad.getFileName().toString()) && r.contains("\"v\":1"), r);
        String list = Files.readString(Host.dir.resolve("config/lorvirio-pack-verified.txt"));
        // Each verified line holds the path under downloads, the byte size (6 for pack-a) and the
        // modified time, as packCacheRules shows.
        assertTrue(list.startsWith("srv/" + ok.getFileName() + " 6 "), list);
    }

    /**
     * HexFormat.of() writes lowercase hex, matching the names the guard accepts; an uppercase name
     * is not treated as a hash.
     */
    static String sha1(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
    }
}
