/*
 * Runs a scripted animation test against an exact per-call counter, taking screenshots at set
 * ticks and closing the game when done. devTick increments ticks on each call. At 40 setup
 * prepares the integrated world with server commands, and at 70 findDummies collects the
 * mannequins. After that only one script runs: the walk script if a walk skill is given, else the
 * list scan if a list is given, else the default leap-slam sequence. ticks and landedAt are static
 * and never reset.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1132;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_5498;

/**
 * 開發用動畫測試：在單人世界擺好假人、播放動畫並依 tick 截圖，跑完後關閉遊戲。
 * -Dfpmap.devanim=true 啟用。
 */
final class DevAnim {
    /**
     * Set by starting the JVM with -Dfpmap.devanim=true.
     */
    static final boolean DEV = Boolean.getBoolean("fpmap.devanim");
    private static final String SKILL = "berserk_leap_slam";
    private static int ticks;
    private static final List<class_11890> dummies = new ArrayList<>();

    private DevAnim() {}

    static void devTick(class_310 mc) {
        ticks++;
        // 失去焦點時不暫停，否則動畫會停住、截圖永遠是同一幀
        mc.field_1690.field_1837 = false;
        if (ticks == 40) setup(mc);
        if (ticks == 70) findDummies(mc);

        // WALK is checked before LIST, so with both set only the walk script runs; setup and
        // findDummies run for every script.
        if (!WALK.isBlank()) { walkTick(mc); return; }
        if (LIST.length > 0) { listTick(mc); return; }

        // At 20 ticks per second the shot offsets match their labels: 3, 8 and 14 ticks after tick
        // 120 are 0.15, 0.4 and 0.7 s.
        if (ticks == 80) playAll("axis_probe");
        if (ticks == 100) shot(mc, "devanim_0_probe");

        if (ticks == 120) playAll(SKILL + "_air");
        if (ticks == 123) shot(mc, "devanim_1_air_0.15s");
        if (ticks == 128) shot(mc, "devanim_2_air_0.4s");
        if (ticks == 134) shot(mc, "devanim_3_air_0.7s");

        if (ticks == 150) playAll(SKILL + "_land");
        if (ticks == 151) shot(mc, "devanim_4_land_0.05s");
        if (ticks == 152) shot(mc, "devanim_5_land_0.1s");
        if (ticks == 155) shot(mc, "devanim_6_land_0.25s");
        if (ticks == 160) shot(mc, "devanim_7_land_0.5s");
        if (ticks == 168) shot(mc, "devanim_8_land_0.9s");
        if (ticks == 180) shot(mc, "devanim_9_land_1.5s");

        if (ticks == 200) mc.field_1690.method_31043(class_5498.field_26665);
        // 自己跳起並觸發技能動畫
        if (ticks == 210 && mc.field_1724 != null) {
            // The launch and the skill report happen on the same tick, with the player's
            // method_5667 value as the key.
            mc.field_1724.method_18800(0.0, 0.78, 0.0);
            SkillAnimations.onSkill(mc.field_1724.method_5667(), "BERSERK_LEAP_SLAM");
            FpMapClient.LOG.info("[devanim] 模擬觸發 {}", SKILL);
        }
        if (ticks == 216) shot(mc, "devanim_10_self_air");
        // 落地偵測：記下第一次著地的 tick，3 tick 後截圖
        if (ticks > 214 && ticks < 260 && mc.field_1724 != null && mc.field_1724.method_24828() && landedAt < 0) {
            landedAt = ticks;
            FpMapClient.LOG.info("[devanim] 自己落地 tick {}", ticks);
        }
        // If the player never lands inside the window, this shot is skipped; the game still stops
        // at tick 300.
        if (landedAt > 0 && ticks == landedAt + 3) shot(mc, "devanim_11_self_land");
        if (ticks == 300) mc.method_1592();
    }

    // 走路測試：-Dfpmap.devanim.walk=<技能>，邊走邊觸發技能並每 2 tick 截圖
    private static int landedAt = -1;
    /**
     * An empty default turns the walk script off.
     */
    private static final String WALK = System.getProperty("fpmap.devanim.walk", "");

    private static void walkTick(class_310 mc) {
        if (mc.field_1724 == null) return;
        // 在腳下鋪一片石頭平台
        if (ticks == 75) {
            class_1132 s = mc.method_1576();
            if (s != null) s.execute(() -> s.method_3734().method_44252(s.method_3739(),
                    "execute as @p at @p run fill ~-24 ~-1 ~-24 ~24 ~-1 ~24 minecraft:stone"));
        }
        if (ticks == 80) {
            mc.field_1690.method_31043(class_5498.field_26666);
            mc.field_1724.method_36456(180f);
            mc.field_1724.method_36457(10f);
        }
        // Both key bindings are held from tick 90 to 169 and released afterwards, because their
        // state is written on every call.
        boolean walking = ticks >= 90 && ticks < 170;
        mc.field_1690.field_1894.method_23481(walking);
        mc.field_1690.field_1913.method_23481(walking);
        if (ticks == 110 || ticks == 140) SkillAnimations.onSkill(mc.field_1724.method_5667(), WALK);
        // Takes 29 shots on even ticks from 104 to 160, named devwalk_104 to devwalk_160.
        if (ticks >= 104 && ticks <= 160 && ticks % 2 == 0)
            shot(mc, String.format("devwalk_%03d", ticks));
        if (ticks == 180) mc.method_1592();
    }

    // 逐動畫掃描：-Dfpmap.devanim.list=a,b,c，每個動畫播放後在第 8、24 tick 各截一張；
    // -Dfpmap.devanim.every=N 則改為每 N tick 截一張
    private static final String[] LIST = System.getProperty("fpmap.devanim.list", "").isBlank()
            ? new String[0] : System.getProperty("fpmap.devanim.list").split(",");
    private static final int EVERY = Integer.getInteger("fpmap.devanim.every", 0);
    /**
     * Length of each animation's slot in ticks: 100 with EVERY set, 40 otherwise.
     */
    private static final int STEP = EVERY > 0 ? 100 : 40;

    private static void listTick(class_310 mc) {
        // Example: with STEP 40, tick 133 gives i = 1 and t = 13. Values before tick 80 are
        // computed but discarded by the next check.
        int i = (ticks - 80) / STEP, t = (ticks - 80) % STEP;
        if (ticks < 80) return;
        // Stops at t = 5 of the slot after the last name; with three names and STEP 40 that is
        // tick 205.
        if (i >= LIST.length) { if (t == 5) mc.method_1592(); return; }
        String name = LIST[i].trim();
        if (t == 0) playAll(name);
        if (EVERY > 0) {
            // Example: EVERY = 10 shoots at t = 10 through 90; the t <= 92 cap keeps shots inside
            // the 100-tick slot.
            if (t > 0 && t % EVERY == 0 && t <= 92) shot(mc, String.format("devanim_%s_%02d", name, t));
            return;
        }
        if (t == 8) shot(mc, "devanim_" + name + "_a");
        if (t == 24) shot(mc, "devanim_" + name + "_b");
    }

    // 清場並固定時間天氣，擺兩個假人，自己轉回 0°
    private static void setup(class_310 mc) {
        class_1132 server = mc.method_1576();
        // With no integrated server, nothing is changed, not even the HUD flag below.
        if (server == null) return;
        mc.field_1690.field_1842 = true;  // 隱藏 HUD，截圖乾淨
        String[] cmds = {
                "time set 6000", "weather clear", "gamerule doDaylightCycle false", "kill @e[type=minecraft:mannequin]",
                "execute as @p at @p run tp @s ~ ~ ~ 0 0",
                "execute as @p at @p run summon minecraft:mannequin ~-1.3 ~ ~3.5 {Rotation:[90f,0f]}",
                "execute as @p at @p run summon minecraft:mannequin ~1.3 ~ ~3.5 {Rotation:[180f,0f]}",
        };
        // All commands run in order as one task on the server thread, so the old mannequins are
        // killed before the new ones spawn.
        server.execute(() -> {
            for (String c : cmds) server.method_3734().method_44252(server.method_3739(), c);
        });
    }

    private static void findDummies(class_310 mc) {
        dummies.clear();
        if (mc.field_1687 == null) return;
        for (class_1297 e : mc.field_1687.method_18112()) {
            // Any class_11890 that is not a class_1657 counts as a dummy.
            if (e instanceof class_11890 dummy && !(e instanceof class_1657)) dummies.add(dummy);
        }
        // Sorting by method_23317 gives the dummies a fixed order for playAll.
        dummies.sort(Comparator.comparingDouble(class_1297::method_23317));
        FpMapClient.LOG.info("[devanim] 找到假人 {} 個", dummies.size());
    }

    private static void playAll(String id) {
        for (class_11890 dummy : dummies) {
            // A failure is logged once per dummy that could not play the animation.
            boolean ok = SkillAnimations.play(dummy, SkillAnimations.id(id));
            if (!ok) FpMapClient.LOG.warn("[devanim] 播不了 {}", id);
        }
    }

    private static void shot(class_310 mc, String name) {
        // The file is saved as the given name plus ".png", and the callback logs whatever message
        // it receives.
        class_318.method_22690(mc.field_1697, name + ".png", mc.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devanim] {}：{}", name, msg.getString()));
    }
}
