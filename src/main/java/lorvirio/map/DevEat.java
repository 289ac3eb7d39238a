/*
 * Drives a scripted screenshot run from a per-tick counter. Each devTick call counts one tick,
 * waits START ticks, then gives each CASES row its own SLOT_TICKS window. In that window eatCase
 * puts the test item in the hotbar, starts eating through use(), and captures screenshots in first
 * person and two third-person views. After the last row, showCase runs a showcase start/stop
 * sequence and captures it. All timing comes from the static ticks field, so each action fires on
 * one exact tick, and ONLY idles non-matching windows without moving the schedule.
 */
package lorvirio.map;

/** 開發用：進世界後把測試用食物放進快捷欄、長按吃完，截圖三種吃法的各動畫點，最後拍鑑賞台 */
final class DevEat {

    private DevEat() {}

    /**
     * Read once at class load from a JVM system property; false unless that property is the string
     * true.
     */
    static final boolean DEV = Boolean.getBoolean("fpmap.deveat");

    private static int ticks;
    private static final String ONLY = System.getenv("FPMAP_DEVEAT_ONLY"); // 只跑單一 key（吃法或 show）

    // [style, model, 秒數]
    private static final String[][] CASES = {
            {"hand", "espd_tier:f_paper_62405_t3", "1.6"},
            {"bowl", "espd_tier:f_paper_62400_t3", "2.4"},
            {"plate", "espd_tier:f_paper_62402_t3", "2.0"},
    };

    /**
     * The longest row, bowl at 48 ticks, schedules its last action at slotTick 135 (71 + 6 + 36 +
     * 22), so a longer consume time needs a bigger slot.
     */
    private static final int SLOT_TICKS = 140;
    private static final int START = 60;

    static void devTick(net.minecraft.class_310 mc) {
        ticks++;
        mc.field_1690.field_1837 = false; // 失焦時不暫停
        if (ticks == 20) {
            cmd(mc, "time set 6000");
            cmd(mc, "weather clear");
            cmd(mc, "gamemode survival @p");
            mc.field_1690.field_1842 = false; // 顯示 HUD
        }
        // Example: at ticks 250, t is 190, giving idx 1 (bowl) at slotTick 50; once t reaches 420
        // the showcase takes over with st starting at 0.
        int t = ticks - START;
        if (t < 0) return;
        int idx = t / SLOT_TICKS;
        int slotTick = t % SLOT_TICKS;
        int caseCount = CASES.length;
        if (idx < caseCount) {
            String[] kase = CASES[idx];
            // A filtered-out row idles for its whole window, so later windows still start on the
            // same ticks.
            if (ONLY != null && !ONLY.equals(kase[0])) return;
            eatCase(mc, kase, slotTick);
            return;
        }
        // 鑑賞台：自己上台看自己的收藏品
        int st = t - caseCount * SLOT_TICKS;
        if (ONLY != null && !ONLY.equals("show")) {
            // With a non-show filter the showcase never starts, and method_1592 runs two ticks
            // into that window instead of at st 120.
            if (st == 2) mc.method_1592();
            return;
        }
        showCase(mc, st);
    }

    private static void eatCase(net.minecraft.class_310 mc, String[] kase, int slotTick) {
        String name = kase[0];
        // Seconds to ticks: 1.6 gives 32, 2.4 gives 48, 2.0 gives 40.
        int total = Math.round(Float.parseFloat(kase[2]) * 20f);
        if (slotTick == 0) {
            // Releases the key that use() holds down, in case the previous window left it pressed.
            mc.field_1690.field_1904.method_23481(false);
            mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
            // 放進快捷欄第 8 格並選取
            cmd(mc, "item replace entity @p hotbar.7 with paper[consumable={consume_seconds:"
                    + kase[2] + ",animation:'eat',has_consume_particles:true},item_model='" + kase[1]
                    + "',custom_data={PublicBukkitValues:{'esplayerdata:eat_style':'" + name + "'}}] 64");
            mc.field_1724.method_31548().method_61496(7);
        }
        if (slotTick == 10) shot(mc, "deveat_" + name + "_0_idle");
        if (slotTick == 12) use(mc);
        // elapsed 0 is the tick after use() fires at slotTick 12.
        int elapsed = slotTick - 13;
        // For hand (total 32) the shots land at elapsed 0, 6, 9, 17, 24 and 30; entries pair by
        // index with tag, so both arrays must keep the same length.
        int[] at = {0, Math.round(total * 0.20f), Math.round(total * 0.25f) + 1,
                Math.round(total * 0.50f) + 1, Math.round(total * 0.74f), total - 2};
        String[] tag = {"1_start", "2_lift", "3_bite1", "4_bite2", "5_mouth3", "6_last"};
        for (int i = 0; i < at.length; i++) {
            if (elapsed == at[i]) {
                FpMapClient.LOG.info("[deveat] {} {} using={} ticks={} p={}", name, tag[i],
                        mc.field_1724.method_6115(), mc.field_1724.method_6048(),
                        Eating.eating(mc.field_1724) == null ? -1f : Eating.progress(mc.field_1724, 0f));
                shot(mc, "deveat_" + name + "_" + tag[i]);
            }
        }
        if (slotTick == 13 + total + 6) mc.field_1690.field_1904.method_23481(false); // 吃完放手
        // 再用第三人稱正面、背面各吃一次並截圖
        int f5start = 13 + total + 10;
        if (slotTick == f5start) { // 第三人稱正面
            mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
            use(mc);
        }
        if (slotTick == f5start + 1 + Math.round(total * 0.74f)) // 吃到 74% 時拍
            shot(mc, "deveat_" + name + "_7_f5front");
        if (slotTick == f5start + 2 + Math.round(total * 0.74f))
            mc.field_1690.field_1904.method_23481(false); // 放手
        if (slotTick == f5start + 5 + Math.round(total * 0.74f)) {
            mc.field_1690.method_31043(net.minecraft.class_5498.field_26665); // 第三人稱背面
            use(mc);
        }
        // 吃到 45% 時拍
        if (slotTick == f5start + 6 + Math.round(total * 0.74f) + Math.round(total * 0.45f)) {
            shot(mc, "deveat_" + name + "_8_f5back");
            mc.field_1690.field_1904.method_23481(false); // 停手
        }
    }

    private static void showCase(net.minecraft.class_310 mc, int st) {
        // The same UUID goes into both showcase messages so start and stop address one player.
        String uuid = mc.field_1724.method_5667().toString();
        if (st == 0) {
            mc.field_1690.method_31043(net.minecraft.class_5498.field_26664); // 第一人稱
            mc.field_1724.method_31548().method_61496(0); // 選第一格
            Showcase.handle("{\"op\":\"start\",\"player\":\"" + uuid
                    + "\",\"item\":\"minecraft:paper\",\"cmd\":62904,\"size\":10.25,\"center\":5.13,\"self\":true}");
        }
        if (st == 3) shot(mc, "deveat_show_1_lift");     // 舉起
        if (st == 14) shot(mc, "deveat_show_2_front");   // 正面展示
        if (st == 40) shot(mc, "deveat_show_3_side");    // 轉側面
        if (st == 68) shot(mc, "deveat_show_4_back");    // 反面
        if (st == 80) mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
        if (st == 90) shot(mc, "deveat_show_5_f5front"); // 第三人稱正面
        if (st == 95) mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
        if (st == 100) Showcase.handle("{\"op\":\"stop\",\"player\":\"" + uuid + "\"}");
        if (st == 103) shot(mc, "deveat_show_6_putdown"); // 收起後
        if (st == 120) mc.method_1592();
    }

    private static void cmd(net.minecraft.class_310 mc, String command) {
        // Returns without running anything when method_1576() yields null; otherwise the command
        // runs inside the lambda given to server.execute, with method_3739() as its source.
        net.minecraft.class_1132 server = mc.method_1576();
        if (server == null) return;
        server.execute(() -> server.method_3734().method_44252(
                server.method_3739(), command));
    }

    private static void use(net.minecraft.class_310 mc) {
        mc.field_1690.field_1904.method_23481(true);
        // 送出一次滑鼠右鍵
        net.minecraft.class_304.method_1420(
                net.minecraft.class_3675.class_307.field_1672.method_1447(1));
    }

    private static void shot(net.minecraft.class_310 mc, String name) {
        // Saves name.png through class_318.method_22690 with scale 1 and logs whatever message the
        // callback receives.
        net.minecraft.class_318.method_22690(mc.field_1697, name + ".png", mc.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[deveat] {}：{}", name, msg.getString()));
    }
}
