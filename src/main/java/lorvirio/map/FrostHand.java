/*
 * Runs the third-person handheld weapons: it loads the weapon list once, keeps one St per avatar
 * in a weak map, and turns server move messages into timed animation playback. tick runs every
 * client tick to track what each avatar holds, end finished actions, expire floating-version
 * hand-offs and drop idle states. sample then evaluates the pose for a render time, blending from
 * the snapshot taken at the last start, stop or hold change. The render hooks (hideHandItem,
 * drawFirstPerson, hideMeg, drawn) read that shared state to decide who draws what, and the submit
 * methods emit sword quads under a pose set by the apply methods.
 */
package lorvirio.map;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 第三人稱手持武器：武器清單、每位玩家的動作播放狀態、劍的繪製。
 * <p>
 * 每格資料（frameLength 個數）：0-5 身體 rot3/pos3、6-8 軀幹、9-11 頭、12-18 右臂（rot3, bend, pos3）、
 * 19-25 左臂、26-29 右腿（rot3, bend）、30-33 左腿、34 右手有劍（≥0.5）、35-40 劍相對所掛部位 pos3/rot3、
 * 41-46 劍在身體空間 pos3/rot3；雙持時 64 左手有武器、65-70 左武器 pos3/rot3。
 * moving 每格 18 數：0-2 軀幹、3-9 右臂、10-16 左臂、17 身體前傾。armsRigid 每格 26 數：雙臂 12-25＋劍 35-46。
 */
public final class FrostHand {
    private FrostHand() {}

    /** 舊做法：劍一律掛在右前臂上（預設關）。 */
    static boolean LEGACY;
    /** render state → avatar；由 FrostRender 設定。 */
    public static Function<Object, class_11890> avatarOfState = s -> null;

    /**
     * Stays null until the first weapons() call, which also sets FROST.
     */
    private static List<HandWeapon> weapons;
    /** 霜王巨劍：第一把 frostFeel 的武器，沒有就取第一把。 */
    static HandWeapon FROST;
    /**
     * Weak keys let an entry disappear once its avatar object is no longer reachable; tick also
     * clears the whole map when there is no world.
     */
    private static final Map<class_11890, St> STATES = new WeakHashMap<>();
    /**
     * TICK turns ticks into the seconds that Anim lengths use (20 ticks = 1 s); SWAP_TICKS is the
     * glove scale duration and FADE_OUT the blend length when holding starts or stops.
     */
    private static final float TICK = 0.05f, SWAP_TICKS = 4f, FADE_OUT = 4f;

    /** 單一玩家的手持狀態；時間一律以 tick 計（age + partial）。 */
    static final class St {
        HandWeapon w;
        boolean holding, megMode, locoActive, rigid;
        String action, trail;
        Anim curAn;
        int actionSeq;
        /**
         * sampleT starts as NaN so the first sample never hits the cache (NaN equals nothing);
         * fadeStart and swapT start far in the past so the first blend and swap factors are
         * already complete.
         */
        double actionStart, trailStart, sampleT = Double.NaN, fadeStart = -1e9, swapT = -1e9;
        float fadeLen = 2f, fullW, mwRender, curMby, curLt;
        /**
         * 90 slots cover the frame layout up to the left weapon at 65-70; slots past an Anim's fl
         * are zeroed by frame.
         */
        final float[] cur = new float[90], curMv = new float[18];
        private final float[] from = new float[90], fromMv = new float[18];
        private float wFrom, wTo;
        private int megUntil;
        private String devLast;
    }

    /** 一段動作（由 HandWeapon 自 anims.json 填入）。 */
    static final class Anim {
        String name, trail, dir;
        float length, dt, hit = Float.NaN;
        boolean loop, hold, upperOnly, full, big, mvLeftGait;
        float[] f, mv, mby, pierce, pierceC, arcKnuckle, bow, aRigid, mvRigid;
        int fl, n;
        char trailHand, arcPlane, arcFrom;
        float arcT = Float.NaN, pierceT0, pierceW;
        float[][] piercePts, fistPath;
    }

    /** 刀光貼圖序列（由 HandWeapon 自 trail.json 填入）。 */
    static final class Trail {
        class_2960 texture;
        int cols, rows, cell;
        float H, length;
        float[] c, X, n, Z, offs, times;
        int[][] cells;
    }

    /** 顯示實體上快取的「是不是浮空武器」旗標（ItemDisplayFrostMixin 實作）。 */
    public interface MegFlag {
        Object lorvirio$frostKey();
        boolean lorvirio$frost();
        void lorvirio$setFrost(Object key, boolean frost);
    }

    // ───────── 武器清單 ─────────

    private static List<HandWeapon> weapons() {
        // Loaded once; FROST becomes the first frostFeel weapon, else the first weapon, and stays
        // null on an empty list.
        if (weapons == null) {
            weapons = HandWeapon.loadAll();
            for (HandWeapon w : weapons) if (w.frostFeel) { FROST = w; break; }
            if (FROST == null && !weapons.isEmpty()) FROST = weapons.get(0);
        }
        return weapons;
    }

    /**
     * Calling ready() is enough to trigger the load.
     */
    static boolean ready() { return !weapons().isEmpty(); }

    private static boolean handheld() { return FpMapClient.config().weaponHandheld; }

    /** 手上這疊是哪把武器；id 先看 item_model，再看登錄 id；設了 iaCmd 還要 custom_model_data 相符。 */
    static HandWeapon weaponOf(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        class_2960 model = stack.method_58694(class_9334.field_54199);
        String rid = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        for (HandWeapon w : weapons()) {
            // A weapon matches when either the item_model id or the registry id matches it.
            if (!(model != null && w.matchesId(model.toString())) && !w.matchesId(rid)) continue;
            // With iaCmd set, the stack's component must equal one holding exactly that single
            // float, so any extra values also fail the match.
            if (!Float.isNaN(w.iaCmd) && !new class_9280(List.of(w.iaCmd), List.of(), List.of(), List.of())
                    .equals(stack.method_58694(class_9334.field_49637))) continue;
            return w;
        }
        return null;
    }

    public static class_11890 avatarOf(Object state) { return avatarOfState.apply(state); }

    /** 手持版開著且拿的是武器：原版手上物品不畫。 */
    public static boolean hideHandItem(class_11890 holder, class_1799 stack) {
        if (!handheld() || !ready()) return false;
        if (weaponOf(stack) != null) return true;
        // 雙手武器：副手物品也收起
        HandWeapon main = weaponOf(holder.method_6047());
        // The offhand stack is hidden only when it is the very same object (==) as the holder's
        // offhand stack.
        return main != null && main.hideOffhand && stack == holder.method_6079();
    }

    /** 第一人稱由 FrostFp 畫：手持版開著、武器有第一人稱資料、不在浮空版動作中。 */
    public static boolean drawFirstPerson(class_742 player, class_1799 stack) {
        if (!handheld() || !ready()) return false;
        HandWeapon w = weaponOf(stack);
        if (w == null || !w.hasFp) return false;
        // No state, or a state not in floating mode, leaves first person to FrostFp.
        St s = STATES.get(player);
        return s == null || !s.megMode;
    }

    /** 伺服器的浮空武器（顯示實體）：手持版接手時藏起來，浮空版動作進行中則照常顯示。 */
    public static boolean hideMeg(class_8113.class_8122 d) {
        if (!handheld() || !ready()) return false;
        class_1799 st = d.method_48896();
        boolean frost;
        // The cast to Object lets instanceof test for the interface a mixin adds; the cached flag
        // is reused while the key is the same stack object.
        if ((Object) d instanceof MegFlag f) {
            // 物品換了才重算
            if (f.lorvirio$frostKey() == st) frost = f.lorvirio$frost();
            else { frost = isMeg(st); f.lorvirio$setFrost(st, frost); }
        } else frost = isMeg(st);
        if (!frost) return false;
        // Any avatar in floating mode keeps every floating weapon visible, not only its own.
        for (St s : STATES.values()) if (s.megMode) return false;
        return true;
    }

    private static boolean isMeg(class_1799 st) {
        if (st == null || st.method_7960()) return false;
        class_2960 model = st.method_58694(class_9334.field_54199);
        if (model == null) return false;
        // A model matches when its path contains any weapon's megPrefix.
        for (HandWeapon w : weapons()) if (model.method_12832().contains(w.megPrefix)) return true;
        return false;
    }

    // ───────── 狀態與播放 ─────────

    static St active(class_11890 a) {
        St s = STATES.get(a);
        // A state without a weapon yet counts as inactive.
        return s != null && s.w != null ? s : null;
    }

    /** 劍由 SwordLayer 畫（不是浮空版）。 */
    static boolean drawn(class_11890 a) {
        St s = active(a);
        return s != null && handheld() && !s.megMode && (s.holding || s.action != null);
    }

    /**
     * Creates the state on first use.
     */
    private static St state(class_11890 a) { return STATES.computeIfAbsent(a, k -> new St()); }

    /** 伺服器的武器招式訊息（wpn_&lt;武器&gt;_&lt;招式&gt;）；不是武器訊息回 false。 */
    public static boolean onMessage(class_11890 a, String msg) {
        // The first weapon whose msgPrefix matches wins; the remainder is the move name, mapped
        // through alias.
        for (HandWeapon w : weapons()) {
            if (!msg.startsWith(w.msgPrefix)) continue;
            String name = msg.substring(w.msgPrefix.length());
            name = w.alias.getOrDefault(name, name);
            St s = state(a);
            s.w = w;
            double now = a.field_6012;
            // swapT is reset only on entering floating mode, so the scale-down runs once; megUntil
            // is counted from now, and a non-positive length falls back to 20 ticks.
            if (w.megFallback(name)) { // 這招交給浮空版
                if (!s.megMode) s.swapT = now;
                s.megMode = true;
                int len = w.megLength(name);
                s.megUntil = a.field_6012 + (len > 0 ? len : 20);
                return true;
            }
            Anim an = w.anims.get(name);
            // Drops a trailing variant suffix, so "slash_v2" falls back to "slash".
            if (an == null) an = w.anims.get(name.replaceFirst("_v\\d+$", ""));
            if (an == null) {
                FpMapClient.LOG.info("[hand] {} 沒有動作 {}", w.blueprint, name);
                // Still returns true: the message was a weapon message even without an animation.
                return true;
            }
            // Leaving floating mode resets swapT so the glove scales back up.
            if (s.megMode) { s.megMode = false; s.swapT = now; }
            start(s, an, now);
            return true;
        }
        return false;
    }

    /** 其他技能：拿著手持武器時由手持版接手（停下目前動作，不播技能動作檔）。 */
    public static boolean onOtherSkill(class_11890 a) {
        St s = active(a);
        // Returns false when no weapon is held, so the caller handles the skill itself.
        if (s == null || !s.holding || !handheld()) return false;
        if (s.action != null) stop(s, a.field_6012);
        return true;
    }

    private static void start(St s, Anim an, double now) {
        // The snapshot must come before the action changes so the blend starts from the pose last
        // shown.
        snapshot(s, now);
        // actionSeq grows on every start, so replaying the same action is still a new start.
        s.action = an.name; s.actionStart = now; s.actionSeq++;
        // At least 1 tick, which keeps the division in sample finite.
        s.fadeLen = Math.max(1f, s.w.bridgeTicks);
        if (an.trail != null) { s.trail = an.trail; s.trailStart = now; }
    }

    private static void stop(St s, double now) {
        snapshot(s, now);
        s.action = null;
        s.fadeLen = Math.max(1f, s.w.bridgeTicks);
    }

    /** 記下目前姿勢，之後 fadeLen tick 內從它過渡到新動作。 */
    private static void snapshot(St s, double now) {
        // Copies whatever sample last wrote into cur, so the blend starts from the last rendered
        // pose.
        System.arraycopy(s.cur, 0, s.from, 0, s.cur.length);
        System.arraycopy(s.curMv, 0, s.fromMv, 0, s.curMv.length);
        s.wFrom = s.fullW; s.fadeStart = now;
    }

    /** 每 tick：更新每位玩家手上的武器、動作結束、浮空版逾時。 */
    static void tick(class_310 mc) {
        // No world: every state is dropped.
        if (mc.field_1687 == null) { STATES.clear(); return; }
        if (!ready()) return;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_11890 a)) continue;
            HandWeapon w = weaponOf(a.method_6047());
            // New states are created only for avatars holding a weapon; others only keep an
            // existing one.
            St s = w != null ? state(a) : STATES.get(a);
            if (s == null) continue;
            int age = a.field_6012;
            // Switching weapons cancels the action with no blend.
            if (w != null && s.w != w) { s.w = w; s.action = null; }
            // A hold change snapshots the pose and blends over FADE_OUT ticks, ramping fullW to 1
            // or 0.
            if (s.holding != (w != null)) { snapshot(s, age); s.fadeLen = FADE_OUT; s.holding = w != null; }
            s.rigid = BendMesh.shaderArmor(a.method_6118(class_1304.field_6174));
            if (s.megMode && age >= s.megUntil) { s.megMode = false; s.swapT = age; }
            Anim an = s.action == null ? null : s.w.anims.get(s.action);
            // A missing animation ends at once; a non-loop, non-hold one ends when elapsed ticks ×
            // TICK reach length, e.g. 1.5 s ends after 30 ticks.
            if (s.action != null && (an == null || !an.loop && !an.hold && (age - s.actionStart) * TICK >= an.length))
                stop(s, age);
            // 沒拿、沒動作、已淡出：丟掉
            if (!s.holding && s.action == null && age - s.fadeStart >= s.fadeLen) STATES.remove(a);
        }
    }

    /** 取樣渲染時刻的姿勢（同一時刻只算一次）；沒有手持狀態回 null。 */
    static St sample(class_11890 a, float partial) {
        St s = active(a);
        if (s == null) return null;
        // Fractional render time; a second call for the same time returns the cached pose.
        double t = a.field_6012 + partial;
        if (t == s.sampleT) return s;
        s.sampleT = t;
        // Picks the current action, else "idle" while holding, else nothing, which fades out.
        Anim an = s.action != null ? s.w.anims.get(s.action) : s.holding ? s.w.anims.get("idle") : null;
        s.wTo = an != null ? 1f : 0f;
        // Blend progress, e.g. fadeLen 4 and 2 ticks after fadeStart gives u = 0.5.
        float u = (float) Math.max(0, Math.min(1, (t - s.fadeStart) / s.fadeLen));
        s.fullW = s.wFrom + (s.wTo - s.wFrom) * u;
        s.curAn = an;
        // With no animation cur is left as it is, so the last pose holds while fullW falls to 0.
        if (an == null) { s.curLt = 0; return s; } // 淡出：姿勢停在最後一格
        // Action time runs from actionStart, while idle uses absolute time so its loop never
        // restarts; both are converted to seconds.
        double lt = (s.action != null ? t - s.actionStart : t) * TICK;
        s.curLt = (float) lt;
        frame(an, lt, s.cur, s.curMv, s.rigid);
        // mby is read at the frame at or before lt, clamped to its own length.
        s.curMby = an.mby == null || an.mby.length == 0 ? 0f : an.mby[Math.min(an.mby.length - 1, index(an, lt))];
        if (u < 1f) { // 從前一個姿勢過渡
            // Slots 34 and 64 are on/off flags and take the target value without blending.
            for (int i = 0; i < s.cur.length; i++) if (i != 34 && i != 64) s.cur[i] = s.from[i] + (s.cur[i] - s.from[i]) * u;
            for (int i = 0; i < s.curMv.length; i++) s.curMv[i] = s.fromMv[i] + (s.curMv[i] - s.fromMv[i]) * u;
        }
        return s;
    }

    private static double clampT(Anim an, double t) {
        // Looping time wraps with a double modulo that also handles negatives (t = -0.5, length 2
        // gives 1.5); otherwise it is clamped to [0, length].
        return an.loop && an.length > 0 ? ((t % an.length) + an.length) % an.length : Math.max(0, Math.min(an.length, t));
    }

    private static int index(Anim an, double t) {
        // Floor of time over frame step, clamped to valid frames; dt ≤ 0 always gives frame 0.
        return an.dt > 0 ? Math.max(0, Math.min(an.n - 1, (int) Math.floor(clampT(an, t) / an.dt))) : 0;
    }

    /** 動作在 t 秒的一格：線性內插（劍的角度走 slerp）；rigid 時雙臂與劍改用 armsRigid。 */
    static void frame(Anim an, double t, float[] out, float[] outMv, boolean rigid) {
        // With no frames, out and outMv keep their old values.
        if (an.n <= 0) return;
        double fid = an.dt > 0 ? clampT(an, t) / an.dt : 0;
        int i0 = Math.max(0, Math.min(an.n - 1, (int) Math.floor(fid)));
        // A loop blends the last frame into the first; otherwise the last frame holds.
        int i1 = an.loop ? (i0 + 1) % an.n : Math.min(i0 + 1, an.n - 1);
        // E.g. fid 3.25 gives i0 3, i1 4, u 0.25.
        float u = (float) Math.max(0, Math.min(1, fid - i0));
        // Only the first fl values come from the data; the rest are zeroed.
        int fl = an.fl, m = Math.min(fl, out.length);
        for (int k = 0; k < m; k++) out[k] = an.f[i0 * fl + k] + (an.f[i1 * fl + k] - an.f[i0 * fl + k]) * u;
        for (int k = m; k < out.length; k++) out[k] = 0f;
        // 有劍與否不內插
        if (m > 34) out[34] = an.f[(u < 0.5f ? i0 : i1) * fl + 34];
        if (m > 64) out[64] = an.f[(u < 0.5f ? i0 : i1) * fl + 64];
        // The rotation triples at 38, 44 and 68 are overwritten by a quaternion blend, only when
        // the triple fits inside the copied range.
        for (int o : new int[]{38, 44, 68}) if (o + 3 <= m) slerpEuler(an.f, i0 * fl + o, an.f, i1 * fl + o, u, out, o);
        // aRigid holds 26 values per frame, read with the same frame indices as f: k 0-13 map to
        // slots 12-25 and k 14-25 to 35-46.
        if (rigid && an.aRigid != null) {
            for (int k = 0; k < 26; k++) {
                float v = an.aRigid[i0 * 26 + k] + (an.aRigid[i1 * 26 + k] - an.aRigid[i0 * 26 + k]) * u;
                int o = k < 14 ? 12 + k : 35 + k - 14;
                if (o < out.length) out[o] = v;
            }
        }
        // Movement frames beyond the mv data clamp to its last frame; no mv data zeroes outMv.
        float[] mv = rigid && an.mvRigid != null ? an.mvRigid : an.mv;
        int mn = mv == null ? 0 : mv.length / 18;
        if (mn == 0) { java.util.Arrays.fill(outMv, 0f); return; }
        int j0 = Math.min(i0, mn - 1), j1 = Math.min(i1, mn - 1);
        for (int k = 0; k < 18 && k < outMv.length; k++) outMv[k] = mv[j0 * 18 + k] + (mv[j1 * 18 + k] - mv[j0 * 18 + k]) * u;
    }

    /** 兩組 Euler 角（x, y, z，套用順序 ZYX）走四元數最短路徑內插。 */
    static void slerpEuler(float[] a, int ia, float[] b, int ib, float w, float[] out, int io) {
        Quaternionf qa = new Quaternionf().rotationZYX(a[ia + 2], a[ia + 1], a[ia]);
        Quaternionf qb = new Quaternionf().rotationZYX(b[ib + 2], b[ib + 1], b[ib]);
        // q and -q are the same rotation; flipping qb when the dot product is negative keeps the
        // blend on the shorter arc.
        if (qa.dot(qb) < 0) qb.set(-qb.x, -qb.y, -qb.z, -qb.w);
        Vector3f e = qa.slerp(qb, w).normalize().getEulerAnglesZYX(new Vector3f());
        out[io] = e.x; out[io + 1] = e.y; out[io + 2] = e.z;
    }

    /** 拖影 lag 在 t（tick）時是否可見：落在刀跡窗 [from, to] 內且未過截止。 */
    static boolean ghostOn(float[] win, float t, int lag) {
        // win holds the trail window start, end and a cutoff; e.g. win {5, 10, 12}, lag 2, t 8
        // looks back to 6, inside the window and before 12, so it shows.
        return lag > 0 && t - lag >= win[0] && t - lag <= win[1] && t < win[2];
    }

    /** 換手縮放 0..1：切到浮空版後 SWAP_TICKS 內縮到 0，切回手持版時再放大。 */
    static float gloveSwap(St s, double t) {
        // E.g. 2 ticks after swapT u is 0.5, giving scale 0.5 in either direction.
        float u = (float) Math.max(0, Math.min(1, (t - s.swapT) / SWAP_TICKS));
        return s.megMode ? 1f - u : u;
    }

    /** DEV：手持／浮空／換手狀態一變就記一筆。 */
    static void devSwapLog(class_11890 a, St s, float partial) {
        St st = s != null ? s : active(a);
        if (st == null) return;
        double t = a.field_6012 + partial;
        // Logs only when this summary string differs from the last one logged.
        String now = "drawn=" + drawn(a) + " meg=" + st.megMode + " k=" + (gloveSwap(st, t) > 0f) + " action=" + st.action;
        if (now.equals(st.devLast)) return;
        st.devLast = now;
        FpMapClient.LOG.info("[devfrost] {} {}", a.method_5477().getString(), now);
    }

    // ───────── 繪製 ─────────

    private static void place(class_4587 ps, float[] c, int o, float scale) {
        // Positions are in model pixels, hence /16; rotation uses ZYX with x, y, z stored at
        // o+3..o+5; scale/16 makes later coordinates sword-model pixels.
        ps.method_46416(c[o] / 16f, c[o + 1] / 16f, c[o + 2] / 16f);
        ps.method_22907(new Quaternionf().rotationZYX(c[o + 5], c[o + 4], c[o + 3]));
        ps.method_22905(scale / 16f, scale / 16f, scale / 16f);
    }

    /** 劍相對所掛部位（右臂或身體），之後的座標是劍模型的像素。 */
    static void applySwordLocal(class_4587 ps, float[] cur, HandWeapon w) { place(ps, cur, 35, w.swordScale); }

    static void applyLeftLocal(class_4587 ps, float[] cur, HandWeapon w) { place(ps, cur, 65, w.sword2Scale); }

    /** 劍在身體空間的位姿。 */
    static void applySwordBody(class_4587 ps, float[] cur, HandWeapon w) { place(ps, cur, 41, w.swordScale); }

    static void submitSword(class_4587 ps, class_11659 collector, int light, HandWeapon w) {
        quads(ps, collector, light, w.swordTex, w.swordQuads, -1, false);
    }

    static void submitMesh(class_4587 ps, class_11659 collector, int light, HandWeapon.Mesh m) {
        if (m != null) quads(ps, collector, light, m.tex, m.quads, -1, false);
    }

    /** 拖影：刀身那段 quad 以單色半透明全亮畫出。 */
    static void submitGhost(class_4587 ps, class_11659 collector, HandWeapon w, int argb) {
        float[][][] g = w.ghostQuads();
        class_2960[] tex = new class_2960[g.length];
        java.util.Arrays.fill(tex, FrostFp.WHITE);
        // Ghosts use a white texture tinted by argb, full-bright light and the ghost render type.
        quads(ps, collector, 0xF000F0, tex, g, argb, true);
    }

    /** 每組貼圖一次送出；quad 每角 x, y, z, u, v。 */
    private static void quads(class_4587 ps, class_11659 collector, int light, class_2960[] tex, float[][][] groups,
                              int argb, boolean ghost) {
        // Groups pair with textures by index; extras on either side are skipped.
        for (int i = 0; i < groups.length && i < tex.length; i++) {
            float[][] g = groups[i];
            if (g.length == 0) continue;
            collector.method_73483(ps, ghost ? class_12249.method_75988(tex[i], true) : class_12249.method_76000(tex[i]),
                    (pose, vc) -> {
                for (float[] q : g) {
                    // 法線取兩條對角線的外積
                    Vector3f n = new Vector3f(q[10] - q[0], q[11] - q[1], q[12] - q[2])
                            .cross(q[15] - q[5], q[16] - q[6], q[17] - q[7]);
                    if (n.lengthSquared() < 1e-12f) n.set(0, 1, 0); else n.normalize();
                    // Color -1 is opaque white, so normal swords show their texture unchanged.
                    for (int c = 0; c < 4; c++)
                        vc.method_56824(pose, q[c * 5], q[c * 5 + 1], q[c * 5 + 2]).method_39415(argb)
                                .method_22913(q[c * 5 + 3], q[c * 5 + 4]).method_22922(class_4608.field_21444)
                                .method_60803(light).method_60831(pose, n.x, n.y, n.z);
                }
            });
        }
    }
}
