/*
 * Turns a zone-info JSON object into a record, plus text helpers for tier ranges, basis-point
 * percentages and enchant totals. Parsing never throws on bad fields: each reader falls back to 0,
 * "", false or an empty array or list. ench keeps at most 3 entries, and gather keeps at most 8
 * categories sorted by pct, highest first. Each Gather derives its main tier and icon path from
 * its tier/share pairs.
 */
package lorvirio.map.own;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lorvirio.map.Categories;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 區域資訊：由伺服端送來的 JSON 解析而成。
 * hasContent() 為 false 時呼叫端可整段不畫。
 *
 * 欄位：
 * - tmin/tmax：tier 範圍（tmax ≤ 0 = 無）。
 * - ench：最多 3 項強化數值。
 * - enchPvp：PvP 強化倍率（缺省 1）。
 * - gather：採集類別，依 pct 降冪，最多 8 類。
 * - spec：採集專精的類別碼。
 * - pvp：該區是否開放 PvP。
 */
public record ZoneInfo(int tmin, int tmax, int[] ench, double enchPvp, List<ZoneInfo.Gather> gather, String spec, boolean pvp) {

    /** 單一採集類別。f=內部碼、n=顯示名（缺則同 f）、pct=比例、tiers=[tier, 比例]、icon=圖標 pattern。 */
    public record Gather(String f, String n, int pct, int[][] tiers, String icon) {
        /** 主力 tier（比例最高那檔）；tiers 空 → 0。 */
        public int mainTier() {
            // The strict > keeps the earlier tier on ties. Example: [[3,40],[5,60],[6,60]] gives
            // 5, and an empty array gives 0.
            int best = 0, bestPct = -1;
            for (int[] t : tiers) {
                if (t[1] > bestPct) { bestPct = t[1]; best = t[0]; }
            }
            return best;
        }
        /** 以 icon pattern 與主力 tier（至少 1）組出圖標路徑；無 pattern → null。 */
        public String iconPath() {
            // Math.max makes a Gather with no tiers still use tier 1.
            if (icon != null && !icon.isEmpty()) return Categories.applyPattern(icon, Math.max(1, mainTier()), 0);
            return null;
        }
    }

    /**
     * Assumes ench and gather are non-null, which parse guarantees.
     */
    public boolean hasContent() { return tmax > 0 || ench.length > 0 || !gather.isEmpty(); }
    /** 此類別是否為區域的採集專精。 */
    public boolean isSpec(Gather g) { return spec != null && !spec.isEmpty() && spec.equals(g.f()); }

    /** 題頭 tier 文字，見 {@link #tierText(int, int)}。 */
    public String tierText() { return tierText(tmin, tmax); }

    /** 有範圍（0 < min < max）→「T{min}–{max}」，否則「T{max}」；max ≤ 0 → 空字串。 */
    public static String tierText(int min, int max) {
        if (max <= 0) return "";
        // Examples: (3,5) gives "T3–5", (5,5) gives "T5", (0,4) gives "T4", and (6,4) gives "T4".
        if (min > 0 && min < max) return "T" + min + "–" + max;
        return "T" + max;
    }

    /** basis point（÷100）→ 百分比字串；負數 → 「—」。 */
    public static String pct(int basisPoints) {
        if (basisPoints < 0) return "—";
        // Locale.ROOT keeps '.' as the decimal point. For example, 1234 becomes "12.3%".
        return String.format(Locale.ROOT, "%.1f%%", basisPoints / 100.0);
    }

    /** 前 3 項強化數值總和（負值當 0）；無資料 → -1。 */
    public int enchTotal() {
        // -1 separates no data from a sum of zero. Example: [5,-2,3] gives 8.
        if (ench.length == 0) return -1;
        int s = 0;
        for (int i = 0; i < Math.min(3, ench.length); i++) s += Math.max(0, ench[i]);
        return s;
    }

    /** 四捨五入成整數；缺/壞 → 0。 */
    private static int safeInt(JsonElement e) {
        // Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
        try { return e == null || e.isJsonNull() ? 0 : (int) Math.round(e.getAsDouble()); }
        catch (RuntimeException ex) { return 0; }
    }

    /**
     * 解析 zoneInfo JSON；requireNew 且無任何新欄位 → null。
     * 個別欄位壞 → 該欄 0/空，其餘照常。minKey/tierKey 指定 tier 欄位鍵。
     */
    static ZoneInfo parse(JsonObject o, String minKey, String tierKey, boolean requireNew) {
        // The tier keys and pvp do not count as new fields, so an object holding only tier data
        // returns null.
        if (requireNew && !(o.has("tierMin") || o.has("ench") || o.has("gather") || o.has("spec") || o.has("enchPvp"))) return null;
        int tmin = num(o, minKey), tmax = num(o, tierKey);
        int[] ench = new int[0];
        if (o.has("ench") && o.get("ench").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("ench");
            // Only the first 3 entries are read.
            ench = new int[Math.min(3, a.size())];
            for (int i = 0; i < ench.length; i++) ench[i] = safeInt(a.get(i));
        }
        double pvpMul = 1;              // 缺省倍率 1
        // A null or non-numeric enchPvp keeps the default of 1.
        try { if (o.has("enchPvp") && !o.get("enchPvp").isJsonNull()) pvpMul = o.get("enchPvp").getAsDouble(); }
        catch (RuntimeException ignored) {}
        List<Gather> gather = new ArrayList<>();
        if (o.has("gather") && o.get("gather").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("gather")) {
                // Uses continue rather than break, so once 8 categories are accepted the remaining
                // elements are still walked but skipped.
                if (!e.isJsonObject() || gather.size() >= 8) continue;          // 最多 8 類
                JsonObject g = e.getAsJsonObject();
                List<int[]> ts = new ArrayList<>();
                if (g.has("t") && g.get("t").isJsonArray()) for (JsonElement te : g.getAsJsonArray("t")) {
                    if (!te.isJsonArray() || te.getAsJsonArray().size() < 2) continue;
                    int t = safeInt(te.getAsJsonArray().get(0)), p = safeInt(te.getAsJsonArray().get(1));
                    // Pairs whose tier is outside 1..8 or whose share is not positive are dropped,
                    // so [9,30] and [2,0] both vanish.
                    if (t >= 1 && t <= 8 && p > 0) ts.add(new int[] {t, p});
                }
                // n 缺 → 用 f。
                String f = str(g, "f"), n = str(g, "n");
                gather.add(new Gather(f, n.isEmpty() ? f : n, num(g, "pct"), ts.toArray(new int[0][]), str(g, "icon")));
            }
            // 依 pct 降冪；穩定排序，同值保原序。
            gather.sort((a, b) -> Integer.compare(b.pct(), a.pct()));
        }
        // A non-boolean pvp value reads as false.
        boolean pvp = o.has("pvp") && !o.get("pvp").isJsonNull() && safeBool(o.get("pvp"));
        // List.copyOf makes the gather list unmodifiable. A missing spec is stored as "".
        return new ZoneInfo(tmin, tmax, ench, pvpMul, List.copyOf(gather), str(o, "spec"), pvp);
    }

    static String str(JsonObject o, String k) {
        // An array or object value throws inside getAsString, and the catch turns it into "".
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (RuntimeException e) { return ""; }
    }

    /** 數字欄位缺/壞 → 0。 */
    static int num(JsonObject o, String k) { return o.has(k) ? safeInt(o.get(k)) : 0; }

    private static boolean safeBool(JsonElement e) {
        try { return e.getAsBoolean(); } catch (RuntimeException ex) { return false; }
    }
}
