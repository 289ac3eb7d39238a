/*
 * Loads per-weapon held-item data from classpath JSON under assets/lorvirio/hand/<blueprint>/ into
 * one mutable object per weapon, then answers lookups against it. loadAll reads the weapon names
 * from index.json, builds a HandWeapon for each and calls load. load reads weapon.json,
 * anims.json, sword.json and its optional variants, trail.json, then fp.json, in that order, so
 * anims.json can override some weapon.json values such as aliases and wornIdle. Most lookups try
 * the exact move name first, then retry with a trailing _vN suffix stripped. ghostQuads caches a
 * filtered copy of the main mesh and needs load to have filled swordQuads.
 */
package lorvirio.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;

/**
 * 單一手持武器的資料，一律由 assets/lorvirio/hand/&lt;武器&gt;/ 讀入；缺欄位走預設值。
 */
final class HandWeapon {
    /**
     * Both prefixes are derived in the constructor; for example, blueprint "sword_iron" gives
     * megPrefix "sword_iron/".
     */
    final String blueprint, msgPrefix, megPrefix; // msgPrefix 如 "wpn_sword_iron_"
    /**
     * Required in weapon.json: if the key is missing, load throws, and loadAll then skips this
     * weapon.
     */
    String itemIdSuffix;
    final Set<String> itemIdExact = new HashSet<>();

    /** 武器辨識：itemIdExact 有值時只認精確相等的 id，否則比對 id 末綴 itemIdSuffix。 */
    boolean matchesId(String id) {
        // With itemIdExact empty and suffix "_sword", "iron_sword" matches; once any exact id is
        // listed, the suffix is ignored entirely.
        return itemIdExact.isEmpty()
                ? id.endsWith(itemIdSuffix)
                : itemIdExact.contains(id);
    }
    float iaCmd = Float.NaN;            // NaN＝未設定
    boolean sheathOnBack = true;
    boolean frostFeel;
    boolean fpDataFeel;
    boolean tool;
    String toolStowPrefix = "gather_stow";
    /**
     * Filled first from weapon.json aliases, then from anims.json aliases, so for a duplicate key
     * the anims.json value wins.
     */
    final Map<String, String> alias = new HashMap<>(); // 動畫名別名
    float swordScale = 0.8F;
    float sword2Scale = 0.8F;
    boolean megRest;
    /**
     * Keyed by the anims.json entry name; trails below are keyed by the trail.json entry name.
     */
    final Map<String, FrostHand.Anim> anims = new HashMap<>();
    final Map<String, FrostHand.Trail> trails = new HashMap<>();

    // ---- mesh 原始資料（貼圖＋依貼圖分組的 quads）----
    static final class Mesh { class_2960[] tex; float[][][] quads; }
    /**
     * Always set from the required sword.json; the Mesh fields below stay null when their optional
     * file is absent.
     */
    class_2960[] swordTex; float[][][] swordQuads;   // 主武器
    /**
     * Replaced only when sword.json has a tipLocal array; otherwise it stays at the origin.
     */
    float[] tipLocal = {0,0,0};
    /** weapon.json aim 有 rayRadius 時：{range, rayRadius, coneDeg, greyRange}。 */
    float[] aim;
    /** 招式 id → 起手原點（weapon.json bridge.origins）；整塊缺省＝null。 */
    Map<String, float[]> bridge; float bridgeTicks = 2f, bridgePitchSwitch = 20f, bridgeFpForward = 1.2f;
    Mesh sword2;
    Mesh swordFp;
    Mesh sword2Fp;

    /**
     * Each animation's flat frames array is split into chunks of this many floats to count its
     * frames.
     */
    int frameLength = 64;
    boolean wornIdle;
    boolean leftGait;
    boolean hideOffhand, megSwap;
    float fpMegClear;
    final Set<String> megFallback = new HashSet<>();
    /**
     * Values are rounded on load, so 12.6 is stored as 13.
     */
    final Map<String, Integer> megLengths = new HashMap<>();
    /**
     * Stays null unless fpMegClearWin is a JSON object; null makes fpMegClearAt return true for
     * every move.
     */
    Map<String, int[][]> fpMegClearWin;              // 招式 → 閉區間 [from,to] 清單
    /**
     * ghostLags and ghostAlpha stay null unless fp.json has vfx.afterimage; ghostRgb keeps its
     * default unless that block has a tint.
     */
    int[] ghostLags; float[] ghostAlpha; int ghostRgb = 0xC8DEF5;
    float ghostFromY = 19f;   // 拖影只取頂點 y 都不低於此值的 quad
    /** 招式 → 拖影刀跡窗 [from, to, cut]（tick）。 */
    final Map<String, float[]> ghostWin = new HashMap<>();
    /** 該招式的拖影刀跡窗或 null；查無時去掉 _vN 後綴再查一次。 */
    float[] ghostWin(String anim) {
        // A null move name yields null rather than throwing.
        if (anim == null) return null;
        float[] g = ghostWin.get(anim);
        // The regex strips only a trailing _v plus digits, so "attack_2_v3" retries as "attack_2",
        // while "attack_v2x" is looked up only as given.
        return g != null ? g : ghostWin.get(anim.replaceFirst("_v\\d+$", ""));
    }

    /** 主武器幾何中四個頂點 y 都不低於 ghostFromY 的 quad，第一次呼叫時建立。 */
    float[][][] ghostQuads;
    /**
     * The result is cached and never rebuilt, so a later change to ghostFromY or swordQuads has no
     * effect after the first call. It keeps one group per texture slot, in the same order as
     * swordTex.
     */
    float[][][] ghostQuads() {
        if (ghostQuads == null) {
            ghostQuads = new float[swordQuads.length][][];
            for (int i = 0; i < swordQuads.length; i++) {
                java.util.List<float[]> keep = new java.util.ArrayList<>();
                for (float[] q : swordQuads[i])
                    if (q[1] >= ghostFromY && q[6] >= ghostFromY && q[11] >= ghostFromY && q[16] >= ghostFromY) keep.add(q);
                ghostQuads[i] = keep.toArray(new float[0][]);
            }
        }
        return ghostQuads;
    }
    float walkSwingDeg = 10f, walkSwingGain = -0.4f;

    float trailWidthPx = 1f;
    /**
     * Built from anims.json trail.rampStops entries shaped [t, [r,g,b]]; null when absent.
     */
    float[][] rampStops;       // 每段 {t,r,g,b}
    float[] knuckleLocal;
    /**
     * arcLife -1 marks the absence of an arc block; when the block is present without life, load
     * sets 0.2.
     */
    float arcRange = 3f, arcAngle = 60f, arcLife = -1f, arcOpacity = 0.6f, arcVTop = 1f;
    boolean arcHug;
    /**
     * swingAngle is only meaningful once swingRange is no longer NaN.
     */
    float swingRange = Float.NaN, swingAngle = 0f;  // 揮刀命中錐；NaN＝未設定
    int telegraphColor = 0xFFD060;
    /**
     * No load step reads this color, so it always keeps the default.
     */
    int telegraphCutColor = 0x8FE070;
    /** anims.json 設了 telegraphColor 才為 true。 */
    boolean telegraphSingleColor;
    /**
     * Set only by whether fp.json exists, even if its content holds no afterimage data.
     */
    boolean hasFp;
    /**
     * Set as the last step of load, so every weapon returned by loadAll has it true.
     */
    boolean loaded;

    HandWeapon(String blueprint) { this.blueprint = blueprint; this.msgPrefix = "wpn_" + blueprint + "_"; this.megPrefix = blueprint + "/"; }

    /**
     * A missing resource throws when required and otherwise returns null; the stream is closed by
     * try-with-resources, and a top-level value that is not an object makes getAsJsonObject throw.
     */
    static JsonObject json(String bp, String file, boolean required) throws Exception {
        try (InputStream in = HandWeapon.class.getResourceAsStream("/assets/lorvirio/hand/" + bp + "/" + file)) {
            if (in == null) { if (required) throw new IllegalStateException("缺 hand/" + bp + "/" + file); return null; }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
    /**
     * Expects a JSON array of numbers; a non-array or non-numeric element throws, which aborts the
     * calling load.
     */
    static float[] floats(JsonElement e) {
        JsonArray a = e.getAsJsonArray(); float[] o = new float[a.size()];
        for (int i = 0; i < o.length; i++) o[i] = a.get(i).getAsFloat(); return o;
    }

    /** 依 hand/index.json 載入全部武器；單把讀取失敗只記錄並略過。 */
    static List<HandWeapon> loadAll() {
        // If index.json fails to parse partway through, the names read before the failure are
        // still loaded; if it is missing, the result is an empty list.
        List<HandWeapon> out = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try (InputStream in = HandWeapon.class.getResourceAsStream("/assets/lorvirio/hand/index.json")) {
            if (in == null) throw new IllegalStateException("缺 hand/index.json");
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("weapons")) names.add(e.getAsString());
        } catch (Exception ex) {
            FpMapClient.LOG.warn("[hand] 武器清單讀取失敗：{}", ex.toString());
        }
        // Each weapon loads independently: one that throws is logged and left out, and the rest
        // still load.
        for (String bp : names) {
            HandWeapon w = new HandWeapon(bp);
            try { w.load(); out.add(w); }
            catch (Exception ex) { FpMapClient.LOG.warn("[hand] {} 手持版資料讀取失敗，照舊用浮空版：{}", bp, ex.toString()); }
        }
        return out;
    }

    /**
     * Reads files in a fixed order because later steps depend on earlier ones: the swing fallback
     * checks whether weapon.json set swingRange, and frame counts need frameLength from
     * anims.json.
     */
    private void load() throws Exception {

        // -------- weapon.json ----------
        JsonObject wj = json(blueprint, "weapon.json", true);
        itemIdSuffix = wj.get("itemIdSuffix").getAsString();
        if (wj.has("itemIdExact")) for (JsonElement e : wj.getAsJsonArray("itemIdExact")) itemIdExact.add(e.getAsString());
        if (wj.has("iaCmd")) iaCmd = wj.get("iaCmd").getAsFloat();
        if (wj.has("sheathOnBack")) sheathOnBack = wj.get("sheathOnBack").getAsBoolean();
        if (wj.has("frostFeel")) frostFeel = wj.get("frostFeel").getAsBoolean();
        if (wj.has("fpDataFeel")) fpDataFeel = wj.get("fpDataFeel").getAsBoolean();
        if (wj.has("tool")) tool = wj.get("tool").getAsBoolean();
        if (wj.has("toolStowPrefix")) toolStowPrefix = wj.get("toolStowPrefix").getAsString();
        if (wj.has("aliases")) for (Map.Entry<String, JsonElement> e : wj.getAsJsonObject("aliases").entrySet()) alias.put(e.getKey(), e.getValue().getAsString());
        // An aim block without rayRadius feeds range and coneDeg into the swing cone instead of
        // aim.
        if (wj.has("aim")) {
            JsonObject a = wj.getAsJsonObject("aim");
            if (a.has("rayRadius")) aim = new float[]{a.get("range").getAsFloat(), a.get("rayRadius").getAsFloat(), a.get("coneDeg").getAsFloat(), a.get("greyRange").getAsFloat()};
            else { swingRange = a.get("range").getAsFloat(); swingAngle = a.get("coneDeg").getAsFloat(); }
        }
        // A swing block overrides whatever the aim block put into swingRange and swingAngle.
        if (wj.has("swing")) {
            JsonObject a = wj.getAsJsonObject("swing"); swingRange = a.get("range").getAsFloat(); swingAngle = a.get("angle").getAsFloat();
        }
        if (wj.has("wornIdle")) this.wornIdle = wj.get("wornIdle").getAsBoolean();
        if (wj.has("movingLeftGait")) leftGait = wj.get("movingLeftGait").getAsBoolean();
        if (wj.has("hideOffhand")) hideOffhand = wj.get("hideOffhand").getAsBoolean();
        if (wj.has("megSwap")) megSwap = wj.get("megSwap").getAsBoolean();
        if (wj.has("megRest")) megRest = wj.get("megRest").getAsBoolean();
        if (wj.has("fpMegClear")) fpMegClear = wj.get("fpMegClear").getAsFloat();
        // Each window uses only its first two integers as an inclusive [from, to]; extra elements
        // are ignored.
        if (wj.has("fpMegClearWin") && wj.get("fpMegClearWin").isJsonObject()) {
            fpMegClearWin = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : wj.getAsJsonObject("fpMegClearWin").entrySet()) {
                var arr = e.getValue().getAsJsonArray(); int[][] w = new int[arr.size()][];
                for (int i = 0; i < arr.size(); i++) w[i] = new int[]{arr.get(i).getAsJsonArray().get(0).getAsInt(), arr.get(i).getAsJsonArray().get(1).getAsInt()};
                fpMegClearWin.put(e.getKey(), w);
            }
        }
        if (wj.has("ghostFromY")) ghostFromY = wj.get("ghostFromY").getAsFloat();
        // When a bridge block is present, origins is required; its absence throws and drops the
        // weapon.
        if (wj.has("bridge")) {
            JsonObject b = wj.getAsJsonObject("bridge");
            if (b.has("ticks")) bridgeTicks = b.get("ticks").getAsFloat();
            if (b.has("pitchSwitch")) bridgePitchSwitch = b.get("pitchSwitch").getAsFloat();
            if (b.has("fpForward")) bridgeFpForward = b.get("fpForward").getAsFloat();
            bridge = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("origins").entrySet())
                bridge.put(e.getKey(), floats(e.getValue()));
        }

        // -------- anims.json ----------
        JsonObject an = json(blueprint, "anims.json", true);
        // swordScale is required; shieldScale falls back to it, so sword2Scale ends up equal
        // unless set.
        swordScale = an.get("swordScale").getAsFloat();
        sword2Scale = an.has("shieldScale") ? an.get("shieldScale").getAsFloat() : swordScale;  // 未設定則跟主武器
        if (an.has("frameLength")) frameLength = an.get("frameLength").getAsInt();
        // anims.json can only turn wornIdle on; false there leaves the weapon.json value.
        if (an.has("wornIdle") && an.get("wornIdle").getAsBoolean()) wornIdle = true;
        if (an.has("megFallback"))
            for (JsonElement e : an.getAsJsonArray("megFallback")) megFallback.add(e.getAsString());
        if (an.has("megLengths"))
            for (Map.Entry<String, JsonElement> e : an.getAsJsonObject("megLengths").entrySet()) megLengths.put(e.getKey(), Math.round(e.getValue().getAsFloat()));
        if (an.has("walkSwingDeg")) walkSwingDeg = an.get("walkSwingDeg").getAsFloat();
        if (an.has("walkSwingGain")) walkSwingGain = an.get("walkSwingGain").getAsFloat();
        if (an.has("knuckleLocal")) knuckleLocal = floats(an.get("knuckleLocal"));
        if (an.has("trail") && an.get("trail").isJsonObject()) {
            JsonObject t = an.getAsJsonObject("trail");
            if (t.has("widthPx")) trailWidthPx = t.get("widthPx").getAsFloat();
            if (t.has("rampStops")) {
                JsonArray rs = t.getAsJsonArray("rampStops"); rampStops = new float[rs.size()][];
                for (int i = 0; i < rs.size(); i++) {
                    JsonArray st = rs.get(i).getAsJsonArray();      // [t, [r,g,b]] → {t,r,g,b}
                    // Only the first three color numbers are kept; fewer than three throws.
                    float[] c = floats(st.get(1)); rampStops[i] = new float[]{st.get(0).getAsFloat(), c[0], c[1], c[2]};
                }
            }
        }
        if (an.has("arc") && an.get("arc").isJsonObject()) {
            JsonObject a = an.getAsJsonObject("arc");
            if (a.has("range")) arcRange = a.get("range").getAsFloat();
            if (a.has("angle")) arcAngle = a.get("angle").getAsFloat();
            arcLife = a.has("life") ? a.get("life").getAsFloat() : 0.2f;
            if (a.has("opacity")) arcOpacity = a.get("opacity").getAsFloat();
            if (a.has("hug")) arcHug = a.get("hug").getAsBoolean();
            if (a.has("vTop")) arcVTop = a.get("vTop").getAsFloat();
        }
        // The anims.json swing block is only a fallback, used when neither weapon.json aim nor
        // swing set a range.
        if (Float.isNaN(swingRange) && an.has("swing") && an.get("swing").isJsonObject()) {
            JsonObject a = an.getAsJsonObject("swing"); swingRange = a.get("range").getAsFloat(); swingAngle = a.get("angle").getAsFloat();
        }
        if (an.has("telegraphColor")) {
            // "#FFD060" becomes 0xFFD060 after removing the hash and parsing as hex.
            telegraphColor = Integer.parseInt(an.get("telegraphColor").getAsString().replace("#", ""), 16);
            telegraphSingleColor = true;
        }
        // Each move requires length, dt, loop, upperOnly, full, frames, moving and a trail key
        // (which may be null); any missing one throws and drops the whole weapon.
        for (Map.Entry<String, JsonElement> e : an.getAsJsonObject("anims").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            FrostHand.Anim a = new FrostHand.Anim();
            a.name = e.getKey(); a.length = o.get("length").getAsFloat(); a.dt = o.get("dt").getAsFloat();
            a.loop = o.get("loop").getAsBoolean(); a.hold = o.has("hold") && !o.get("hold").isJsonNull() && o.get("hold").getAsBoolean();
            a.upperOnly = o.get("upperOnly").getAsBoolean();
            a.full = o.get("full").getAsBoolean();
            a.f = floats(o.get("frames")); a.mv = floats(o.get("moving"));
            // Integer division: 640 frame floats with frameLength 64 gives n = 10, and any
            // remainder floats are ignored.
            a.fl = frameLength; a.n = a.f.length / frameLength;
            // Only the first character of trailHand, and below of arc plane and from, is kept.
            if (o.has("trailHand") && o.get("trailHand").isJsonPrimitive()) a.trailHand = o.get("trailHand").getAsString().charAt(0);
            if (o.has("dir") && o.get("dir").isJsonPrimitive()) a.dir = o.get("dir").getAsString();
            a.big = o.has("big") && o.get("big").isJsonPrimitive() && o.get("big").getAsBoolean();
            if (o.has("pierce") && o.get("pierce").isJsonArray()) a.pierce = floats(o.get("pierce"));
            if (o.has("movingBodyYaw") && o.get("movingBodyYaw").isJsonArray()) a.mby = floats(o.get("movingBodyYaw"));
            if (o.has("arc") && o.get("arc").isJsonObject()) {
                JsonObject ar = o.getAsJsonObject("arc");
                a.arcT = ar.get("t").getAsFloat(); a.arcPlane = ar.get("plane").getAsString().charAt(0);
                a.arcFrom = ar.get("from").getAsString().charAt(0);
            }
            if (o.has("pierceTrail") && o.get("pierceTrail").isJsonObject()) {
                JsonObject pt = o.getAsJsonObject("pierceTrail");
                a.pierceT0 = pt.get("t0").getAsFloat(); a.pierceW = pt.get("w").getAsFloat();
                a.pierceC = floats(pt.get("c"));
                JsonArray ps = pt.getAsJsonArray("pts"); a.piercePts = new float[ps.size()][];
                for (int i = 0; i < ps.size(); i++) a.piercePts[i] = floats(ps.get(i));
            }
            if (o.has("arcKnuckle") && o.get("arcKnuckle").isJsonArray()) a.arcKnuckle = floats(o.get("arcKnuckle"));
            if (o.has("bow") && o.get("bow").isJsonArray()) {        // 每格 7 個數，格數須與動畫格數相同
                JsonArray bw = o.getAsJsonArray("bow");
                // With n = 10, bow becomes 70 floats; a row shorter than 7 leaves zeros, and a
                // longer row is cut to 7.
                if (bw.size() == a.n) {
                    a.bow = new float[a.n * 7];
                    for (int i = 0; i < a.n; i++) { float[] r = floats(bw.get(i)); System.arraycopy(r, 0, a.bow, i * 7, Math.min(7, r.length)); }
                } else FpMapClient.LOG.warn("[hand] {} {} 的 bow[] 格數對不上（{} / {}），不畫弦", blueprint, a.name, bw.size(), a.n);
            }
            if (o.has("fistPath") && o.get("fistPath").isJsonArray()) {
                JsonArray fp = o.getAsJsonArray("fistPath"); a.fistPath = new float[fp.size()][];
                for (int i = 0; i < fp.size(); i++) a.fistPath[i] = floats(fp.get(i));
            }
            // The trail key must exist; a JSON null stores null, while a missing key throws.
            a.trail = o.get("trail").isJsonNull() ? null : o.get("trail").getAsString();
            // hit is NaN when the key is absent or null.
            a.hit = o.has("hit") && !o.get("hit").isJsonNull() ? o.get("hit").getAsFloat() : Float.NaN;
            a.mvLeftGait = o.has("movingLeftGait") && o.get("movingLeftGait").getAsBoolean();
            if (o.has("armsRigid") && o.get("armsRigid").isJsonArray()) {
                float[] rf = floats(o.get("armsRigid"));
                // movingRigid defaults to the moving array itself, so its length check then passes
                // trivially.
                float[] rm = o.has("movingRigid") && o.get("movingRigid").isJsonArray() ? floats(o.get("movingRigid")) : a.mv;
                // Needs 26 floats per frame, for example 260 for n = 10; on a mismatch both rigid
                // arrays stay unset.
                if (rf.length == a.n * 26 && rm.length == a.mv.length) { a.aRigid = rf; a.mvRigid = rm; }
                // 長度對不上就不用
                else FpMapClient.LOG.warn("[hand] {} {} 的 armsRigid 格數對不上（{} / {}），不用",
                        blueprint, a.name, rf.length / 26, a.n);
            }
            anims.put(a.name, a);
        }
        // Applied after weapon.json aliases, so these replace duplicate keys.
        if (an.has("aliases") && an.get("aliases").isJsonObject())
            for (Map.Entry<String, JsonElement> e : an.getAsJsonObject("aliases").entrySet()) alias.put(e.getKey(), e.getValue().getAsString());

        // -------- sword*.json ----------
        JsonObject sw = json(blueprint, "sword.json", true);
        // sword.json is required and supplies both the main mesh and the optional tipLocal below.
        Mesh m = mesh(sw);
        swordTex = m.tex; swordQuads = m.quads;
        // Each optional mesh is built only when its file exists; otherwise the field stays null.
        JsonObject m2 = json(blueprint, "sword2.json", false); if (m2 != null) sword2 = mesh(m2);
        JsonObject mf = json(blueprint, "sword_fp.json", false); if (mf != null) swordFp = mesh(mf);
        JsonObject mf2 = json(blueprint, "sword2_fp.json", false); if (mf2 != null) sword2Fp = mesh(mf2);
        if (sw.has("tipLocal") && sw.get("tipLocal").isJsonArray()) tipLocal = floats(sw.get("tipLocal"));

        // -------- trail.json ----------
        JsonObject trj = json(blueprint, "trail.json", false);
        // trail.json and its trails object are optional, but each listed trail needs every key
        // read below.
        if (trj != null && trj.has("trails"))
            for (Map.Entry<String, JsonElement> e : trj.getAsJsonObject("trails").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                FrostHand.Trail t = new FrostHand.Trail();
                t.texture = class_2960.method_60654(o.get("texture").getAsString());
                t.cols = o.get("cols").getAsInt(); t.rows = o.get("rows").getAsInt(); t.cell = o.get("cell").getAsInt();
                t.H = o.get("H").getAsFloat(); t.c = floats(o.get("c"));
                t.X = floats(o.get("X")); t.n = floats(o.get("n")); t.Z = floats(o.get("Z")); t.offs = floats(o.get("offs"));
                t.length = o.get("length").getAsFloat();
                JsonArray fr = o.getAsJsonArray("frames");
                // times[i] and cells[i] are parallel, one pair per entry in frames.
                t.times = new float[fr.size()]; t.cells = new int[fr.size()][];
                for (int i = 0; i < fr.size(); i++) {
                    JsonObject f = fr.get(i).getAsJsonObject();
                    t.times[i] = f.get("t").getAsFloat();
                    JsonArray c = f.getAsJsonArray("cells"); t.cells[i] = new int[c.size()];
                    for (int j = 0; j < c.size(); j++) t.cells[i][j] = c.get(j).getAsInt();
                }
                trails.put(e.getKey(), t);
            }

        // -------- fp.json：第一人稱資料是否存在＋留影設定（lags/alpha/tint 與逐招刀跡窗）----------
        try (InputStream in = HandWeapon.class.getResourceAsStream("/assets/lorvirio/hand/" + blueprint + "/fp.json")) {
            // Opens fp.json only to test whether it exists; the stream is closed at once, and the
            // file is parsed again below.
            hasFp = in != null;
        }
        if (hasFp) {
            JsonObject fj = json(blueprint, "fp.json", false);
            if (fj != null && fj.has("vfx") && fj.get("vfx").isJsonObject()
                    && fj.getAsJsonObject("vfx").has("afterimage")) {
                JsonObject ai = fj.getAsJsonObject("vfx").getAsJsonObject("afterimage");
                // Lags are rounded to whole ticks, for example 2.6 becomes 3.
                float[] l = floats(ai.get("lags")); ghostLags = new int[l.length];
                for (int i = 0; i < l.length; i++) ghostLags[i] = Math.round(l[i]);
                ghostAlpha = floats(ai.get("alpha"));
                // Only the first six hex digits after the hash are used, so an alpha pair such as
                // "#C8DEF5FF" is dropped; a value shorter than six characters throws.
                if (ai.has("tint")) ghostRgb = Integer.parseInt(ai.get("tint").getAsString().replace("#", "").substring(0, 6), 16);
                if (fj.has("anims") && fj.get("anims").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : fj.getAsJsonObject("anims").entrySet()) {
                        String n = e.getKey();
                        // Accepts attack_1, attack_2 and attack_3 with an optional _vN suffix,
                        // plus attack_1_draw; any other move gets no afterimage window.
                        if (!n.matches("attack_[123](_v\\d+)?|attack_1_draw") || !e.getValue().isJsonObject()) continue;
                        JsonObject o = e.getValue().getAsJsonObject();
                        if (!o.has("trail") || !o.get("trail").isJsonObject()) continue;   // 無刀跡＝無拖影
                        JsonObject tr = o.getAsJsonObject("trail");
                        if (!tr.has("from") || !tr.has("to")) continue;
                        // attack_3 在 hitTick 後一格收掉拖影，其餘不截
                        float cut = n.startsWith("attack_3") && o.has("hitTick") && !o.get("hitTick").isJsonNull()
                                ? o.get("hitTick").getAsFloat() + 1 : Float.POSITIVE_INFINITY;
                        float[] g = new float[]{tr.get("from").getAsFloat(), tr.get("to").getAsFloat(), cut};
                        ghostWin.put(n, g);
                        // _v1 的窗也登記在去掉後綴的名下
                        if (n.endsWith("_v1")) ghostWin.put(n.substring(0, n.length() - 3), g);
                    }
                }
            }
        }

        loaded = true;
        // Logged once per successful load with move count, floats per frame, texture count, trail
        // count and whether fp.json exists.
        FpMapClient.LOG.info("[hand] {} 手持版資料：動作 {} 段（每格 {} 數）、武器 {} 張貼圖、刀光 {} 招、第一人稱資料 {}{}{}",
                blueprint, anims.size(), frameLength, swordTex.length, trails.size(), hasFp ? "有" : "無",
                tool ? "（採集工具）" : "",
                sword2 != null ? "、雙手武器" : "");
    }

    /**
     * Texture keys must parse as integers, or this throws; quads are then grouped by texture slot.
     */
    static Mesh mesh(JsonObject sw) {
        Mesh m = new Mesh();
        JsonObject tex = sw.getAsJsonObject("textures");
        Map<Integer, Integer> slot = new HashMap<>();   // quads 裡的貼圖編號 → 槽號
        m.tex = new class_2960[tex.size()]; int k = 0;
        for (Map.Entry<String, JsonElement> e : tex.entrySet()) {
            // For textures {"3": …, "7": …}, key 3 maps to slot 0 and key 7 to slot 1, in the
            // object's entry order.
            slot.put(Integer.parseInt(e.getKey()), k);
            m.tex[k++] = class_2960.method_60654(e.getValue().getAsString());
        }
        List<List<float[]>> groups = new ArrayList<>();  // 依槽號分組
        for (int i = 0; i < m.tex.length; i++) groups.add(new ArrayList<>());
        for (JsonElement q : sw.getAsJsonArray("quads")) {
            float[] v = floats(q);
            // The first number of each quad is truncated to an int texture key; a quad whose key
            // is not in textures is dropped.
            Integer s = slot.get((int) v[0]);
            if (s == null) continue;
            // The texture key is removed, so the stored quad starts at its first vertex value.
            float[] rest = new float[v.length - 1];
            System.arraycopy(v, 1, rest, 0, rest.length);
            groups.get(s).add(rest);
        }
        m.quads = new float[m.tex.length][][];
        for (int i = 0; i < m.tex.length; i++) m.quads[i] = groups.get(i).toArray(new float[0][]);
        return m;
    }

    /** 這招是否列在 megFallback（也比對去掉 _vN 後綴的名字）。 */
    boolean megFallback(String anim) {
        // An empty set or a null name answers false before any lookup; otherwise the exact name
        // and the suffix-stripped name are checked.
        return !megFallback.isEmpty() && anim != null
                && (megFallback.contains(anim) || megFallback.contains(anim.replaceFirst("_v\\d+$", "")));
    }

    /** 招式時長（tick）：-1＝未設定。查無時去掉 _vN 後綴再查。 */
    int megLength(String anim) {
        // A stored value never comes back as -1 unless the JSON held it, so -1 from a miss and
        // from data look the same to callers.
        if (anim == null) return -1;
        Integer v = megLengths.get(anim);
        if (v == null) v = megLengths.get(anim.replaceFirst("_v\\d+$", ""));
        return v == null ? -1 : v;
    }

    /** 沒設 fpMegClearWin＝一律 true；否則 t 落在該招任一窗內才為 true（查無時去掉 _vN 後綴再查）。 */
    boolean fpMegClearAt(String anim, int t) {
        // This returns true even for a null move name, because the missing-config check comes
        // first.
        if (fpMegClearWin == null) return true;
        if (anim == null) return false;
        int[][] w = fpMegClearWin.get(anim);
        if (w == null) w = fpMegClearWin.get(anim.replaceFirst("_v\\d+$", ""));
        if (w == null) return false;
        // Both ends are inclusive: a window [5, 9] answers true for t = 9 and false for t = 10.
        for (int[] r : w) if (t >= r[0] && t <= r[1]) return true;
        return false;
    }

    /** 該招的起手原點或 null；查無時去掉 _vN 後綴再查。 */
    float[] bridgeOrigin(String anim) {
        // Without a bridge block, or for a null name, this always returns null.
        if (bridge != null && anim != null) {
            float[] o = bridge.get(anim);
            return o != null ? o : bridge.get(anim.replaceFirst("_v\\d+$", ""));
        }
        return null;
    }
}
