/*
 * Turns the visible map markers into drawable items and decides how each item looks. Markers in
 * categories that must stay distinct, highlighted markers and the tracked marker each become a
 * single item. All other markers are bucketed by a key built from kind, animal species, danger,
 * lock, rarity and tier, and then merged greedily within a radius. The remaining methods work out
 * icon size, whether to show a label, the label text and colour, and the draw order, mostly from
 * an item's representative marker. Tracked status comes from FpMapClient, and the player's
 * distance feeds the icon size.
 */
package lorvirio.map;

import lorvirio.map.own.Waypoints;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.class_310;
import net.minecraft.class_746;

/** 地圖標記分群：同組且相近的標記合併成一個項目，並決定各項目的尺寸、標籤與繪製順序。 */
public final class Clusters {

    private Clusters() {}

    // ================== 合併半徑（地圖顯示像素）：小地圖與全螢幕各一 ==================
    public static final double CLUSTER_PX_MINI = 22.0;
    public static final double CLUSTER_PX_FULL = 30.0;

    /** 不合併：任務／目標／航點／隊友／頭目／傳送點／活動／護送／NPC（各自獨立畫圖示）。 */
    public static final Set<String> NO_CLUSTER = Set.of("quest", "goal", "waypoint", "party", "boss", "portal", "event", "escort", "npc");

    /** 把所有可見標記組成地圖項目；同組且在 radius 內的合併成群集。 */
    public static List<MapItem> build(String prefix, double radius) {
        FpMapConfig cfg = FpMapClient.config();
        String tracked = FpMapClient.tracked();
        // The radius is clamped to the range 2 to 400, so 500 becomes 400 and 0 becomes 2.
        radius = Math.max(2.0, Math.min(400.0, radius));

        List<MapItem> out = new ArrayList<>();
        // A TreeMap walks the groups in key order. Together with the id sort below, this keeps
        // both item order and cluster ids repeatable from one call to the next.
        Map<String, List<MarkerData>> groups = new TreeMap<>();
        for (MarkerData m : FpMapClient.store().all()) {
            // A marker hidden by the config is still kept when it is an item track marker.
            if (!cfg.isVisible(m) && !Waypoints.isItemTrackMarker(m)) continue;
            // 永不合併：不合併的類別、重點標記或追蹤目標，每個都要看得到自己
            if (NO_CLUSTER.contains(m.category()) || m.highlight() || m.id().equals(tracked)) {
                out.add(new MapItem(prefix + m.id(), m, 1, m.x(), m.z()));
                continue;
            }
            // 動物要分「種類」；其它類別同 kind 合併即可，不混不同種
            String species = "animal".equals(m.category()) ? "@" + m.icon() : "";
            // Markers merge only when every part of this key matches. For a kind key K, a
            // non-animal marker that is dangerous, unlocked, rarity 2 and tier 3 gets "K!#2T3".
            String gk = m.kindKey() + species + (m.danger() ? "!" : "") + (m.locked() ? "L" : "")
                    + "#" + m.rarity() + "T" + m.tier();
            groups.computeIfAbsent(gk, k -> new ArrayList<>()).add(m);
        }
        for (Map.Entry<String, List<MarkerData>> g : groups.entrySet()) {
            List<MarkerData> list = g.getValue();
            list.sort(Comparator.comparing(MarkerData::id));          // 依 id 排序，分群結果穩定
            boolean[] used = new boolean[list.size()];
            // Each unused marker seeds a cluster and claims every later unused marker within
            // radius of the seed itself, not of the cluster centre. With radius 22, markers at x
            // 0, 20 and 40 give the clusters {0, 20} and {40}.
            for (int i = 0; i < list.size(); i++) {
                if (used[i]) continue;
                MarkerData a = list.get(i);
                List<MarkerData> members = new ArrayList<>();
                // The loop starts at j = i, so the seed joins its own cluster at distance 0 and is
                // marked used.
                for (int j = i; j < list.size(); j++) {
                    if (used[j]) continue;
                    MarkerData b = list.get(j);
                    if (Math.hypot(a.x() - b.x(), a.z() - b.z()) <= radius) { members.add(b); used[j] = true; }
                }
                if (members.size() == 1) {
                    out.add(new MapItem(prefix + a.id(), a, 1, a.x(), a.z()));
                    continue;
                }
                // 群集代表點：最接近成員平均位置的真實標記
                double sx = 0, sz = 0;
                for (MarkerData m : members) { sx += m.x(); sz += m.z(); }
                double cx = sx / members.size(), cz = sz / members.size();
                // The strict "<" keeps the earlier member on ties. For members at x 0, 10 and 30
                // the mean is 13.3, so the marker at 10 is chosen.
                MarkerData rep = members.get(0);
                for (MarkerData m : members)
                    if (Math.hypot(m.x() - cx, m.z() - cz) < Math.hypot(rep.x() - cx, rep.z() - cz)) rep = m;
                // ID＝群組鍵＋第一個成員的 id。
                out.add(new MapItem(prefix + "c:" + g.getKey() + ":" + a.id(), rep, members.size(), rep.x(), rep.z()));
            }
        }
        return out;
    }

    /** 這項目是不是目前追蹤的目標（單點時才成立）。 */
    public static boolean isTracked(MapItem it) {
        // A cluster never counts as tracked, even if its representative's id matches.
        return it.single() && it.rep().id().equals(FpMapClient.tracked());
    }

    /** 圖示尺寸：依類別與距離決定倍率，群集稍大；全螢幕游標指到的放大 1.8×，
     *  否則追蹤目標在小地圖 1.6×、全螢幕 1.3×。結果取偶數，至少 10。 */
    public static int size(MapItem it, boolean fullscreen, boolean hover) {
        MarkerData m = it.rep();
        int baseSize = FpMapClient.config().iconSize;
        if ("boss".equals(m.category())) baseSize += baseSize / 3;   // 頭目基礎尺寸放大
        double dist = distance(it.x(), it.z());
        double scale;
        if ("portal".equals(m.category()))       scale = 1.6;   // 傳送點
        else if ("npc".equals(m.category()))     scale = 1.5;   // NPC
        else if (m.highlight())                  scale = 1.4;   // 重點標記放大，盡量不被其它圖示壓過
        else if ("party".equals(m.category()))   scale = 1.0;   // 隊友固定大小，不因遠近忽大忽小
        else scale = dist <= 16 ? 1.0 : dist <= 48 ? 0.85 : 0.7;          // 其它：越遠越小
        if (it.count() > 1) scale *= 1.1;                          // 群集稍大（重疊時更易點）
        // Hover enlargement applies only in fullscreen, and it replaces the tracked boost instead
        // of stacking with it.
        if (fullscreen && hover) scale *= 1.8;                     // 滑鼠指哪個就放大
        else if (isTracked(it)) scale *= fullscreen ? 1.3 : 1.6;   // 追蹤比一般大
        // The result is rounded, then "& ~1" clears the low bit to make it even, and finally it is
        // raised to at least 10. With base 16 and scale 0.7: 11.2 rounds to 11, becomes 10, and
        // stays 10.
        return Math.max(10, (int) Math.round(baseSize * scale) & ~1);
    }

    /** 文字縮放：NPC 文字放大。 */
    public static float labelScale(MapItem it) { return "npc".equals(it.rep().category()) ? 1.4f : 1.0f; }

    /** 要不要畫文字標籤。全螢幕：停留、追蹤、重點、傳送點、隊友常駐，其餘依設定開關；
     *  小地圖：只有追蹤目標與重點標記。 */
    public static boolean showLabel(MapItem it, boolean fullscreen, boolean hover) {
        MarkerData m = it.rep();
        boolean track = isTracked(it);
        return fullscreen
                ? (hover || track || m.highlight() || "portal".equals(m.category()) || "party".equals(m.category())
                        || FpMapClient.config().showLabels)
                : (track || m.highlight());
    }

    /** 標籤文字：群集顯示 名稱×數量；單點顯示名稱、標籤、剩餘時間與危險標記；停留時另加類別與提示。 */
    public static String labelText(MapItem it, boolean hover) {
        MarkerData m = it.rep();
        // When hovered, the danger mark gets the longer wording that explains the reason.
        String danger = m.danger() ? (hover ? " 【危險：裝備強度不足】" : "【危險】") : "";
        // 類別只在停留時顯示（隊友不顯示）。
        String cat = (hover && !"party".equals(m.category())) ? "〔" + Categories.displayName(m.category()) + "〕" : "";
        if (it.count() > 1) {
            // 群集：名稱 ×數量（＋危險標記）；停留時多提示拉近地圖可分開。
            return cat + title(m) + " ×" + it.count() + danger + (hover ? "（拉近地圖可分開）" : "");
        }
        // A null or empty label leaves just the title.
        String base = (m.label() == null || m.label().isEmpty()) ? title(m) : title(m) + " " + m.label();
        base += countdown(m) + danger; // 限時標記顯示剩餘時間
        if (isTracked(it)) base = "【追蹤】" + base;   // 追蹤目標加明顯前綴
        // The tracked prefix added above is kept, and the hint names the current track key.
        if (hover) return cat + base + "（按 " + FpMapClient.trackKeyName() + " 追蹤）";   // 單點停留：提示追蹤鍵
        return base;
    }

    /** 剩餘時間字樣：無到期時間（負數）回空字串；一小時以上 h:mm:ss，否則 m:ss。 */
    public static String countdown(MarkerData m) {
        long s = m.remainSeconds();
        // A negative value means there is no expiry. Zero shows the "closing soon" text instead of
        // 0:00.
        if (s < 0) return "";
        if (s == 0) return "（即將關閉）";
        // For example, 3725 seconds becomes 1:02:05 and 125 seconds becomes 2:05.
        String t = s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
        return "（剩 " + t + "）";
    }

    /** 文字顏色：追蹤目標淺青、危險紅、重點黃，否則依階級或標記本身顏色。 */
    public static int labelColor(MapItem it) {
        MarkerData m = it.rep();
        // Precedence runs tracked, then danger, then highlight, then tier colour, then the
        // marker's own colour.
        return isTracked(it) ? 0x7FE0FF
                : m.danger() ? 0xFF5555
                : m.highlight() ? 0xFFD24A
                : m.tier() > 0 ? Categories.tierColor(m.tier())
                : m.color();
    }

    /** 繪製順序（大＝後畫、蓋在上面）：停留 > 追蹤 > 重點標記 > 隊友 > 頭目 > 傳送點 > 稀有度。 */
    public static int order(MapItem it, boolean hover) {
        MarkerData m = it.rep();
        // Plain markers get 100 plus their rarity, which stays below the portal band while rarity
        // is under 4900.
        return hover ? 40000
                : isTracked(it) ? 30000      // 追蹤目標壓過一般標記（含 Boss）
                : m.highlight() ? 20000
                : "party".equals(m.category()) ? 15000
                : "boss".equals(m.category()) ? 10000
                : "portal".equals(m.category()) ? 5000
                : 100 + m.rarity();
    }

    /** 標題：T{tier} {種類}（{稀有度}）。 */
    public static String title(MarkerData m) {
        StringBuilder sb = new StringBuilder();
        // A tier or rarity of 0 or below is left out. Tier 2 with rarity 1 gives "T2 " + kind name
        // + the rarity name in full-width brackets.
        if (m.tier() > 0) sb.append('T').append(m.tier()).append(' ');
        sb.append(m.kindName());
        if (m.rarity() > 0) sb.append('（').append(Categories.rarityName(m.rarity())).append('）');
        return sb.toString();
    }

    /** 玩家到 (x, z) 的水平距離（格）；沒有玩家時回 0。 */
    public static double distance(double x, double z) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return 0.0;
        // Only x and z are used, so height difference is ignored.
        return Math.hypot(player.method_23317() - x, player.method_23321() - z);
    }

}
