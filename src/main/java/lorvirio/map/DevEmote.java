/*
 * Runs one of two fixed tick scripts, chosen at class load. By default it steers EmoteWheelScreen
 * through angles and pages via its static dev fields. It screenshots the wheel, the editor and
 * FpMapScreen, then plays two emotes in third person. When MOVE_TEST is set, it instead plays each
 * MOVE_LIST emote while pressing and releasing a key and logging position. Both scripts read the
 * single static ticks counter, so each step fires on one exact tick.
 */
package lorvirio.map;

/** 開發用：進世界自動開表情輪盤、編輯器與 K 面板截圖，再拍自己做表情。 */
final class DevEmote {

    private DevEmote() {}

    private static int ticks;

    static void devTick(net.minecraft.class_310 client) {
        ticks++;
        client.field_1690.field_1837 = false;
        // ticks is incremented first, so moveTick measures its schedule on the same counter.
        if (MOVE_TEST) { moveTick(client); return; }
        if (ticks == 60) {
            EmoteWheelScreen.devHold = true;
            EmoteWheelScreen.devAngle = 0.0;
            client.method_1507(new EmoteWheelScreen());
        }
        if (ticks == 80) shot(client, "devemote_1_wheel_slot1"); // 指向首格
        if (ticks == 85) EmoteWheelScreen.devAngle = 135.0;
        if (ticks == 95) shot(client, "devemote_2_wheel_slot4");
        if (ticks == 100) EmoteWheelScreen.devAngle = null;
        if (ticks == 105) { EmoteWheelScreen.page = 1; EmoteWheelScreen.devAngle = 270.0; }
        if (ticks == 115) shot(client, "devemote_3_wheel_page2"); // 第二頁
        // Resets the static page and angle before leaving the wheel, since these fields outlive
        // the screen object.
        if (ticks == 120) { EmoteWheelScreen.page = 0; EmoteWheelScreen.devAngle = null; client.method_1507(new EmoteEditorScreen(null, 0)); }
        if (ticks == 140) shot(client, "devemote_4_editor");
        if (ticks == 150) client.method_1507(new FpMapScreen(null));
        if (ticks == 170) shot(client, "devemote_5_kscreen");
        if (ticks == 180) {
            client.method_1507(null);
            client.field_1690.method_31043(net.minecraft.class_5498.field_26666); // 第三人稱正面
            client.field_1690.field_1842 = false; // 顯示 HUD
            Emotes.request("cheer");
        }
        if (ticks == 190) shot(client, "devemote_6_self_cheer");
        if (ticks == 220) Emotes.request("sit");
        if (ticks == 240) shot(client, "devemote_7_self_sit");
        if (ticks == 260) client.method_1592();
    }

    /**
     * Only the exact value 1 turns the move script on.
     */
    private static final boolean MOVE_TEST = "1".equals(System.getenv("FPMAP_DEVEMOTE_MOVE"));
    private static final String[] MOVE_LIST = {"sit", "think", "lie", "dance"};

    /** 移動測試：每式起式後 20 tick 靜態、25 tick 按前進鍵、35 tick 放開（拍位置變化＋log 活動態），末式在 25 tick 改為跳一下。 */
    private static void moveTick(net.minecraft.class_310 client) {
        if (ticks == 40) { client.field_1690.method_31043(net.minecraft.class_5498.field_26666); client.field_1690.field_1842 = false; }
        if (ticks < 60) return;
        // Each emote gets a 60-tick slot: ticks 145 gives i 1 (think) and t 25. After the four
        // entries the script waits until t 5 of the next slot, ticks 305, then calls method_1592.
        int i = (ticks - 60) / 60, t = (ticks - 60) % 60;
        if (i >= MOVE_LIST.length) { if (t == 5) client.method_1592(); return; }
        String id = MOVE_LIST[i];
        if (t == 0) Emotes.request(id);
        if (t == 20) shot(client, "devemote_move_" + id + "_a_still");
        if (t == 25) client.field_1690.field_1894.method_23481(true);
        // Logs on t 21, 24 and so on up to 45, nine samples spanning the press and the release.
        if (t >= 20 && t <= 45 && t % 3 == 0)
            FpMapClient.LOG.info("[devemote] {} t={} active={} pos={},{}", id, t,
                    Emotes.debugState(client.field_1724),
                    String.format("%.2f", client.field_1724.method_23317()),
                    String.format("%.2f", client.field_1724.method_23321()));
        if (t == 35) client.field_1690.field_1894.method_23481(false);
        // On the last emote this release comes one tick before the t 25 press.
        if (i == MOVE_LIST.length - 1 && t == 24) client.field_1690.field_1894.method_23481(false);
        // The t == 25 line above has already pressed forward on this tick. Releasing here means the last emote
        // never walks, it only jumps.
        if (i == MOVE_LIST.length - 1 && t == 25) {
            client.field_1690.field_1894.method_23481(false);
            // 末式不走，改跳一下
            client.field_1724.method_6043();
        }
        if (t == 45) shot(client, "devemote_move_" + id + "_b_moved");
    }

    private static void shot(net.minecraft.class_310 client, String name) {
        net.minecraft.class_318.method_22690(client.field_1697, name + ".png", client.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devemote] {}：{}", name, msg.getString()));
    }
}
