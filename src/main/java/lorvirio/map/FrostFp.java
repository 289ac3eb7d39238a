/*
 * Drives the first-person weapon view. tick advances a shared clip clock from FrostHand's active
 * action and tracks the held and the last weapon; the render, camera, HUD and world hooks read
 * that state. Each weapon's fp.json is parsed once and cached in FP. anim picks a clip by name
 * with fallbacks, and skel blends two frames at time t for FrostFpSkel to turn into arm and sword
 * poses. renderHand draws arms and sword, or the sheath clip after the weapon is put away.
 * onDamage sets hit stop, marker, shake and glow, and drawHud and drawWorld draw range cues from
 * the weapon's range and cone.
 */
package lorvirio.map;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.joml.Quaternionf;

/**
 * 第一人稱手持武器：雙手與劍（FrostFpSkel 解骨架、FrostFpArms 畫手臂）、收劍、鏡頭前推與震動、
 * 命中確認（停頓、準心標記、音效、FrostFpVfx 星光與爆發）、HUD 與地面預警。
 * <p>
 * fp.json：swordScale、sheathTicks、anims.&lt;招式&gt;{dt, loop, hitTick, push, shake, slam, trail, frames}；
 * 每格 26 數＝右臂槽 9＋左臂槽 9（FrostFpSkel.pack 格式）＋劍相對拳頭 sifP 3、sifQ 4＋左手權重 lw。
 */
public final class FrostFp {
    private FrostFp() {}

    public static final class_2960 WHITE = class_2960.method_60655("lorvirio", "textures/misc/frost_white.png");

    /** 一段第一人稱動作；時間以 tick 計。 */
    static final class Anim {
        String name;
        /**
         * hitTick NaN means the clip has no hit, and camPush, the slam telegraph and the cut
         * colour all test for it. len is in ticks: a looping clip includes the wrap from the last
         * frame to the first, while a one-shot ends on its last frame.
         */
        float hitTick = Float.NaN, dt = 1f, push, shake, len;
        boolean loop, slam;
        float[][] frames;
    }

    /** 一把武器的 fp.json。 */
    private static final class Fp {
        /**
         * Defaults used when fp.json is missing or omits a key.
         */
        float swordScale = FrostFpSkel.SWORD;
        int sheathTicks = 8;
        final Map<String, Anim> anims = new HashMap<>();
    }

    /**
     * A weapon whose fp.json fails to parse still caches whatever Fp was built before the error,
     * so the file is not read again.
     */
    private static final Map<HandWeapon, Fp> FP = new HashMap<>();
    /**
     * t freezes for HIT_STOP ticks after a hit, the hit marker fades over MARKER ticks, and an
     * item rises over RISE ticks after sheathing.
     */
    private static final int HIT_STOP = 3, MARKER = 6, RISE = 6;

    /**
     * -1000 puts the marker age and sheath time far outside their windows at start; seq -1 makes
     * the first action sequence count as new.
     */
    private static int ticks, seq = -1, hitStop, markerAt = -1000, sheathStart = -1000;
    /**
     * t is the clip clock in ticks; shakeO keeps the previous tick's shake so applyShake can
     * interpolate with partial.
     */
    private static float t, shake, shakeO, glow, lagYaw, lagPitch;
    /**
     * held is the weapon in hand this tick or null; lastW keeps the last weapon so the sheath and
     * rise can still find its data.
     */
    private static HandWeapon held, lastW;
    private static Anim cur;
    private static Fp curFp;

    private static FpMapConfig cfg() { return FpMapClient.config(); }

    // ───────── 資料 ─────────

    private static Fp fp(HandWeapon w) {
        // Null for no weapon or a weapon without first-person data, which makes every caller fall
        // back.
        if (w == null || !w.hasFp) return null;
        return FP.computeIfAbsent(w, k -> {
            Fp f = new Fp();
            try {
                JsonObject o = HandWeapon.json(k.blueprint, "fp.json", false);
                if (o == null) return f;
                if (o.has("swordScale")) f.swordScale = o.get("swordScale").getAsFloat();
                if (o.has("sheathTicks")) f.sheathTicks = o.get("sheathTicks").getAsInt();
                if (o.has("anims")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("anims").entrySet()) {
                    JsonObject a = e.getValue().getAsJsonObject();
                    if (!a.has("frames")) continue;
                    Anim an = new Anim();
                    an.name = e.getKey();
                    // Clamped to at least 0.001 so the frame index division in skel never divides
                    // by zero.
                    if (a.has("dt")) an.dt = Math.max(0.001f, a.get("dt").getAsFloat());
                    an.loop = a.has("loop") && a.get("loop").getAsBoolean();
                    // An explicit JSON null leaves hitTick as NaN.
                    if (a.has("hitTick") && !a.get("hitTick").isJsonNull()) an.hitTick = a.get("hitTick").getAsFloat();
                    if (a.has("push")) an.push = a.get("push").getAsFloat();
                    if (a.has("shake")) an.shake = a.get("shake").getAsFloat();
                    an.slam = a.has("slam") && a.get("slam").getAsBoolean();
                    JsonArray fr = a.getAsJsonArray("frames");
                    an.frames = new float[fr.size()][];
                    for (int i = 0; i < fr.size(); i++) an.frames[i] = HandWeapon.floats(fr.get(i));
                    // Example: 5 frames at dt 2 give len 10 when looping and 8 when not.
                    an.len = an.loop ? an.frames.length * an.dt : (an.frames.length - 1) * an.dt;
                    f.anims.put(an.name, an);
                }
            } catch (Exception ex) {
                FpMapClient.LOG.warn("[hand] {} fp.json 讀取失敗：{}", k.blueprint, ex.toString());
            }
            return f;
        });
    }

    private static Anim anim(Fp f, String name) {
        if (f == null) return null;
        Anim a = name == null ? null : f.anims.get(name);
        // Strips a trailing _v plus digits, so attack_1_v2 falls back to attack_1 and then to
        // idle; a null name goes straight to idle.
        if (a == null && name != null) a = f.anims.get(name.replaceFirst("_v\\d+$", ""));
        return a != null ? a : f.anims.get("idle");
    }

    /** 動作在 t tick 的骨架（相鄰兩格混合）。 */
    private static FrostFpSkel.Skel skel(Anim a, float t) {
        int n = a.frames.length;
        // Looping time wraps into 0..len even when negative, and one-shot time is clamped.
        // Example: 4 looping frames, dt 2, len 8, t 11 gives 3 ticks, fid 1.5, so frames 1 and 2
        // are blended half way.
        float fid = a.loop ? ((t % a.len) + a.len) % a.len / a.dt : Math.max(0, Math.min(a.len, t)) / a.dt;
        int i0 = Math.max(0, Math.min(n - 1, (int) Math.floor(fid)));
        // A loop blends its last frame into its first; a one-shot holds its last frame.
        int i1 = a.loop ? (i0 + 1) % n : Math.min(i0 + 1, n - 1);
        return FrostFpSkel.blend(unpack(a.frames[i0]), unpack(a.frames[i1]), Math.max(0, Math.min(1, fid - i0)));
    }

    private static FrostFpSkel.Skel unpack(float[] f) {
        FrostFpSkel.Skel s = new FrostFpSkel.Skel();
        FrostFpSkel.unpack(f, 0, s.R);
        FrostFpSkel.unpack(f, 9, s.L);
        s.sifP.set(f[18], f[19], f[20]);
        // Each frame needs at least 26 floats; the quaternion is normalised here, so the stored
        // values need not be unit length.
        s.sifQ.set(f[21], f[22], f[23], f[24]).normalize();
        s.lw = f[25];
        return s;
    }

    /** 劍在相機空間的位姿 {x, y, z, qx, qy, qz, qw}；沒有格資料回 null。 */
    static float[] pose(Anim a, float t) {
        if (a == null || a.frames == null || a.frames.length == 0) return null;
        return FrostFpSkel.pose(skel(a, t), true).sword();
    }

    static float swordScale() {
        // With no current data, FrostHand.FROST's fp.json supplies the scale.
        Fp f = curFp != null ? curFp : fp(FrostHand.FROST);
        return f != null ? f.swordScale : FrostFpSkel.SWORD;
    }

    // ───────── tick ─────────

    static void tick(class_310 mc) {
        ticks++;
        class_746 p = mc.field_1724;
        // Clearing held and cur makes the render, HUD and world hooks return early.
        if (p == null) { held = null; cur = null; FrostFpVfx.tick(null, 0); return; }
        HandWeapon w = cfg().weaponHandheld && FrostHand.ready() ? FrostHand.weaponOf(p.method_6047()) : null;
        // A sheath starts only on the tick a weapon with fp data leaves the hand; while any weapon
        // is held sheathStart stays at -1000.
        if (w == null && held != null && held.hasFp) { sheathStart = ticks; lastW = held; } // 收劍
        if (w != null) { sheathStart = -1000; lastW = w; }
        held = w;
        curFp = fp(w != null ? w : lastW);
        FrostHand.St s = FrostHand.active(p);
        String name = s != null ? s.action : null;
        // A new action sequence restarts the clip and clears hit stop. Otherwise hit stop counts
        // down first, and t advances only once it reaches 0, which freezes the clip for HIT_STOP
        // ticks after a hit.
        if (s != null && s.actionSeq != seq) { seq = s.actionSeq; t = 0; hitStop = 0; FrostFpVfx.reset(); }
        else if (hitStop > 0) hitStop--;
        else t++;
        cur = name == null ? anim(curFp, "idle") : anim(curFp, name);
        // 待機沿用自己的時鐘循環
        if (name == null && cur != null) t = ticks;
        FrostFpVfx.tick(w != null ? cur : null, t);
        // Shake loses a quarter each tick and snaps to 0 below 0.01; 0.4 reaches 0 after 13 ticks.
        shakeO = shake; shake *= 0.75f; if (shake < 0.01f) shake = 0;
        glow *= 0.8f;
        // 視角延遲：手臂落後視角，每 tick 追上一半
        lagYaw += net.minecraft.class_3532.method_15393(p.method_36454() - lagYaw) * 0.5f;
        lagPitch += (p.method_36455() - lagPitch) * 0.5f;
    }

    /**
     * During hit stop partial is ignored so the frozen pose does not creep between ticks.
     */
    private static float now(float partial) { return hitStop > 0 ? t : t + partial; }

    // ───────── 第一人稱手與劍 ─────────

    /** 收劍中：換掉武器後 sheathTicks 內仍由這裡畫（劍往下收）。 */
    public static boolean sheathing(class_742 player, float partial) {
        Fp f = fp(lastW);
        // True only while nothing is held and fewer than sheathTicks ticks have passed since the
        // weapon left the hand.
        return held == null && f != null && ticks + partial - sheathStart < f.sheathTicks;
    }

    /** 收劍後新拿的物品從下方升起。 */
    public static float equipAfterSheath(class_742 player, float equip, float partial) {
        Fp f = fp(lastW);
        if (f == null || held != null) return equip;
        // since counts from the end of the sheath; 3 ticks after it ends, equip is at least 1 -
        // 3/6 = 0.5, and after RISE ticks equip passes through unchanged.
        float since = ticks + partial - sheathStart - f.sheathTicks;
        return since >= 0 && since < RISE ? Math.max(equip, 1f - since / RISE) : equip;
    }

    /** 畫第一人稱雙手與劍；沒有資料回 false（交回原版）。 */
    public static boolean renderHand(class_4587 ps, class_11659 collector, int light, float partial) {
        class_746 p = class_310.method_1551().field_1724;
        HandWeapon w = held != null ? held : lastW;
        Fp f = fp(w);
        if (p == null || f == null) return false;
        boolean sheath = held == null;
        Anim a = sheath ? anim(f, "sheath") : cur;
        if (a == null || a.frames == null || a.frames.length == 0) return false;
        // The sheath clip is timed from sheathStart rather than from t.
        float at = sheath ? ticks + partial - sheathStart : now(partial);
        FrostFpSkel.Skel sk = skel(a, at);
        FrostFpSkel.Pose pose = FrostFpSkel.pose(sk, true);
        if (DevFrost.DEV) { FrostFpSkel.where = a.name + "@" + (int) at; FrostFpSkel.measure(sk, pose); }
        ps.method_22903();
        // 沒有 sheath 動作：待機姿勢往下沉出畫面
        if (sheath && !"sheath".equals(a.name)) ps.method_46416(0, -0.6f * Math.min(1f, at / f.sheathTicks), 0);
        if (cfg().frostFpViewLag) {
            // The yaw and pitch gaps between the view and the lagging values are each bounded by
            // -10 and 10 and scaled by 0.3 before the rotation.
            float dy = net.minecraft.class_3532.method_15363(net.minecraft.class_3532.method_15393(p.method_36454() - lagYaw), -10f, 10f);
            float dx = net.minecraft.class_3532.method_15363(p.method_36455() - lagPitch, -10f, 10f);
            ps.method_22907(new Quaternionf().rotationXYZ((float) Math.toRadians(dx * 0.3f), (float) Math.toRadians(dy * 0.3f), 0));
        }
        FrostFpArms.render(ps, collector, light, pose.arms(), FrostFpSkel.K);
        float[] sw = pose.sword();
        float s = f.swordScale;
        // The inner push scopes the sword's translation, rotation and scale, so the effects drawn
        // after its pop use the arm frame again.
        ps.method_22903();
        ps.method_46416(sw[0], sw[1], sw[2]);
        ps.method_22907(new Quaternionf(sw[3], sw[4], sw[5], sw[6]));
        ps.method_22905(s, s, s);
        if (w.swordFp != null) FrostHand.submitMesh(ps, collector, light, w.swordFp);
        else FrostHand.submitSword(ps, collector, light, w);
        if (w.frostFeel && glow > 0.02f) FrostFpVfx.bladeFrost(ps, collector, glow);
        ps.method_22909();
        FrostFpVfx.drawSwordFx(ps, collector, sw, s, ticks + partial, partial);
        FrostFpVfx.drawParticles(ps, collector, partial);
        ps.method_22909();
        return true;
    }

    // ───────── 鏡頭 ─────────

    /** 招式前推：命中前推到 push 格，之後收回；無則 null。 */
    public static class_243 camPush(float partial) {
        class_746 p = class_310.method_1551().field_1724;
        if (p == null || held == null || cur == null || cur.push == 0 || Float.isNaN(cur.hitTick)) return null;
        float at = now(partial);
        // k rises from 0 to 1 up to hitTick, then falls back to 0 by len; with hitTick 4 and len
        // 12, at 8 k is 1 - 4/8 = 0.5. max(1, …) avoids division by zero when hitTick is 0 or
        // equals len.
        float k = at < cur.hitTick ? at / Math.max(1f, cur.hitTick)
                : 1f - (at - cur.hitTick) / Math.max(1f, cur.len - cur.hitTick);
        if (k <= 0f) return null;
        double d = cur.push * Math.min(1f, k), yaw = Math.toRadians(p.method_36454());
        // A horizontal offset of length d along the facing yaw.
        return new class_243(-Math.sin(yaw) * d, 0, Math.cos(yaw) * d);
    }

    /** 畫面震動，強度依 frostShake（0–100）。 */
    public static void applyShake(class_4587 ps, float partial) {
        // Interpolates between the previous and current shake and scales by frostShake as a
        // percentage; at 50, a shake of 0.4 gives amp 0.2 and so up to 0.5 degrees of roll.
        float amp = (shakeO + (shake - shakeO) * partial) * cfg().frostShake / 100f;
        if (amp <= 0.001f) return;
        float ph = (ticks + partial) * 2.7f, deg = 2.5f * amp;
        ps.method_22907(new Quaternionf().rotationXYZ((float) Math.toRadians(Math.cos(ph * 1.3f) * deg * 0.6f),
                0, (float) Math.toRadians(Math.sin(ph) * deg)));
    }

    // ───────── 命中確認 ─────────

    /** 伺服器的傷害事件：自己打中別人時給停頓、標記、音效、星光。 */
    public static void onDamage(int entityId, int causeId) {
        class_746 p = class_310.method_1551().field_1724;
        // Reacts only when a weapon is held, the cause is this player and the damaged entity is
        // someone else.
        if (p == null || held == null || causeId != p.method_5628() || entityId == p.method_5628()) return;
        FpMapConfig c = cfg();
        if (c.frostHitStop) hitStop = HIT_STOP;
        if (c.frostHitMarker) markerAt = ticks;
        if (c.frostHitSound)
            p.method_5783(class_3414.method_47908(class_2960.method_60655("minecraft", "entity.player.attack.strong")), 0.5f, 0.8f);
        // Keeps the larger of the current shake and the clip's, or 0.4 when the clip has none, so
        // a later hit never lowers it.
        shake = Math.max(shake, cur != null && cur.shake > 0 ? cur.shake : 0.4f);
        glow = 0.8f;
        if (c.frostFpTrail) {
            FrostFpVfx.hitSparkles(ticks);
            // The burst uses the sword pose at the current t, and only for slam clips.
            float[] sw = cur != null && cur.slam ? pose(cur, t) : null;
            if (sw != null) FrostFpVfx.slamBurst(sw, swordScale());
        }
    }

    // ───────── 範圍 ─────────

    private static float range(HandWeapon w) {
        // Priority is aim, then swingRange unless NaN, then arcRange; cone follows the same order
        // with swingAngle used only when above 0.
        return w.aim != null ? w.aim[0] : !Float.isNaN(w.swingRange) ? w.swingRange : w.arcRange;
    }

    private static float cone(HandWeapon w) {
        return w.aim != null ? w.aim[2] : w.swingAngle > 0 ? w.swingAngle : w.arcAngle;
    }

    /** 與玩家水平距離 ≤ r、偏離朝向 ≤ deg/2 的活物數。 */
    private static int targets(class_746 p, float r, float deg) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0;
        int n = 0;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e == p || !(e instanceof class_1309 le) || !le.method_5805()) continue;
            // Distance is horizontal only, so targets above or below still count.
            if (Math.abs(off(p, e)) <= deg / 2f && dist(p, e) <= r) n++;
        }
        return n;
    }

    private static double dist(class_1297 p, class_1297 e) {
        class_243 a = p.method_73189(), b = e.method_73189();
        return Math.hypot(b.field_1352 - a.field_1352, b.field_1350 - a.field_1350);
    }

    /** 目標相對朝向的水平角（度，右正）。 */
    private static float off(class_746 p, class_1297 e) {
        class_243 a = p.method_73189(), b = e.method_73189();
        // atan2 of -dx and dz gives a heading in degrees, which is then wrapped relative to the
        // player's yaw.
        float to = (float) Math.toDegrees(Math.atan2(-(b.field_1352 - a.field_1352), b.field_1350 - a.field_1350));
        return net.minecraft.class_3532.method_15393(to - p.method_36454());
    }

    // ───────── HUD ─────────

    public static void drawHud(class_332 g, class_9779 delta) {
        class_746 p = class_310.method_1551().field_1724;
        if (p == null || held == null) return;
        FpMapConfig c = cfg();
        int cx = g.method_51421() / 2, cy = g.method_51443() / 2;
        // 命中標記：準心四角
        int age = ticks - markerAt;
        if (c.frostHitMarker && age >= 0 && age < MARKER) {
            // Alpha fades linearly: 255 at age 0 and 127 at age 3.
            int col = (int) (255 * (1f - age / (float) MARKER)) << 24 | 0xFFFFFF;
            for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
                int x = cx + sx * 5, y = cy + sy * 5;
                g.method_25294(Math.min(x, x + sx * 3), y, Math.max(x, x + sx * 3) + 1, y + 1, col);
                g.method_25294(x, Math.min(y, y + sy * 3), x + 1, Math.max(y, y + sy * 3) + 1, col);
            }
        }
        float r = range(held), deg = cone(held);
        // acting requires both an active state and a named action.
        boolean acting = FrostHand.active(p) != null && FrostHand.active(p).action != null;
        // 範圍準心：右下小三角
        if (c.rangeCrosshair && targets(p, r, deg) > 0)
            for (int i = 0; i < 4; i++) g.method_25294(cx + 5 + i, cy + 8 - i, cx + 9, cy + 9 - i, 0xE079DAFF);
        // 可命中目標：畫面外的箭頭（0＝出招時、1＝一直、2＝關）
        if (c.frostPips == 1 || c.frostPips == 0 && acting) {
            class_310 mc = class_310.method_1551();
            for (class_1297 e : mc.field_1687.method_18112()) {
                if (e == p || !(e instanceof class_1309 le) || !le.method_5805() || dist(p, e) > r) continue;
                float o = off(p, e);
                // Targets within 35 degrees of facing get no arrow; positive offsets draw it at
                // the right edge, negative ones at the left.
                if (Math.abs(o) < 35f) continue;
                int x = o > 0 ? g.method_51421() - 8 : 4;
                for (int i = 0; i < 4; i++) {
                    int xi = o > 0 ? x + i : x + 3 - i;
                    g.method_25294(xi, cy - 3 + i, xi + 1, cy + 4 - i, 0xC0FFD060);
                }
            }
        }
    }

    // ───────── 世界：預警扇形、重擊落點圈、攻擊距離 ─────────

    public static void drawWorld(class_4587 ps, class_4597 buffers, class_243 cam, float partial) {
        class_746 p = class_310.method_1551().field_1724;
        if (p == null || held == null) return;
        FpMapConfig c = cfg();
        FrostHand.St s = FrostHand.active(p);
        boolean acting = s != null && s.action != null;
        float r = range(held), deg = cone(held);
        boolean fan = c.frostTelegraph && acting;
        // The slam ring shows only until t passes hitTick.
        boolean slam = c.frostSlamTelegraph && acting && cur != null && cur.slam && !Float.isNaN(cur.hitTick) && t <= cur.hitTick;
        if (!fan && !slam && !c.frostReach) return;
        class_243 pos = p.method_30950(partial);
        ps.method_22903();
        // Lifted 0.02 above the position and turned by the player's yaw, so angle 0 in arc follows
        // the facing.
        ps.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351 + 0.02, pos.field_1350 - cam.field_1350);
        ps.method_22907(new Quaternionf().rotationY((float) Math.toRadians(-p.method_36454())));
        class_4588 vc = buffers.method_73477(class_12249.method_75988(WHITE, true));
        class_4587.class_4665 pose = ps.method_23760();
        if (fan) {
            // After hitTick the fan switches to telegraphCutColor unless the weapon uses one
            // colour.
            boolean cut = !held.telegraphSingleColor && cur != null && !Float.isNaN(cur.hitTick) && t > cur.hitTick;
            int col = 0x60000000 | (cut ? held.telegraphCutColor : held.telegraphColor);
            arc(vc, pose, 0.3f, r, deg, 0f, col);
        }
        if (slam) {
            float k = Math.max(0f, Math.min(1f, t / Math.max(1f, cur.hitTick)));
            // The ring grows with k toward hitTick, centred 0.6 × r ahead; at k 0.5 it spans
            // radius 0.45 to 0.55.
            arc(vc, pose, 0.9f * k, 1f * k + 0.05f, 360f, r * 0.6f, 0x80000000 | held.telegraphColor);
        }
        if (c.frostReach) arc(vc, pose, r - 0.04f, r, deg, 0f, 0x5079DAFF);
        ps.method_22909();
    }

    /** 地面環帶：圓心在前方 ahead 格，半徑 r0..r1，以前方為中心張 deg 度。 */
    private static void arc(class_4588 vc, class_4587.class_4665 pose, float r0, float r1, float deg, float ahead, int col) {
        // 24 quads per band, each from r0 to r1 across one angle step; a full 360-degree ring uses
        // 15-degree steps.
        int n = 24;
        float span = (float) Math.toRadians(deg);
        for (int i = 0; i < n; i++) {
            float a0 = -span / 2 + span * i / n, a1 = -span / 2 + span * (i + 1) / n;
            float[][] q = {{r0, a0}, {r1, a0}, {r1, a1}, {r0, a1}};
            for (int k = 0; k < 4; k++) {
                float rr = q[k][0], aa = q[k][1];
                // Angle 0 lies on +z, shifted forward by ahead; positive angles move toward -x.
                vc.method_56824(pose, (float) -Math.sin(aa) * rr, 0, (float) Math.cos(aa) * rr + ahead).method_39415(col)
                        .method_22913(0.5f, 0.5f).method_22922(class_4608.field_21444).method_60803(0xF000F0)
                        .method_60831(pose, 0, 1, 0);
            }
        }
    }

    /** 目前的第一人稱動作（DEV 用）。 */
    static Anim current() { return cur; }
}
