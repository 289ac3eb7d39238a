/*
 * Drives CPU-side particles and overlays around a first-person sword in camera space. tick()
 * moves, ages and culls the particles in one shared static list. Inside a window around the
 * animation's hit tick, it also emits trail particles whose speed follows the blade tip's motion
 * between this tick's pose and the previous one. slamBurst and hitSparkles are triggers.
 * drawParticles, drawSwordFx and bladeFrost submit quads to the collector, each written twice in
 * opposite winding so it shows from both sides.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class FrostFpVfx {

    private FrostFpVfx() {}

    /* ── CPU 粒子系統 ── */

    private static final class P {
        /**
         * The previous-tick position is what drawParticles interpolates from.
         */
        float x, y, z, px, py, pz;   // pos、prev-tick pos
        float vx, vy, vz, size;
        /**
         * color is 0xRRGGBB, and alpha is merged in at draw time.
         */
        int age, life, color;
    }

    /**
     * Shared by tick, slamBurst and drawParticles.
     */
    private static final List<P> PARTS = new ArrayList<>();

    /**
     * TIP is the blade-tip height in sword-local units before swordScale is applied. SPARK_FRAC
     * holds the fractions of TIP where sparkles are drawn.
     */
    private static final float TIP = 37.62f;
    private static final float[] SPARK_FRAC = {0.45f, 0.62f, 0.80f, 0.95f};
    private static final Random RNG = new Random();

    /**
     * The far-negative start makes the age in drawSwordFx huge, so nothing draws until hitSparkles
     * sets it.
     */
    private static double sparkStart = -1e9;
    private static float emitAcc;

    /** 重置拖影發射累積量。 */
    static void reset() { emitAcc = 0; }

    /** 劍本地座標 (x,y,z)*scale → 相機空間（sw 的四元數旋轉 + 位移）。 */
    private static float[] cam(float[] sw, float s, float x, float y, float z)
    {
        // sw holds position in [0..2] and quaternion xyzw in [3..6].
        Vector3f w = new Quaternionf(sw[3], sw[4], sw[5], sw[6])
                .transform(new Vector3f(x * s, y * s, z * s));
        return new float[]{ sw[0] + w.x, sw[1] + w.y, sw[2] + w.z };
    }

    /** tick 模擬：重力/阻尼/年齡＋準心避開。 */
    static void tick(FrostFp.Anim a, float t)
    {
        for (Iterator<P> it = PARTS.iterator(); it.hasNext();)
        {
            P p = it.next(); p.px = p.x; p.py = p.y; p.pz = p.z;
            p.x += p.vx; p.y += p.vy; p.z += p.vz;
            // Per-tick damping is 0.92 with 0.0015 of downward pull on y. After 10 ticks the
            // velocity keeps about 0.434 of its start.
            p.vx *= 0.92f; p.vy = p.vy * 0.92f - 0.0015f; p.vz *= 0.92f;
            p.age++;
            // Culling near the crosshair waits until age 2, so fresh particles live at least
            // briefly.
            if (p.age >= p.life || (p.age >= 2 && nearCrosshair(p))) it.remove();
        }
        // 劍刃拖影：命中前 3 tick 到命中後 1 tick。
        if (a == null || Float.isNaN(a.hitTick) || !FpMapClient.config().frostFpTrail) return;
        // For a hit tick of 20, this covers t from 17 to 21 inclusive.
        if (t < a.hitTick - 3 || t > a.hitTick + 1) return;
        float[] sw = FrostFp.pose(a, t), sw0 = FrostFp.pose(a, Math.max(0, t - 1));
        if (sw == null || sw0 == null) return;
        float s = FrostFp.swordScale();
        float[] tip = cam(sw, s, 0, TIP, 0), tip0 = cam(sw0, s, 0, TIP, 0);
        // Adding 2 per tick allows up to two particles per tick, limited to 10 in the list. The
        // clamp afterwards drops any surplus the cap blocked.
        emitAcc += 2f;
        while (emitAcc >= 1f && PARTS.size() < 10)
        {
            emitAcc -= 1f;
            // 沿劍身 0.7~1.1 倍 TIP 處噴，速度跟著劍尖這一 tick 的位移。
            float f = 0.7f + RNG.nextFloat() * 0.4f;
            float[] at = cam(sw, s, 0, TIP * f, 0);
            P p = new P(); p.x = p.px = at[0]; p.y = p.py = at[1]; p.z = p.pz = at[2];
            p.vx = 0.15f * (tip[0] - tip0[0]); p.vy = 0.15f * (tip[1] - tip0[1]); p.vz = 0.15f * (tip[2] - tip0[2]);
            // Life is 6 to 10 ticks and size 0.010 to 0.018.
            p.life = 6 + RNG.nextInt(5); p.size = 0.010f + RNG.nextFloat() * 0.008f;
            p.color = ice(RNG.nextFloat());
            PARTS.add(p);
        }
        emitAcc = Math.min(emitAcc, 1f);
    }

    /** 爆發：從劍尖往四周（偏上）噴 6 顆粒子。 */
    static void slamBurst(float[] sw, float s)
    {
        float[] tip = cam(sw, s, 0, TIP, 0);
        for (int k = 0; k < 6; k++)
        {
            // The +0.6 on y before normalizing tilts the burst upward. The burst is not limited by
            // the trail's 10-particle cap.
            Vector3f d = new Vector3f(RNG.nextFloat() * 2 - 1, RNG.nextFloat() * 2 - 1 + 0.6f, RNG.nextFloat() * 2 - 1).normalize();
            float sp = 0.02f + RNG.nextFloat() * 0.03f;
            P p = new P(); p.x = p.px = tip[0]; p.y = p.py = tip[1]; p.z = p.pz = tip[2];
            p.vx = d.x * sp; p.vy = d.y * sp; p.vz = d.z * sp;
            p.life = 7; p.size = 0.016f;
            p.color = ice(0.6f + RNG.nextFloat() * 0.4f);
            PARTS.add(p);
        }
    }

    /** 近準心判斷：cam 空間近處＋粗略螢幕位置（fov70、預設 aspect 16:9）。 */
    private static boolean nearCrosshair(P p)
    {
        // The camera looks down -z, so a z above -0.05 is behind the camera or too close to it.
        if (p.z > -0.05f) return false;                      // 只判前方
        // tan(35°) is half of a 70° vertical view. The default aspect is replaced by the window's
        // ratio only when the divisor is positive, which avoids dividing by zero.
        float ty = (float) Math.tan(Math.toRadians(35)), aspect = 1.7777778f;
        class_310 mc = class_310.method_1551();
        if (mc.method_22683() != null && mc.method_22683().method_4506() > 0)
            aspect = (float) mc.method_22683().method_4489() / mc.method_22683().method_4506();
        // Projects to normalized screen coordinates. Scaling x by aspect before hypot measures the
        // distance in vertical-sized units.
        float sx = p.x / (-p.z * ty * aspect), sy = p.y / (-p.z * ty);
        return Math.hypot(sx * aspect, sy) * 0.5 < 0.15;     // 距畫面中心 <15% 就丟
    }

    private static int ice(float t)
    {
        // Each channel interpolates by t, so t=0 gives the first endpoint of each pair and t=1 the
        // second.
        int r = (int) class_3532.method_16439(t, 0x79, 0xF6), g = (int) class_3532.method_16439(t, 0xDA, 0xFF),
                b = (int) class_3532.method_16439(t, 0xFF, 0xFC);
        return (r << 16) | (g << 8) | b;
    }

    /** 記錄命中時刻，之後劍身四處星光淡出。 */
    static void hitSparkles(double tick) { sparkStart = tick; }

    /** 命中後 5 tick 內在劍身畫星光：第 1 tick 淡入，之後淡出。 */
    static void drawSwordFx(class_4587 ps, class_11659 collector, float[] sw, float s, double nowT, float partial)
    {
        float age = (float) (nowT - sparkStart);
        if (age < 0 || age >= 5f) return;
        // k rises from 0 to 1 during the first tick, then falls to 0 at age 5. For example, age 3
        // gives k=0.5 and size 0.015.
        float k = age < 1f ? age : 1f - (age - 1f) / 4f;
        float size = 0.030f * k;
        collector.method_73483(ps, class_12249.method_75988(FrostFp.WHITE, true), (pose, vc) ->
        {
            for (float f : SPARK_FRAC)
            {
                float[] c = cam(sw, s, 0, TIP * f, 0);
                // A larger translucent star goes under a smaller opaque one at each of the four
                // blade points.
                star(vc, pose, c, size * 1.6f, 0x9979DAFF);
                star(vc, pose, c, size, 0xFFF6FFFC);
            }
        });
    }

    /** 畫出所有粒子（前後 tick 位置內插、壽命末段淡出）。 */
    static void drawParticles(class_4587 ps, class_11659 collector, float partial)
    {
        if (PARTS.isEmpty()) return;
        // 先複製一份，渲染時不受 tick 改動清單影響
        List<P> snap = new ArrayList<>(PARTS);
        collector.method_73483(ps, class_12249.method_75988(FrostFp.WHITE, true), (pose, vc) ->
        {
            for (P p : snap)
            {
                float x = class_3532.method_16439(partial, p.px, p.x), y = class_3532.method_16439(partial, p.py, p.y),
                        z = class_3532.method_16439(partial, p.pz, p.z);
                // t is the fraction of life used, with linear fading over the last 30%. For
                // example, life 10 and age 8 give t=0.8, so alpha is about 0.667*230≈153.
                float t = (p.age + partial) / p.life;
                float al = t > 0.7f ? 1f - (t - 0.7f) / 0.3f : 1f;
                int a = class_3532.method_15340((int) (al * 230), 0, 0xFF) << 24 | p.color;
                float h = p.size / 2;
                // The square lies in the camera x/y plane at the particle's depth, so it faces the
                // viewer.
                float[][] q = {{x - h, y - h, z}, {x + h, y - h, z}, {x + h, y + h, z}, {x - h, y + h, z}};
                for (int c = 0; c < 4; c++) v(vc, pose, q[c][0], q[c][1], q[c][2], a);
                for (int c = 3; c >= 0; c--) v(vc, pose, q[c][0], q[c][1], q[c][2], a);
            }
        });
    }

    /** 四芒星光：橫豎兩條矩形，交疊成十字。 */
    private static void star(class_4588 vc, class_4587.class_4665 pose, float[] c, float s, int col)
    {
        // Each bar's half-thickness is 18% of its half-length.
        float w = s * 0.18f;
        float[][][] bars = {
                {{c[0] - s, c[1] - w}, {c[0] + s, c[1] - w}, {c[0] + s, c[1] + w}, {c[0] - s, c[1] + w}},
                {{c[0] - w, c[1] - s}, {c[0] + w, c[1] - s}, {c[0] + w, c[1] + s}, {c[0] - w, c[1] + s}}
        };
        for (float[][] b : bars)
        {
            for (int k = 0; k < 4; k++) v(vc, pose, b[k][0], b[k][1], c[2], col);
            for (int k = 3; k >= 0; k--) v(vc, pose, b[k][0], b[k][1], c[2], col);
        }
    }

    private static void v(class_4588 vc, class_4587.class_4665 pose, float x, float y, float z, int col)
    {
        // Uses a constant full-bright light value and a +z normal for every vertex.
        vc.method_56824(pose, x, y, z).method_39415(col).method_22913(0.5f, 0.5f).method_22922(class_4608.field_21444)
                .method_60803(0xF000F0).method_60831(pose, 0, 0, 1);
    }

    /** 劍刃發霜：劍身 quad（四角 y 皆 >=2，略過劍柄）雙面畫成冰色、透明度依 alpha。 */
    static void bladeFrost(class_4587 ps, class_11659 collector, float alpha)
    {
        // The colour is computed before the null check.
        int col = class_3532.method_15340((int) (alpha * 255), 0, 0xFF) << 24 | 0xC4F4FF;
        if (FrostHand.FROST == null) return;
        for (float[][] group : FrostHand.FROST.swordQuads)
        {
            collector.method_73483(ps, class_12249.method_75988(FrostFp.WHITE, true), (pose, vc) ->
            {
                for (float[] q : group)
                {
                    // Each quad has 20 floats, five per corner with xyz first, so indices 1, 6, 11
                    // and 16 are the corner y values.
                    if (q[1] < 2 || q[6] < 2 || q[11] < 2 || q[16] < 2) continue;
                    for (int c = 0; c < 4; c++) v(vc, pose, q[c * 5], q[c * 5 + 1], q[c * 5 + 2], col);
                    for (int c = 3; c >= 0; c--) v(vc, pose, q[c * 5], q[c * 5 + 1], q[c * 5 + 2], col);
                }
            });
        }
    }
}
