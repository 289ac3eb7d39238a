/*
 * Runs a scripted, tick-driven visual check of the gait animation, and does nothing unless the
 * devloco system property is set. devTick is called once per client tick and advances one shared
 * counter. It prepares a flat arena, then plays each entry of SCENES in turn: it summons two
 * mannequins, installs a per-dummy Force in Locomotion.DEV_FORCE and saves screenshots at fixed
 * frames. After the last scene, selfMove presses the player's own keys on a fixed frame schedule,
 * takes more screenshots, logs Locomotion.perfReport() and calls method_1592.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.class_1132;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_318;
import net.minecraft.class_5498;

/**
 * 開發期步態視覺驗證工具（以 -Dfpmap.devloco=true 啟用）。
 * <p>
 * 做兩件事：
 * <ul>
 *   <li>【假人幕】逐幕召喚兩尊假人（一尊空手、一尊帶裝備），以 DEV_FORCE 餵入步態並定格截圖；
 *       探針幕直接餵固定姿勢（p[3]/p[4].x=-90°、p[3]/p[5].bend=90°）。</li>
 *   <li>【自身歷程】假人幕結束後由玩家自己按鍵：倒退走、衝刺、跳、潛行、正面、第一人稱，逐幀截圖，
 *       最後記錄效能並關閉遊戲。</li>
 * </ul>
 */
final class DevLoco {
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case, and
     * it is read once when the class initialises.
     */
    static final boolean DEV = Boolean.getBoolean("fpmap.devloco");

    /**
     * Speeds passed as the first argument of steady; zero is used for the idle scenes.
     */
    private static final double WALK = 0.216, SPRINT = 0.281, SNEAK = 0.065;

    /** 假人劇本：朝向、是否蹲下、暖機幀數、每幀輸入、截圖幀、是否為探針幕、場景種類。 */
    private record Scene(String tail, float yaw, boolean shift, int warm,
                         IntFunction<GaitBend.Input> in, int[] shots, boolean probe, String kind) {
        /**
         * Shorter constructor that defaults kind to an empty string, so the kind.equals checks in
         * summon never see null.
         */
        Scene(String tail, float yaw, boolean shift, int warm,
              IntFunction<GaitBend.Input> in, int[] shots, boolean probe) {
            this(tail, yaw, shift, warm, in, shots, probe, "");
        }
    }
    /**
     * Builds one constant input for every frame, with the jump flag false and the remaining fields
     * zeroed.
     */
    private static GaitBend.Input steady(double v, boolean sprint, boolean crouch) {
        return new GaitBend.Input(v, sprint, crouch, false, 0, 0, false);
    }
    /**
     * Returns n frame numbers spaced by step. For example, every(2, 2, 8) gives 2, 4, …, 16, and
     * every(4, 2, 10) gives 4 through 22.
     */
    private static int[] every(int from, int step, int n) {
        int[] o = new int[n];
        for (int i = 0; i < n; i++) o[i] = from + i * step;
        return o;
    }

    /**
     * The 22 scenes run in array order, each for SCENE_LEN ticks. The two high scenes are last
     * because the platform they build stays up until selfMove removes it.
     */
    private static final Scene[] SCENES = {
        new Scene("probe_side",   90,  false, 0,  null,                    new int[]{4},           true),
        new Scene("probe_front",  180, false, 0,  null,                    new int[]{4},           true),
        new Scene("close_probe_side", 90, false, 0, null,                    new int[]{4},           true,  "close"),
        new Scene("close_probe_front", 150, false, 0, null,                    new int[]{4},           true,  "close"),
        new Scene("close_sprint_side", 90, false, 40, f -> steady(SPRINT, true, false), every(2, 3, 4), false, "close"),
        new Scene("mythic_sprint_side", 90, false, 40, f -> steady(SPRINT, true, false), every(2, 3, 3), false,  "mythic"),
        new Scene("idle_side",    90,  false, 0,  f -> steady(0, false, false),   new int[]{10, 40},      false),
        new Scene("idle_front",   180, false, 0,  f -> steady(0, false, false),   new int[]{10},          false),
        new Scene("walk_side",    90,  false, 40, f -> steady(WALK, false, false), every(2, 2, 8),       false),
        new Scene("sprint_side",  90,  false, 40, f -> steady(SPRINT, true, false), every(2, 2, 8),      false),
        new Scene("sprint_front", 180, false, 40, f -> steady(SPRINT, true, false), every(2, 2, 6),      false),
        new Scene("sprint_back",  0,   false, 40, f -> steady(SPRINT, true, false), every(2, 2, 6),      false),
        new Scene("walk_back",    0,   false, 40, f -> steady(WALK, false, false),  every(2, 2, 6),      false),
        new Scene("torch_sprint_front", 180, false, 40, f -> steady(SPRINT, true, false), every(2, 2, 6), false, "torch"),
        new Scene("walk_front",   180, false, 40, f -> steady(WALK, false, false),  every(2, 2, 6),      false),
        new Scene("sneak_idle_side",  90,  true,  0,  f -> steady(0, false, true),  new int[]{20},         false),
        new Scene("sneak_walk_front", 180, true,  60, f -> steady(SNEAK, false, true), every(2, 4, 4),    false),
        new Scene("sneak_walk_side",  90,  true,  60, f -> steady(SNEAK, false, true), every(2, 4, 6),    false),
        // 第 6 幀起跳。
        new Scene("jump_side",        90,  false, 0,  f -> new GaitBend.Input(0, false, false, f == 6, 0, 0, false), every(4, 2, 10), false),
        new Scene("runjump_side",     90,  false, 40, f -> new GaitBend.Input(SPRINT, true, false, f == 6, 0, 0, false), every(4, 2, 10), false),
        // 高處：玩家站到平台上往下看。
        new Scene("high_walk_back",   0,   false, 40, f -> steady(WALK, false, false),  every(2, 2, 6), false, "high"),
        new Scene("high_sprint_back", 0,   false, 40, f -> steady(SPRINT, true, false), every(2, 2, 6), false, "high"),
    };

    /**
     * With 22 scenes, the scene phase covers t = 80 to 1619, and selfMove starts at t = 1620 with
     * st = 0. The latest shot frame, 22, falls at r = 52, which is inside the 70-tick scene.
     */
    private static final int START = 80, SETTLE = 30, SCENE_LEN = 70;
    /**
     * Counts devTick calls and is never reset, so the whole script runs once per game session.
     */
    private static int t;
    /**
     * Set by the first high scene and cleared only in selfMove. It also makes summon spawn the
     * dummies 3 blocks down.
     */
    private static boolean highUp;

    /**
     * Refilled at frame SETTLE-2 of each scene. The order set by findDummies decides which dummy
     * is fed first.
     */
    private static final List<class_11890> dummies = new ArrayList<>();

    private static final String PLAIN = "{}";
    /** 鑽石劍＋鐵甲。 */
    private static final String GEARED =
            "{mainhand:{id:\"minecraft:diamond_sword\",count:1},"
            + "chest:{id:\"minecraft:iron_chestplate\",count:1},"
            + "legs:{id:\"minecraft:iron_leggings\",count:1},"
            + "feet:{id:\"minecraft:iron_boots\",count:1}}";
    /** 胸甲換成 mythicarmor 的 chest piece，褲子留鐵。 */
    private static final String MYTHIC =
            "{chest:{id:\"minecraft:iron_chestplate\",count:1,components:{"
            + "\"minecraft:equippable\":{slot:\"chest\",asset_id:\"mythicarmor:crimsonarmor_chest_piece\"}}},"
            + "legs:{id:\"minecraft:iron_leggings\",count:1}}";

    /** 同 GEARED，主手換成火把。 */
    private static final String TORCH =
            GEARED.replace("diamond_sword", "torch");

    private DevLoco() {}

    /**
     * Example: at t = 225, rel = 145, idx = 2 and r = 5, so close_probe_side is running. Its shot
     * at ramp 4 fires at r = 34, which is t = 254.
     */
    static void devTick(class_310 client) {
        t++;
        // Written on every tick, not only once, so the value stays false for the whole run.
        client.field_1690.field_1837 = false;
        // setup runs 40 ticks before the first scene, which gives the arena commands time to take
        // effect.
        if (t == 40) setup(client);
        if (t < START) return;

        // 每幕 SCENE_LEN 幀：第 0 幀召喚，SETTLE-2 幀開始餵力，SETTLE 之後依 shots 截圖。
        int rel = t - START, idx = rel / SCENE_LEN, r = rel % SCENE_LEN;
        // Once idx passes the last scene, st counts from 0 on the first tick after the scene
        // phase.
        boolean alt = idx >= SCENES.length;
        if (alt) { selfMove(client, rel - SCENES.length * SCENE_LEN); return; }

        Scene sc = SCENES[idx];
        // At r = 0, summon also clears DEV_FORCE, so no force from the previous scene is carried
        // over to the new dummies.
        if (r == 0) summon(client, sc);
        // The dummies are looked up two ticks before SETTLE, after the summon commands have had
        // time to reach the client world.
        if (r == SETTLE - 2) {
            findDummies(client);
            for (class_11890 d : dummies) Locomotion.DEV_FORCE.put(d, force(sc, d));
        }
        // ramp is negative before SETTLE, so shots are only compared after the forces are running.
        int ramp = r - SETTLE;
        for (int f : sc.shots)
            if (ramp == f) shot(client, String.format("devloco_%s_%02d", sc.tail, f));
    }

    /**
     * 餵力。兩條路：
     * - 探針幕：直接回傳固定姿勢。
     * - 其餘：本地模擬器先暖機，再逐幀推進。
     */
    private static Locomotion.Force force(Scene sc, class_11890 dummy) {
        // Probe scenes return a fixed pose with no simulator: p[3] and p[4] get x = -π/2 (-90°),
        // and p[3] and p[5] get bend = π/2 (90°).
        if (sc.probe) return new Locomotion.Force() {
            public GaitBend.State next() { return null; }
            public GaitBend.Pose probe() {
                GaitBend.Pose q = new GaitBend.Pose();
                q.p[3].x = q.p[4].x = -Math.PI / 2;
                q.p[3].bend = q.p[5].bend = Math.PI / 2;
                return q;
            }
        };
        // Read from each dummy's own equipment, so the plain dummy and the geared dummy in a scene
        // can get simulators built with different values.
        boolean holdR = !dummy.method_61420(class_1306.field_6183).method_7960();
        GaitBend.Sim sim = new GaitBend.Sim(holdR, 0, -sc.warm);
        // The warm-up always uses the input for frame 0. For runjump_side this means 40 sprint
        // steps with no jump, because the jump only triggers at f == 6.
        for (int i = 0; i < sc.warm; i++) sim.next(sc.in.apply(0));
        return new Locomotion.Force() {
            int f = 0;
            // The frame counter restarts at 0 after warm-up and increases once per next() call, so
            // f == 6 in the jump scenes is the sixth step after the force is installed.
            public GaitBend.State next() { return sim.next(sc.in.apply(f++)); }
        };
    }

    /** 自身歷程：依幀數按鍵、切換視角並截圖；玩家持鑽石劍、穿鐵甲。 */
    private static void selfMove(class_310 client, int st) {
        class_315 opt = client.field_1690;
        // Runs once: it drops every forced dummy, removes the high platform if present, clears the
        // mannequins, gives the player sword and iron armour, and moves the player 4 blocks along
        // -z.
        if (st == 0) {
            Locomotion.DEV_FORCE.clear();
            // The player stands on the barrier layer one block below their feet. The fill at ~-1
            // removes it, and the tp of ~-3 undoes the earlier ~3 lift.
            if (highUp) {  // 拆除高台，玩家回到地面
                run(client, "execute as @p at @p run fill ~-1 ~-1 ~-1 ~1 ~-1 ~1 minecraft:air",
                    "execute as @p at @p run tp @s ~ ~-3 ~ 0 0");
                highUp = false;
            }
            // Mannequins are moved to y -100 before kill, the same order that summon uses.
            run(client, "tp @e[type=minecraft:mannequin] ~ -100 ~", "kill @e[type=minecraft:mannequin]",
                "item replace entity @p weapon.mainhand with minecraft:diamond_sword",
                "item replace entity @p armor.chest with minecraft:iron_chestplate",
                "item replace entity @p armor.legs with minecraft:iron_leggings",
                "item replace entity @p armor.feet with minecraft:iron_boots",
                "execute as @p at @p run tp @s ~ ~ ~-4 0 0");
            opt.method_31043(class_5498.field_26665);
        }
        if (st == 30) shot(client, "devloco_self_idle_back");
        if (st == 35) opt.field_1894.method_23481(true);
        if (st == 50 || st == 52 || st == 54) shot(client, "devloco_self_walk_back_" + st);
        if (st == 56) opt.field_1867.method_23481(true);
        // Re-applied on every tick of the 56 to 100 window, not just once at the start.
        if (client.field_1724 != null && st >= 56 && st <= 100) client.field_1724.method_5728(true);
        if (st == 74 || st == 76 || st == 78) shot(client, "devloco_self_sprint_back_" + st);
        // Held for exactly one tick, from st 80 to 81, and then released.
        if (st == 80) opt.field_1903.method_23481(true);
        if (st == 81) opt.field_1903.method_23481(false);
        if (st == 83 || st == 85 || st == 87 || st == 89 || st == 92)
            shot(client, "devloco_self_jump_back_" + st);
        // Releases field_1867 and starts field_1832. field_1894 stays pressed until st 126.
        if (st == 100) {
            opt.field_1867.method_23481(false);
            if (client.field_1724 != null) client.field_1724.method_5728(false);
            opt.field_1832.method_23481(true);
        }
        if (st == 118 || st == 121 || st == 124) shot(client, "devloco_self_sneak_back_" + st);
        if (st == 126) {
            opt.field_1832.method_23481(false);
            opt.field_1894.method_23481(false);
        }
        if (st == 140) shot(client, "devloco_self_stop_back");
        // The tp rotates the player to yaw 180 and pitch 0 without moving them, and the view
        // switches to another perspective.
        if (st == 145) {
            run(client, "execute as @p at @p run tp @s ~ ~ ~ 180 0");  // 轉身面向 180°
            opt.method_31043(class_5498.field_26666);
        }
        if (st == 160) shot(client, "devloco_self_idle_front");
        if (st == 162) opt.field_1894.method_23481(true);
        if (st == 166) opt.field_1867.method_23481(true);
        if (client.field_1724 != null && st >= 166 && st <= 200) client.field_1724.method_5728(true);
        if (st == 184 || st == 186 || st == 188) shot(client, "devloco_self_sprint_front_" + st);
        if (st == 200) { opt.field_1894.method_23481(false); opt.field_1867.method_23481(false); }
        // Resets field_1842, which setup had turned on, and presses both keys again on the same
        // tick.
        if (st == 205) {
            opt.method_31043(class_5498.field_26664);  // 第一人稱
            opt.field_1842 = false;
            opt.field_1894.method_23481(true); opt.field_1867.method_23481(true);
        }
        // Same per-tick reassertion as the earlier windows, covering st 205 to 225.
        if (client.field_1724 != null && st >= 205 && st <= 225) client.field_1724.method_5728(true);
        if (st == 214 || st == 216 || st == 218 || st == 220 || st == 222)
            shot(client, "devloco_self_firstperson_" + st);
        if (st == 226) { opt.field_1894.method_23481(false); opt.field_1867.method_23481(false); }
        // 完場記錄效能並關閉遊戲。
        if (st == 232) {
            // This runs at st 232, which is absolute tick 1852, the last step of the script.
            FpMapClient.LOG.info("[devloco] 效能：{}", Locomotion.perfReport());
            client.method_1592();
        }
    }

    /**
     * Moves the player to y 200 and lays a polished andesite floor one block below the feet,
     * spanning x -8..8 and z -6..60. It then clears seven layers of air above the floor and
     * removes non-player entities within 30 blocks.
     */
    private static void setup(class_310 client) {
        client.field_1690.field_1842 = true;
        run(client, "time set 6000", "weather clear", "gamerule doDaylightCycle false",
            "kill @e[type=!minecraft:player,distance=..30]",
            "execute as @p at @p run tp @s ~ 200 ~ 0 0",
            "execute as @p at @p run fill ~-8 ~-1 ~-6 ~8 ~-1 ~60 minecraft:polished_andesite",
            "execute as @p at @p run fill ~-8 ~ ~-6 ~8 ~6 ~60 minecraft:air");
    }

    /**
     * Only the dummy spawned at the negative x offset gets equipment. The one at the positive
     * offset is always summoned with an empty equipment compound.
     */
    private static void summon(class_310 client, Scene sc) {
        Locomotion.DEV_FORCE.clear();
        String pose = sc.shift ? ",pose:\"crouching\"" : "";
        // 高處幕：在玩家上方架屏障平台並站上去，假人仍生在地面（y 相對 -3）。
        if (sc.kind.equals("high") && !highUp) {
            // The barrier goes at ~2 and the player is lifted 3 blocks, so afterwards it is one
            // block under the player's feet, with pitch 35.
            run(client, "execute as @p at @p run fill ~-1 ~2 ~-1 ~1 ~2 ~1 minecraft:barrier",
                "execute as @p at @p run tp @s ~ ~3 ~ 0 35");
            highUp = true;
        }
        // ~-3 cancels the 3-block lift, so the dummies still stand on the original floor.
        String y = highUp ? "~-3" : "~";
        // 近距幕：假人生得更靠近玩家、彼此間距也較小。
        String dz = sc.kind.equals("close") ? "~2.6" : "~5",
               dx = sc.kind.equals("close") ? "0.8" : "1.6";
        // Only mythic and torch change the geared dummy's equipment; every other kind, including
        // "", "close" and "high", uses GEARED.
        String geared = sc.kind.equals("mythic") ? MYTHIC : sc.kind.equals("torch") ? TORCH : GEARED;
        // Example for a close scene: the dummies are summoned at ~0.8 and ~-0.8 on x, at ~2.6 on
        // z. Other scenes use ~1.6 / ~-1.6 and ~5.
        run(client,
            "tp @e[type=minecraft:mannequin] ~ -100 ~", "kill @e[type=minecraft:mannequin]",
            "execute as @p at @p run summon minecraft:mannequin ~" + dx + " " + y + " " + dz
                + " {Rotation:[" + sc.yaw + "f,0f],equipment:{}" + pose + "}",
            "execute as @p at @p run summon minecraft:mannequin ~-" + dx + " " + y + " " + dz
                + " {Rotation:[" + sc.yaw + "f,0f],equipment:" + geared + pose + "}");
    }

    /**
     * Every command in one call is queued as a single task and dispatched in the given order.
     */
    private static void run(class_310 client, String... cmds) {
        class_1132 server = client.method_1576();
        // Without a server from method_1576, all the commands are dropped silently.
        if (server == null) return;
        server.execute(() -> {
            for (String c : cmds) server.method_3734().method_44252(server.method_3739(), c);
        });
    }

    private static void findDummies(class_310 client) {
        dummies.clear();
        // With no world loaded, dummies stays empty and no force is installed for that scene.
        if (client.field_1687 == null) return;
        for (class_1297 e : client.field_1687.method_18112()) {
            // The 12-block limit covers both dummies. At the high offset, the distance is about
            // sqrt(1.6² + 3² + 5²) ≈ 6.
            if (e instanceof class_11890 m && !(e instanceof class_1657)
                    && client.field_1724 != null && e.method_5739(client.field_1724) < 12)
                dummies.add(m);
        }
        // Sorting by method_23317 makes the order of the dummies independent of the world's entity
        // iteration order.
        dummies.sort(Comparator.comparingDouble(class_1297::method_23317));
        FpMapClient.LOG.info("[devloco] 找到假人 {} 個", dummies.size());
    }

    /**
     * Scene shots are named like devloco_sprint_side_04.png using %02d, and self shots carry the
     * raw st, such as devloco_self_walk_back_50. The message returned by the save is logged.
     */
    private static void shot(class_310 client, String tail) {
        class_318.method_22690(client.field_1697, tail + ".png", client.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devloco] {}：{}", tail, msg.getString()));
    }
}
