/*
 * Tests the skill key system. SkillKeys.onKey and onMouse match a GLFW key and its modifiers
 * against the active profile's ten slots and send a cast message. The /fpkeys screen binds keys, a
 * profile key cycles profiles, conflicting binds are cleared or warned about, and castcfg carries
 * settings between client and server. fresh resets the shared Data to one default profile before
 * each test, since SkillKeys keeps it statically. Every change is reported on castcfg as "v1", the
 * mode (bank, direct or off), the ten slot keys separated by commas, and the JSON of the data.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 28 (skill keys) and the rules it rests on: matching, profiles, conflicts, castcfg. */
class SkillKeysTest {
    static class_310 mc;

    @BeforeAll
    static void boot() {
        Host.boot("");
        mc = class_310.method_1551();
        // Both channels are served once for the whole class. "sent" clears the boot-time log.
        Host.run("serve lorvirio:cast lorvirio:castcfg", "sent");
    }

    static String pl(String ch, String text) {
        // Same hex wrapping as elsewhere, with the channel named by the caller.
        return "payloadhex " + ch + " " + HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A press then a release, as SkillKeyboardMixin hands them to SkillKeys.onKey. */
    static void press(int key, int mods) {
        // Both halves must be taken. A used press also swallows its release.
        assertTrue(SkillKeys.onKey(key, mods, GLFW_PRESS), "press " + key + " mods " + mods);
        assertTrue(SkillKeys.onKey(key, mods, GLFW_RELEASE));
    }

    /**
     * Replaces every profile with one default and enables the keys. The profile is returned so
     * tests can write its slots directly.
     */
    static SkillKeys.Profile fresh(String name) {
        SkillKeys.Data d = SkillKeys.data();
        SkillKeys.Profile p = SkillKeys.defaultProfile(name);
        d.profiles = new ArrayList<>(List.of(p));
        d.active = 0;
        d.enabled = true;
        return p;
    }

    @Test
    void fpkeysScreenBindsAKeyThatCastsAndIsReported() throws Exception {
        fresh("配置 1");
        // The names message is tab-separated with empty entries, so 冰牆 lands at index 5. The
        // screen shows the first name of each card, indices 0 and 5. Opening the screen also asks
        // the server with "cast ?".
        String out = Host.run(pl("castcfg", "names\n旋風斬\t破甲重擊\t\t\t\t冰牆"), "say /fpkeys", "tick", "render", "sent");
        assertInstanceOf(SkillKeysScreen.class, mc.field_1755, out);
        assertTrue(out.contains("sent lorvirio:cast ?"), out);
        assertTrue(out.contains("  text 旋風斬 ／ 冰牆"), out);
        // The key box of the first row of the second card: slot 6, sent as u1 in bank mode.
        class_437 s = mc.field_1755;
        int w = s.field_22789, h = s.field_22790;
        // Rebuilds the screen's layout to click the key box: the panel is 80% of the width minus
        // 12, capped at 470 wide and 262 high, split into two cards, each with a key box at its
        // right. For an 854×480 window: pw 470, ph 262, px 213, py 109, cw 222, bw 88, which gives
        // x 623 and y 197.
        int pw = Math.min((int) (w * 0.8f) - 12, 470), ph = Math.min(h - 16, 262);
        int px = Math.max(8, (int) (w * 0.8f) - pw), py = (h - ph) / 2;
        int cw = (pw - 26) / 2, bw = Math.min(96, cw * 2 / 5);
        int x = px + 10 + cw + 6 + cw - bw - 6 + bw / 2, y = py + 68 + 14 + 6;
        out = Host.run("click " + x + " " + y, "render");
        assertTrue(out.contains("  text 按下想要的鍵…"), out);
        out = Host.run("key g", "sent", "key escape");
        // The report lists the default 1 to 5 in slots 0 to 4 and G in slot 5, with the other
        // slots empty.
        assertTrue(out.contains("sent lorvirio:castcfg v1\nbank\n1,2,3,4,5,G,,,,\n{"), out);
        assertNull(mc.field_1755);
        // 71 is GLFW's code for G, saved in the profile's config file.
        assertTrue(Files.readString(Host.dir.resolve("config/lorvirio_skillkeys.json")).contains("\"code\": 71"));
        press(GLFW_KEY_G, 0);
        press(GLFW_KEY_1, 0);
        // In bank mode slots 5 to 9 send u1 to u5, and the default key 1 sends k1.
        assertEquals("sent lorvirio:cast u1\nsent lorvirio:cast k1\n", Host.run("sent"));
    }

    @Test
    void matchingPicksTheMostSpecificBindAndSwallowsRepeats() {
        SkillKeys.Profile p = fresh("t");
        p.slots[5] = new SkillKeys.Bind(GLFW_KEY_Q, false, 0);
        p.slots[6] = new SkillKeys.Bind(GLFW_KEY_Q, false, GLFW_MOD_SHIFT);
        p.slots[7] = new SkillKeys.Bind(GLFW_KEY_Q, false, GLFW_MOD_ALT);
        p.slots[8] = new SkillKeys.Bind(GLFW_KEY_Q, false, GLFW_MOD_SHIFT | GLFW_MOD_CONTROL);
        p.slots[9] = new SkillKeys.Bind(GLFW_MOUSE_BUTTON_4, true, 0);
        Host.run("sent");
        // A bind matches when all its modifier bits are held. The bind with the most matching bits
        // wins, ties go to the lower slot, and bits no bind uses, like Super, don't stop a match.
        press(GLFW_KEY_Q, 0);                                              // u1
        press(GLFW_KEY_Q, GLFW_MOD_SHIFT | GLFW_MOD_CONTROL | GLFW_MOD_ALT); // two bits win: u4
        press(GLFW_KEY_Q, GLFW_MOD_SHIFT | GLFW_MOD_ALT);                  // tie: the earlier slot, u2
        press(GLFW_KEY_Q, GLFW_MOD_CONTROL);                               // no Ctrl+Q: plain Q, u1
        press(GLFW_KEY_Q, GLFW_MOD_SHIFT | GLFW_MOD_SUPER);                // other bits ignored: u2
        assertFalse(SkillKeys.onKey(GLFW_KEY_W, 0, GLFW_PRESS));
        // Held: the repeat is eaten while the press was used, the release once.
        assertTrue(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_PRESS));           // u1
        assertTrue(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_REPEAT));
        assertTrue(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_RELEASE));
        // After the release, a further repeat or release is no longer taken.
        assertFalse(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_REPEAT));
        assertFalse(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_RELEASE));
        // Mouse and keyboard codes are apart.
        assertFalse(SkillKeys.onKey(GLFW_MOUSE_BUTTON_4, 0, GLFW_PRESS));
        // Mouse button 4 is bound with mouse=true, so it only fires through onMouse.
        assertTrue(SkillKeys.onMouse(GLFW_MOUSE_BUTTON_4, 0, GLFW_PRESS));  // u5
        assertTrue(SkillKeys.onMouse(GLFW_MOUSE_BUTTON_4, 0, GLFW_RELEASE));
        assertFalse(SkillKeys.onMouse(GLFW_MOUSE_BUTTON_4, 0, GLFW_RELEASE));
        // In direct mode slot i sends s(i+1): slot 5 sends s6, and key 2 in slot 1 sends s2.
        p.bankMode = false;
        press(GLFW_KEY_Q, 0);                                              // s6
        press(GLFW_KEY_2, 0);                                              // s2
        assertEquals(sent("cast", "u1", "u4", "u2", "u1", "u2", "u1", "u5", "s6", "s2"), Host.run("sent"));

        // Not taken while F3 is held, a screen is open or the keys are switched off.
        Host.run("hold f3");
        assertFalse(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_PRESS));
        Host.run("release f3");
        mc.field_1755 = new SkillKeysScreen(null);
        assertFalse(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_PRESS));
        assertFalse(SkillKeys.onMouse(GLFW_MOUSE_BUTTON_4, 0, GLFW_PRESS));
        mc.field_1755 = null;
        SkillKeys.data().enabled = false;
        assertFalse(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_PRESS));
        SkillKeys.data().enabled = true;
        // None of the refused presses sent anything.
        assertEquals("", Host.run("sent"));
        // A disconnect forgets held keys and the server's skill names.
        SkillKeys.names = new String[]{"旋風斬"};
        assertTrue(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_PRESS));
        Host.run("disconnect", "join", "serve lorvirio:cast lorvirio:castcfg", "sent");
        assertFalse(SkillKeys.onKey(GLFW_KEY_Q, 0, GLFW_REPEAT));
        assertEquals("", SkillKeysAccess.skillName(0));
    }

    @Test
    void profileKeyCyclesProfilesAndWraps() {
        fresh("甲");
        class_304 key = null;
        // The profile key is found by its translation key and rebound to F7.
        for (class_304 k : mc.field_1690.field_1839) if (k.method_1431().equals("key.lorvirio_map.skill_profile")) key = k;
        assertNotNull(key);
        key.method_1422(class_3675.method_15981("key.keyboard.f7"));
        class_304.method_1426();
        Host.run("sent");
        Host.run("key f7", "tick");
        // With only one profile, pressing the key shows a hint and keeps profile 0.
        assertEquals("§7只有一套技能按鍵配置，輸入 /fpkeys 或在 K 畫面新增", mc.field_1705.overlayMessage.getString());
        assertEquals(0, SkillKeysAccess.active());

        SkillKeysAccess.addProfile();                        // a copy, made active
        // The new profile is switched to direct mode so that key 3 sends s3 there, against k3 in
        // profile 0.
        SkillKeysAccess.setBankMode(false);
        assertEquals(List.of("甲", "配置 2"), SkillKeysAccess.profileNames());
        String out = Host.run("sent", "key f7", "tick", "sent");
        assertEquals(0, SkillKeysAccess.active());
        // Cycling from profile 2 wraps to profile 0, which is reported: bank mode with keys 1 to
        // 5.
        assertTrue(out.endsWith("sent lorvirio:castcfg v1\nbank\n1,2,3,4,5,,,,,\n" + json() + "\n"), out);
        assertEquals("§e技能按鍵：§f甲 §7(1/2)", mc.field_1705.overlayMessage.getString());
        press(GLFW_KEY_3, 0);
        Host.run("key f7", "key f7", "tick");                 // two presses in one tick: 0 → 1 → 0
        assertEquals(0, SkillKeysAccess.active());
        Host.run("key f7", "tick");
        press(GLFW_KEY_3, 0);
        out = Host.run("sent");
        assertTrue(out.startsWith("sent lorvirio:cast k3\n") && out.endsWith("sent lorvirio:cast s3\n"), out);
        // Two sends for key 3 plus one castcfg report for each effective switch: 0→1 and 1→0 in
        // the same tick, then 0→1.
        assertEquals(5, out.split("sent lorvirio:").length - 1, out); // k3, three castcfg reports, s3
        assertEquals(1, SkillKeysAccess.active());
    }

    @Test
    void conflictsClearTheOtherSlotOrWarn() {
        fresh("c");
        assertEquals("", SkillKeysAccess.warning(0));         // key 1 is hotbar 1, which is not listed
        // null means no other slot held E. The warning names what the key blocks.
        assertNull(SkillKeysAccess.assign(5, GLFW_KEY_E, false, 0));
        assertTrue(SkillKeysAccess.warning(5).startsWith("會擋掉："), SkillKeysAccess.warning(5));
        assertFalse(SkillKeysAccess.warning(5).endsWith("（按住組合鍵時）"));
        assertNull(SkillKeysAccess.assign(6, GLFW_KEY_E, false, GLFW_MOD_SHIFT));
        // A bind with modifiers gets the extra note, since it only blocks while the combination is
        // held.
        assertTrue(SkillKeysAccess.warning(6).endsWith("（按住組合鍵時）"), SkillKeysAccess.warning(6));
        assertTrue(SkillKeysAccess.bound(5));
        // Slot 0 held key 1, so it is cleared and the message says so.
        assertEquals("第 1 鍵原本也用這個鍵，已清掉", SkillKeysAccess.assign(7, GLFW_KEY_1, false, 0));
        assertFalse(SkillKeysAccess.bound(0));
        assertEquals("未設定", SkillKeysAccess.keyName(0));
        SkillKeysAccess.clear(8);                             // clearing never clears other empty slots
        assertTrue(SkillKeysAccess.bound(7));
        // Written directly, bypassing assign, so the duplicate stays and is only warned about.
        SkillKeys.profile().slots[2] = new SkillKeys.Bind(GLFW_KEY_E, false, 0);
        assertEquals("跟上排第 1 鍵同鍵", SkillKeysAccess.warning(2));
        // The same number appears in the direct-mode warning below. -1 means no duplicate.
        assertEquals(6, SkillKeys.duplicateOf(SkillKeys.profile(), 2));
        assertEquals(-1, SkillKeys.duplicateOf(SkillKeys.profile(), 8));
        SkillKeysAccess.setBankMode(false);
        assertEquals("跟第 6 格同鍵", SkillKeysAccess.warning(2));
        // 7 is the three GLFW modifier bits Shift, Ctrl and Alt together.
        assertEquals("Ctrl+Shift+Alt+Z", SkillKeys.displayName(new SkillKeys.Bind(GLFW_KEY_Z, false, 7)));
    }

    @Test
    void castcfgIsAdoptedOnceAndMalformedOnesKeepTheLocalKeys() {
        fresh("本機");
        SkillKeys.Data d = SkillKeys.data();
        Host.run("sent");
        // Six profiles (cut to four), an out-of-range index and a short slot list.
        String server = "{\"enabled\":true,\"active\":7,\"profiles\":[{\"name\":\"P1\",\"bankMode\":false,"
                + "\"slots\":[{\"code\":90,\"mouse\":false,\"mods\":3},{\"code\":0,\"mouse\":true,\"mods\":1},"
                + "{\"code\":4,\"mouse\":true,\"mods\":0}]},{\"name\":\"\"},{},{},{},{}]}";
        // Only an uninitialized Data adopts the server's copy.
        d.initialized = false;
        String out = Host.run(pl("castcfg", "cfg\nv1\ndirect\nx\n" + server), "sent");
        // Adopting replaces the Data object rather than editing it.
        assertNotSame(d, d = SkillKeys.data());
        assertEquals(4, d.profiles.size());
        // Active 7 is past the four kept profiles and ends as 3, the last one.
        assertEquals(3, d.active);
        // A blank name is replaced with a default.
        assertEquals("配置", d.profiles.get(1).name);
        SkillKeys.Profile p1 = d.profiles.get(0);
        // A short slot list is padded to ten, and the padding is unbound.
        assertEquals(10, p1.slots.length);
        assertFalse(p1.slots[3].bound());
        assertTrue(d.initialized);
        // The report shows the adopted profile 3: bank mode, with all ten slots empty.
        assertTrue(out.startsWith("sent lorvirio:castcfg v1\nbank\n,,,,,,,,,\n{"), out);

        d.active = 0;
        SkillKeys.profile().slots[3] = new SkillKeys.Bind(GLFW_KEY_F12, false, 0);
        SkillKeys.profile().slots[4] = new SkillKeys.Bind(GLFW_KEY_LEFT_SHIFT, false, 7);
        SkillKeys.profile().slots[5] = new SkillKeys.Bind(GLFW_KEY_KP_3, false, 0);
        SkillKeys.profile().slots[6] = new SkillKeys.Bind(GLFW_KEY_COMMA, false, 0);
        // Once saved, the server's copy is no longer adopted; the local one is echoed.
        out = Host.run(pl("castcfg", "cfg\nv1\nbank\nx\n{\"profiles\":[]}"), "sent");
        assertEquals(4, d.profiles.size());
        // The reply is direct mode for P1, with each slot's key in short form. Slots past the
        // seventh are empty.
        assertTrue(out.startsWith("sent lorvirio:castcfg v1\ndirect\nCS+Z,S+LM,M5,F12,CSA+K34,N3,CM,,,\n{"), out);

        d.initialized = false;
        // A broken JSON body and each truncated message keep the local profiles, and the local
        // settings are echoed back.
        for (String bad : new String[]{"cfg\nv1\nbank\nx\n{oops", "cfg\nv1\nbank", "cfg\n", "cfg"}) {
            out = Host.run(pl("castcfg", bad), "sent");
            assertEquals("P1", d.profiles.get(0).name, bad);
            assertTrue(out.startsWith("sent lorvirio:castcfg v1\ndirect\n"), bad + ": " + out);
        }
        d.enabled = false;
        // With the keys switched off, the report mode is "off".
        assertTrue(Host.run(pl("castcfg", "cfg"), "sent").startsWith("sent lorvirio:castcfg v1\noff\n"));
        d.enabled = true;

        // The eleventh name is dropped: names are kept to ten.
        Host.run(pl("castcfg", "names\nA\t\tC\t\t\t\t\t\t\t\tK"));
        assertEquals(List.of("A", "", "C", "", "", "", "", "", "", ""), List.of(SkillKeys.names));
        // A names message with no list clears every name.
        Host.run(pl("castcfg", "names"));
        assertEquals("", SkillKeysAccess.skillName(0));
        // An unknown message type gets no reply.
        assertEquals("", Host.run(pl("castcfg", "other\nx"), "sent"));
    }

    /**
     * Serializes the same Data the castcfg report carries.
     */
    static String json() { return new com.google.gson.Gson().toJson(SkillKeys.data()); }

    static String sent(String ch, String... bodies) {
        StringBuilder b = new StringBuilder();
        for (String s : bodies) b.append("sent lorvirio:").append(ch).append(' ').append(s).append('\n');
        return b.toString();
    }
}
