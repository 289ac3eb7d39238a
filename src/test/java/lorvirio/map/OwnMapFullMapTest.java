/*
 * Drives the full map screen end to end through the Host runner, using scripted input, render
 * output and the recorded outgoing payloads. The map is centred on the player at 1 px per block,
 * so world (x, z) sits at GUI (320 + x, 180 + z). One boot serves both tests, and each test starts
 * from a freshly opened map with the same markers loaded. Screen state and outbound requests are
 * then checked step by step in a fixed order. Each step depends on the card, tab or form the
 * previous step left open.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lorvirio.map.own.FullMapScreen;

/**
 * Job 8: the own full map (M). The player stands at block (0, 0) (x/z 0.5), the GUI is 640×360,
 * the map opens centred on the player at 1 px per block, so world (x, z) is at GUI (320 + x, 180 + z).
 */
class OwnMapFullMapTest {
    /** A node 60 blocks east of the player and the player's own waypoint #7. */
    private static final String MARKERS = "payload markers {\"op\":\"set\",\"replace\":true,\"markers\":["
            + "{\"id\":\"n1\",\"cat\":\"node\",\"kind\":\"ore\",\"kindName\":\"礦石\",\"tier\":4,\"label\":\"礦脈\",\"x\":60,\"y\":70,\"z\":0},"
            + "{\"id\":\"wp:7\",\"cat\":\"waypoint\",\"kind\":\"waypoint\",\"label\":\"營火\",\"x\":-40,\"y\":70,\"z\":80,"
            + "\"wp\":{\"id\":7,\"icon\":2,\"color\":3,\"own\":true}}]}";

    @BeforeAll
    static void boot() {
        Host.boot("");
        // Animation must stay off, or a render taken right after a click, drag or scroll could
        // show an in-between view and the coordinate checks would miss.
        FpMapClient.config().mapAnimation = false;   // no easing: every render shows the target view
        Host.run("serve lorvirio:mapaction lorvirio:waypoint", "tick 1");
    }

    @BeforeEach
    void openMap() {
        // Called before the markers payload and the M key for each test, so the assertion below
        // sees a screen that this opening created and not one left over from the previous test.
        Host.main.mc.method_1507(null);
        // The "sent" step empties the send log before M is pressed, so the first "sent" in a test
        // returns only what the opening itself requested.
        Host.run(MARKERS, "sent", "key m", "tick 1");
        assertInstanceOf(FullMapScreen.class, Host.main.mc.field_1755);
    }

    @Test
    void zonesSelectDetailCardTrackPanAndZoom() {
        // Opening asks the server for the zone list once; its reply draws the zone overlay and,
        // under the cursor, the zone card.
        assertEquals("sent lorvirio:mapaction {\"v\":1,\"op\":\"zones\"}\n", Host.run("sent"));
        // The sub-zone spans x −100..−20 and z −60..60, so GUI (260, 180), which is world (−60,
        // 0), falls inside it and its card is what the next click shows.
        Host.run("payload mapaction {\"op\":\"zones\",\"world\":\"w\",\"regions\":[{\"name\":\"Meridia\",\"tmin\":1,\"tmax\":6,"
                + "\"x1\":-300,\"z1\":-300,\"x2\":300,\"z2\":300,\"subs\":[{\"name\":\"舊礦坑\",\"tmin\":4,\"tmax\":5,"
                + "\"x1\":-100,\"z1\":-60,\"x2\":-20,\"z2\":60,\"ench\":[1200,250,50],"
                + "\"gather\":[{\"f\":\"ore\",\"n\":\"礦石\",\"pct\":40,\"t\":[[4,60],[5,40]]}],\"spec\":\"ore\"}]}]}");
        String out = Host.run("click 260 180", "render");
        assertTrue(out.contains("text 區域資訊") && out.contains("text 屬於 Meridia") && out.contains("text 15.0%")
                && out.contains("text 礦石") && out.contains("text ★"), out);

        // Hover, then click the node: the info card asks `mapaction` for its detail.
        out = Host.run("click 380 180", "render", "click 380 180", "render");
        assertTrue(out.contains("text 標記資訊") && out.contains("text 讀取詳細資料中…") && !out.contains("text 區域資訊"), out);
        assertEquals("sent lorvirio:mapaction {\"v\":1,\"op\":\"detail\",\"id\":\"n1\"}\n", Host.run("sent"));
        out = Host.run("payload mapaction {\"op\":\"detail\",\"id\":\"n1\",\"ok\":true,\"now\":1000,\"rows\":["
                + "{\"k\":\"品質\",\"v\":\"T4.0 普通\"},{\"k\":\"下一份\",\"at\":84000,\"done\":\"即將長出\"},"
                + "{\"k\":\"採集權\",\"v\":\"已解鎖\",\"c\":\"good\"}]}", "render");
        // The countdown row is matched with a range, 1:20 to 1:23, rather than one exact value.
        assertTrue(out.contains("text T4.0 普通") && out.contains("text 已解鎖") && out.matches("(?s).*text 1:2[0-3]\n.*"), out);
        assertFalse(out.contains("未解鎖"), out);

        // R tracks the hovered node; the card offers to stop.
        out = Host.run("key r", "render");
        // Tracking goes to the node selected by the previous click, so this step has to run after
        // the detail card.
        assertEquals("n1", FpMapClient.tracked());
        assertTrue(out.contains("text 取消追蹤"), out);

        // Drag pans (the cursor readout shows the world under the mouse), the wheel zooms.
        out = Host.run("drag 400 250 300 250", "render");
        assertTrue(out.contains("text 游標 80, 70") && out.contains("text ×1.0"), out);
        // Zooming with the wheel keeps the world point under the cursor fixed, so the readout
        // still shows 80, 70 while the scale steps up to ×1.3.
        out = Host.run("scroll 300 250 1", "render");
        assertTrue(out.contains("text 游標 80, 70") && out.contains("text ×1.3"), out);
        assertEquals("", Host.run("sent"));   // no second zone request within one opening
    }

    @Test
    void waypointListRightClickCreateEditAndDelete() {
        // Right-click on the map → "create here" → the form → Enter sends the create.
        String out = Host.run("click 400 300 1", "render");
        assertTrue(out.contains("text ＋ 在這裡建立路標"), out);
        out = Host.run("click 410 305", "render");
        assertTrue(out.contains("text 建立路標") && out.contains("text 立刻追蹤"), out);
        // Empties the log so the next "sent" holds only the create request.
        Host.run("sent");
        // The request carries y as null, plus a default name, icon 0, colour 0 and track true.
        assertEquals("sent lorvirio:waypoint {\"v\":1,\"op\":\"create\",\"x\":80.0,\"y\":null,\"z\":120.0,"
                + "\"name\":\"礦點\",\"icon\":0,\"color\":0,\"track\":true}\n", Host.run("key enter", "sent"));

        // Waypoint tab → the list → a row selects the waypoint and shows its card.
        out = Host.run("render", "click 65 41", "render");
        assertTrue(out.contains("text 路標") && out.contains("text 營火") && out.contains("text 在地圖上按右鍵建立"), out);
        out = Host.run("click 60 82", "render");
        assertTrue(out.contains("text 營地・天青") && out.contains("text 編輯") && out.contains("text 刪除"), out);

        // Edit: the name box starts with the old name; Enter sends the update.
        out = Host.run("click 520 125", "render");
        assertTrue(out.contains("text 編輯路標") && out.contains("text 營火"), out);
        assertEquals("sent lorvirio:waypoint {\"v\":1,\"op\":\"update\",\"id\":7,\"name\":\"營火2\",\"icon\":2,\"color\":3}\n",
                Host.run("type 2", "key enter", "sent"));

        // Delete asks for a confirmation first.
        out = Host.run("render", "click 590 125", "render");
        assertTrue(out.contains("text 確定刪除"), out);
        // The first delete click only opens the confirmation, so nothing has been sent yet.
        assertEquals("", Host.run("sent"));
        // The confirm control sits at the same spot as the edit button. Clicking it here sends the
        // delete for id 7.
        assertEquals("sent lorvirio:waypoint {\"v\":1,\"op\":\"delete\",\"id\":7}\n", Host.run("click 520 125", "sent"));
    }
}
