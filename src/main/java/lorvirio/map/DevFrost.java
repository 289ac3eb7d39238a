/*
 * Runs a timed first-person weapon test when fpmap.devfrost is set; devTick counts every call and
 * acts on exact counts. It sets up the view and a weapon at tick 20, then logs the weapon state
 * and takes a first shot at 30. It starts the move named by fpmap.devfrost.move at ticks 40 and 80
 * through FrostHand.onMessage, and at 45 it sends FrostFp.onDamage a fake hit. A sample is logged
 * every tick during both swings. The view mode changes at 70, the probe, skeleton and counter
 * reports are printed at 120, and method_1592 is called at 130.
 */
package lorvirio.map;

import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_746;

/**
 * 開發用（-Dfpmap.devfrost=true）：拿著手持武器，第一人稱出招、模擬命中、再轉第三人稱出招，
 * 逐 tick 記下取樣姿勢並截圖，最後印出 FrostRender 探針與 FrostFpSkel 骨架量測後關閉遊戲。
 */
final class DevFrost {
    private DevFrost() {}

    static final boolean DEV = Boolean.getBoolean("fpmap.devfrost");

    /**
     * Counted on every devTick call, with no guard, and every action below keys off an exact
     * value.
     */
    private static int ticks;
    /** 要播的招式（武器訊息去掉前綴後的名字）。 */
    private static final String MOVE = System.getProperty("fpmap.devfrost.move", "attack_1");

    static void devTick(class_310 mc) {
        ticks++;
        mc.field_1690.field_1837 = false; // 失焦時不暫停
        class_746 p = mc.field_1724;
        if (ticks == 20) {
            mc.field_1690.field_1842 = false; // 顯示 HUD
            mc.field_1690.method_31043(class_5498.field_26664); // 第一人稱
            // 手上不是武器就放一把進第一格
            if (FrostHand.weaponOf(p.method_6047()) == null) {
                cmd(mc, "item replace entity @p hotbar.0 with minecraft:iron_sword");
                p.method_31548().method_61496(0);
            }
        }
        if (ticks == 30) {
            HandWeapon w = FrostHand.weaponOf(p.method_6047());
            FpMapClient.LOG.info("[devfrost] 武器清單 {}、手上 {}、第一人稱資料 {}", FrostHand.ready() ? "已載入" : "空",
                    w == null ? "不是武器" : w.blueprint, w != null && w.hasFp);
            shot(mc, "devfrost_1_fp_idle");
        }
        if (ticks == 40 || ticks == 80) swing(mc, p);
        // Samples ticks 41..66 and 81..106, the 26 ticks after each swing.
        if (ticks > 40 && ticks <= 66 || ticks > 80 && ticks <= 106) log(p);
        // The id one above the player's is passed as the target and the player as the cause, which
        // passes onDamage's check that the cause is the player and the target is not.
        if (ticks == 40 + 5) FrostFp.onDamage(p.method_5628() + 1, p.method_5628()); // 模擬打中別人
        if (ticks == 46) shot(mc, "devfrost_2_fp_hit");
        if (ticks == 52) shot(mc, "devfrost_3_fp_follow");
        if (ticks == 70) mc.field_1690.method_31043(class_5498.field_26666); // 第三人稱正面
        if (ticks == 84) shot(mc, "devfrost_4_tp_swing");
        if (ticks == 110) shot(mc, "devfrost_5_tp_idle");
        if (ticks == 120) {
            FrostRender.Probe.report();
            FpMapClient.LOG.info("[devfrost] {}", FrostFpSkel.report());
            FpMapClient.LOG.info("[devfrost] 手腕翻轉修正最大 {}°、換手縮放 {}、mixRot 退回 slerp {} 次",
                    String.format("%.1f", FrostFpArms.rollFixMax), FrostRender.devK, Locomotion.devMixSlerp);
        }
        if (ticks == 130) mc.method_1592();
    }

    private static void swing(class_310 mc, class_746 p) {
        HandWeapon w = FrostHand.weaponOf(p.method_6047());
        if (w == null) { FpMapClient.LOG.info("[devfrost] 手上沒有武器，略過出招"); return; }
        // Sends the weapon's msgPrefix joined to MOVE, attack_1 by default; the boolean result is
        // only logged.
        boolean ok = FrostHand.onMessage(p, w.msgPrefix + MOVE);
        FpMapClient.LOG.info("[devfrost] 出招 {}{}：{}", w.msgPrefix, MOVE, ok ? "接手" : "不是武器訊息");
    }

    /** 記下這 tick 的取樣：動作、權重、右臂 x 角、劍在手與否、第一人稱動作。 */
    private static void log(class_746 p) {
        FrostHand.St s = FrostHand.sample(p, 0f);
        FrostFp.Anim a = FrostFp.current();
        if (s == null) { FpMapClient.LOG.info("[devfrost] t={} 沒有手持狀態", ticks); return; }
        FpMapClient.LOG.info("[devfrost] t={} action={} seq={} fullW={} armX={} sword={} drawn={} fp={}",
                ticks, s.action, s.actionSeq, String.format("%.2f", s.fullW), String.format("%.3f", s.cur[12]),
                s.cur[34] >= 0.5f, FrostHand.drawn(p), a == null ? "-" : a.name);
    }

    private static void cmd(class_310 mc, String command) {
        net.minecraft.class_1132 server = mc.method_1576();
        // 沒有整合伺服器就略過
        if (server == null) { FpMapClient.LOG.info("[devfrost] 無伺服器，略過指令 {}", command); return; }
        // The command is handed to server.execute instead of being run directly in devTick.
        server.execute(() -> server.method_3734().method_44252(server.method_3739(), command));
    }

    private static void shot(class_310 mc, String name) {
        net.minecraft.class_318.method_22690(mc.field_1697, name + ".png", mc.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devfrost] {}：{}", name, msg.getString()));
    }
}
