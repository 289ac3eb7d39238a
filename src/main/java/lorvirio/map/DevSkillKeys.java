/*
 * Runs a scripted check of the skill-key feature, one step per devTick call, keyed on exact values
 * of a shared tick counter. Early steps fill sample skill names, edit profile 0, add a direct-cast
 * profile at index 1, open SkillKeysScreen and take screenshots. Later steps inject simulated key
 * and mouse events and compare what SkillKeys.devSent recorded, plus the selected hotbar slot,
 * with expected strings. Each check depends on the binds set in earlier steps, and report clears
 * devSent so each check sees only its own events.
 */
package lorvirio.map;

import java.lang.reflect.Method;

import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_318;

import org.lwjgl.glfw.GLFW;

final class DevSkillKeys {

    /**
     * Only increases, and every step tests for one exact value, so each step runs at most once, on
     * the call where the count equals its tick.
     */
    private static int ticks;
    private static SkillKeys.Data saved;

    private DevSkillKeys() {
    }

    /** Runs one step of the scripted skill-key check per client tick. */
    static void devTick(class_310 client) {
        ticks++;
        client.field_1690.field_1837 = false;
        if (ticks == 60) {
            // Sample skill names, including empty and very long ones
            SkillKeys.names = new String[]{"旋風斬", "破甲重擊", "", "戰吼",
                    "召喚／收回坐騎", "霜王龍槍・穿雲擲樁（名字很長的技能測試）", "冰牆", "", "檢視玩家裝備", "回程"};
            // Edits profile 0 in place. Slot 5 gets 1 with the Alt bit (0x4) and slot 6 gets R;
            // the presses at tick 150 check these binds.
            SkillKeys.Profile first = SkillKeys.data().profiles.get(0);
            first.slots[5] = new SkillKeys.Bind(GLFW.GLFW_KEY_1, false, 0x4);
            first.slots[6] = new SkillKeys.Bind(GLFW.GLFW_KEY_R, false, 0);
            client.method_1507(new SkillKeysScreen(null));
        }
        if (ticks == 80) {
            shot(client, "devskill_1_bank");
        }
        if (ticks == 85) {
            // Profile #1 = direct-cast layout with modifier combos and mouse buttons
            SkillKeys.Data d = SkillKeys.data();
            SkillKeys.Profile p = SkillKeys.defaultProfile("十格直放");
            p.bankMode = false;
            p.slots[0] = new SkillKeys.Bind(GLFW.GLFW_KEY_Q, false, 0);
            p.slots[1] = new SkillKeys.Bind(GLFW.GLFW_KEY_Q, false, 0x4);        // alt+q
            p.slots[5] = new SkillKeys.Bind(GLFW.GLFW_MOUSE_BUTTON_4, true, 0); // mouse button 4
            p.slots[6] = new SkillKeys.Bind(GLFW.GLFW_MOUSE_BUTTON_2, true, 0x4); // alt+right click
            p.slots[7] = new SkillKeys.Bind(GLFW.GLFW_KEY_Z, false, GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SHIFT);  // ctrl+shift+z
            p.slots[2] = new SkillKeys.Bind();        // clear one slot to test "not set"
            // Adds p as profile 1 only while the list is shorter than two, otherwise overwrites
            // index 1, so active = 1 selects this layout either way.
            if (d.profiles.size() < 2) d.profiles.add(p); else d.profiles.set(1, p);
            d.active = 1;
            client.method_1507(new SkillKeysScreen(null));
        }
        if (ticks == 100) {
            shot(client, "devskill_2_direct");
        }
        // The pattern match skips the capture when client.field_1755 does not hold a
        // SkillKeysScreen, and the tick-115 shot then shows no capture.
        if (ticks == 105 && client.field_1755 instanceof SkillKeysScreen s) {
            // Open key capture for slot 3
            s.devCapture(3);
        }
        if (ticks == 115) {
            shot(client, "devskill_3_capture");
        }
        if (ticks == 116) {
            // Log the current GUI scale, then switch to scale 2 and re-lay out before the next shot
            int scale = client.field_1690.method_42474().method_41753();
            FpMapClient.LOG.info("[devskill] 介面大小 {}", scale);
            // Nothing in the script restores the old scale, so the FpMapScreen shot at tick 140 is
            // also taken at scale 2.
            client.field_1690.method_42474().method_41748(2);
            client.method_15993();
        }
        if (ticks == 119) {
            shot(client, "devskill_3b_capture_scale2");
        }
        if (ticks == 120) {
            client.method_1507(new FpMapScreen(null));
        }
        if (ticks == 140) {
            shot(client, "devskill_4_kscreen");
        }
        if (ticks == 150) {
            // Close the screen, select hotbar slot 6 and switch back to the default profile.
            client.method_1507(null);
            // Slot 6 is the baseline: the report at 155 expects it unchanged after the presses
            // below.
            client.field_1724.method_31548().method_61496(6);
            SkillKeys.data().active = 0;
            // Cleared so the first report counts only the three presses that follow.
            SkillKeys.devSent.clear();
            key(client, GLFW.GLFW_KEY_1, 0);
            key(client, GLFW.GLFW_KEY_1, 0x4);
            key(client, GLFW.GLFW_KEY_R, 0);
        }
        if (ticks == 155) {
            report(client, "預設配置按 1／Alt+1（上排）／R（上排）", "[k1, u1, u2]", 6);
            // Switch to the custom layout: modifier combos + mouse buttons
            SkillKeys.data().active = 1;
            key(client, GLFW.GLFW_KEY_Q, 0);
            key(client, GLFW.GLFW_KEY_Q, 0x4);
            // Ctrl+Q has no bind of its own in profile 1; the expected list at tick 160 records s1
            // for it, the same as plain Q.
            key(client, GLFW.GLFW_KEY_Q, GLFW.GLFW_MOD_CONTROL);
            mouse(client, GLFW.GLFW_MOUSE_BUTTON_4, 0);
            mouse(client, GLFW.GLFW_MOUSE_BUTTON_2, 0x4);
            key(client, GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_CONTROL);
        }
        if (ticks == 160) {
            report(client, "十格直放 Q／Alt+Q／Ctrl+Q／M4／Alt+右鍵／Ctrl+Shift+Z", "[s1, s2, s1, s6, s7, s8]", 6);

            // Key 2 is unbound in this profile: nothing is sent, the hotbar moves to slot 1.
            key(client, GLFW.GLFW_KEY_2, 0);
        }
        if (ticks == 165) {
            report(client, "十格直放按沒綁的 2", "[]", 1);
        }
        if (ticks == 175) {
            client.method_1592();
        }
    }

    /**
     * Passes only when both the devSent text and the selected slot match. It logs either way, then
     * clears devSent so the next check starts empty.
     */
    private static void report(class_310 client, String what, String expect, int expectSlot) {
        String got = SkillKeys.devSent.toString();
        int slot = client.field_1724.method_31548().method_67532();
        boolean ok = got.equals(expect) && slot == expectSlot;
        FpMapClient.LOG.info("[devskill] {}：送出 {}（應為 {}），快捷欄 {}（應為 {}）→ {}",
                what, got, expect, slot, expectSlot, ok ? "OK" : "失敗");
        SkillKeys.devSent.clear();
    }

    // Simulates a key press and release by calling the keyboard handler's keyPress via reflection.
    private static void key(class_310 client, int key, int mods) {
        // The private method is looked up by name and signature on each call. Any failure is
        // logged and the press is dropped, so the next report shows a mismatch instead of
        // throwing.
        try {
            Method m = client.field_1774.getClass().getDeclaredMethod(
                    "method_1466", long.class, int.class, class_11908.class);
            m.setAccessible(true);
            long w = client.method_22683().method_4490();
            // Action 1 then 0 with the same key and modifiers is a GLFW press followed by a
            // release.
            m.invoke(client.field_1774, w, 1, new class_11908(key, 0, mods));
            m.invoke(client.field_1774, w, 0, new class_11908(key, 0, mods));
        } catch (Exception e) {
            FpMapClient.LOG.warn("[devskill] 模擬按鍵失敗", e);
        }
    }

    /**
     * Sends a mouse press and release the same way. Here the action (1, then 0) is the last
     * argument, after the button and modifier object.
     */
    private static void mouse(class_310 client, int button, int mods) {
        try {
            Method m = client.field_1729.getClass().getDeclaredMethod(
                    "method_1601", long.class, class_11910.class, int.class);
            m.setAccessible(true);
            long w = client.method_22683().method_4490();
            m.invoke(client.field_1729, w, new class_11910(button, mods), 1);
            m.invoke(client.field_1729, w, new class_11910(button, mods), 0);
        } catch (Exception e) {
            FpMapClient.LOG.warn("[devskill] 模擬滑鼠失敗", e);
        }
    }

    /**
     * Saves name.png through class_318.method_22690. The callback ignores its argument and only
     * logs the name.
     */
    private static void shot(class_310 client, String name) {
        class_318.method_22690(client.field_1697, name + ".png", client.method_1522(), 1,
                c -> FpMapClient.LOG.info("[devskill] 截圖 {}", name));
    }
}
