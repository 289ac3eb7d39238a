/*
 * Builds round map-marker icons of 44x44 pixels and registers each as a dynamic texture, caching
 * by a key of the input attributes so each combination is composed once. get() draws a frame ring
 * and a dark plate, then adds a scaled source picture, or a category silhouette when no source
 * loads. It keeps the pixels and registers a separate copy under a fresh id. texture() adds an LRU
 * cache of count-badged copies on top of that. Source pictures come from resource-pack pngs,
 * online players' skins, or NPC skins fetched asynchronously by hash. skinsBecameReady() is meant
 * to be polled: when a real face becomes available it calls clear(), and every icon is rebuilt on
 * its next request.
 */
package lorvirio.map;

import lorvirio.map.own.WaypointPins;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * 把圖示原圖組成「外框 + 底板 + 圖示」的圓形地圖圖示，並登錄成動態貼圖。
 * 成品尺寸固定為 {@value #RES}px：
 * <pre>
 *   最外圈：外框（危險 / 活動 / 頭目 / 自訂圖釘各有顏色，其他按 rarity）
 *   底板：深色圓底；頭目、活動、危險多一圈暗線
 *   圖示：原圖縮放後置中；原圖缺失或載入失敗則改畫類型輪廓
 * </pre>
 * 同一組屬性只組一次（依 category/icon/tier/rarity/color/danger 鍵快取）。
 */
public final class IconFactory {

    /** 圖示成品邊長（像素）。 */
    public static final int RES = 44;
    /** 圖示原圖縮放後的邊長（像素）。 */
    private static final int INNER = 32;

    /**
     * The image is the cache's own pixel copy, which copy() reads to derive badged variants. The
     * registered texture holds a different image, so clear() releases the two separately.
     */
    public record Icon(class_2960 texture, class_1011 image) {}

    /**
     * Keyed by key(); entries stay until clear() and there is no size limit.
     */
    private static final Map<String, Icon> CACHE = new HashMap<>();
    /**
     * Never reset, even by clear(), so every id made here or in texture() is unique for the
     * process and a released id is never handed out again.
     */
    private static int seq;

    private IconFactory() {}

    /** 不帶危險標記的圖示。 */
    public static Icon get(String category, String iconPath, int tier, int rarity, int color) {
        return get(category, iconPath, tier, rarity, color, false);
    }

    /** 取得（或組好）一顆圖示貼圖。回傳 registerDynamic 用的 id 與其像素。 */
    public static Icon get(String category, String iconPath, int tier, int rarity, int color,
                           boolean danger) {
        // Looks up the cache first; on a miss everything below runs once and the result is stored
        // under the same key.
        String key = key(category, iconPath, tier, rarity, color, danger);
        Icon cached = CACHE.get(key);
        if (cached != null) return cached;

        class_1011 img = compose(category, iconPath, rarity, color, danger);
        // The texture gets its own copy of the pixels, so the cached image stays readable for
        // copy() whatever happens to the texture.
        class_1011 forGui = new class_1011(RES, RES, true);
        forGui.method_4317(img);
        class_2960 id = class_2960.method_60655("lorvirio_map", "icon/" + seq++);
        class_310.method_1551().method_1531().method_4616(id,
                new class_1043(id::toString, forGui));
        Icon icon = new Icon(id, img);
        CACHE.put(key, icon);
        return icon;
    }

    /**
     * 複製一張圖示像素圖，badge &gt; 0 時右下角加數量角標。
     * 回傳的影像由呼叫端管理。badge ≤ 0 不加角標。
     */
    static class_1011 copy(String category, String iconPath, int tier, int rarity, int color,
            boolean danger, int badge) {
        // A fresh image on each call, so drawing the badge never touches the cached base image.
        class_1011 copy = new class_1011(RES, RES, true);
        copy.method_4317(get(category, iconPath, tier, rarity, color, danger).image());
        if (badge > 0) drawBadge(copy, badge);
        return copy;
    }

    /** 圖示快取鍵：由各項屬性以「|」串起，危險圖示另加「|danger」。 */
    static String key(String category, String iconPath, int tier, int rarity,
                      int color, boolean danger) {
        // Example: ("mob", "a:b", 1, 2, 0xFF0000, true) gives "mob|a:b|1|2|16711680|danger"; the
        // color appears in decimal.
        return category + '|' + iconPath + '|' + tier + '|' + rarity + '|' + color
                + (danger ? "|danger" : "");
    }

    /** 清空快取並釋放所有圖示貼圖。 */
    public static void clear() {
        // Textures are unregistered and cached images closed before the maps are emptied, because
        // afterwards nothing refers to them any more.
        class_1060 tm = class_310.method_1551().method_1531();
        for (Icon icon : CACHE.values()) {
            tm.method_4615(icon.texture());
            icon.image().close();
        }
        // Each badged image is owned by its texture, so unregistering the id is all it needs.
        for (class_2960 id : BADGED.values()) tm.method_4615(id);
        // 退休中的角標貼圖一併釋放。
        releaseRetired(true);
        CACHE.clear();
        BADGED.clear();
        if (FpMapClient.JM_LOADED) JmIcons.clear();
    }

    // ---- 組圖 ----

    private static class_1011 compose(String category, String iconPath, int rarity,
                                      int color, boolean danger) {
        // Waypoint pins skip the ring-and-plate layout entirely and take their pixels from
        // WaypointPins at full size.
        if (iconPath != null && iconPath.startsWith("fpwp:"))
            return WaypointPins.compose(iconPath, RES);
        class_1011 out = new class_1011(RES, RES, true);

        boolean boss = "boss".equals(category);
        boolean event = "event".equals(category);
        boolean party = "party".equals(category);
        // 外框顏色：危險、活動、頭目各有固定色；自訂圖釘（party）用自己的顏色；其餘按 rarity
        int frame = 0xFF000000 | (danger ? 0xFF3B3B
                : event ? 0xFFD24A
                : boss ? 0xCFA35C
                : party ? (color & 0xFFFFFF)
                : Categories.rarityColor(rarity));
        // The frame alpha is already forced to 0xFF, and darken() also returns an opaque color.
        int frameDark = darken(frame);
        int bg = 0xE0181818;
        // With RES 44, c = 21.5 and inner = 17. A pixel at distance d is transparent above 22 and
        // gets the dark rim in (20, 22]. It gets the frame color in (17, 20], a dark line in (15,
        // 17] for boss, event or danger icons, and the plate color inside that.
        double c = (RES - 1) / 2.0;       // 圖示中心
        double inner = c - 4.5;           // 內圓最外緣半徑

        for (int y = 0; y < RES; y++) {
            for (int x = 0; x < RES; x++) {
                double d = Math.hypot(x - c, y - c);
                int argb;
                // The event test comes before the generic rim test, so event icons get the light
                // edge instead of the dark rim.
                if (d > c + 0.5) argb = 0;                       // 圓形透明裁切
                else if (event && d > c - 1.5) argb = 0xFFFFF4C0; // 活動圖示最外圈改亮邊
                else if (d > c - 1.5) argb = frameDark;           // 外圈暗色
                else if (d > inner) argb = frame;                 // 外框
                else if ((boss || event || danger) && d > inner - 2) argb = frameDark; // 底板緣暗線
                else argb = bg;
                out.method_61941(x, y, argb);
            }
        }

        // 圖示：原圖縮到 INNER，置中繪在底板內。iconPath 可為「|」分隔的候選清單，依序試。
        class_1011 src = iconPath == null ? null : load(iconPath);
        int off = 6;                      // (RES - INNER) / 2
        if (src != null) {
            int sw = src.method_4307();
            // Height is capped at the width, so a taller source uses only its top square; for
            // example, a 16x64 strip samples its top 16x16.
            int sh = Math.min(src.method_4323(), sw);
            for (int y = 0; y < INNER; y++) {
                for (int x = 0; x < INNER; x++) {
                    // Nearest-neighbour sampling: with a 16-px source, target column 31 reads
                    // column 31*16/32 = 15, and each source pixel covers a 2x2 block.
                    int px = src.method_61940(x * sw / INNER, y * sh / INNER);
                    // Alpha below 64 counts as empty and lets the plate show through.
                    if ((px >>> 24) < 64) continue; // 原圖透明處露底
                    // 超出內圓的像素不畫
                    if (Math.hypot(x + off - c, y + off - c) > inner) continue;
                    out.method_61941(x + off, y + off, px);
                }
            }
            // load() hands over an image the caller owns, so it is closed once copied.
            src.close();
        } else {
            // 沒有圖檔：畫個類型輪廓
            drawShape(out, category, color, off);
        }
        return out;
    }

    /** 候選路徑清單：依序取第一張讀得到的圖。 */
    private static class_1011 load(String iconPaths) {
        // Each candidate is trimmed, and loadOne() skips empty ones, so "a||b" tries a and then b.
        // The result is null only if no candidate loads.
        for (String p : iconPaths.split("\\|")) {
            class_1011 img = loadOne(p.trim());
            if (img != null) return img;
        }
        return null;
    }

    /** 讀圖示原圖：「skin:<uuid>」取線上玩家皮膚頭像，「npcface:<雜湊>」取 NPC 頭像，其餘當作資源包裡的 png。 */
    private static class_1011 loadOne(String iconPath) {
        if (iconPath.isEmpty()) return null;
        if (iconPath.startsWith("skin:")) return loadFace(iconPath.substring("skin:".length()));
        if (iconPath.startsWith("npcface:")) return loadNpcFace(iconPath.substring("npcface:".length()));
        try {
            // An id "ns:path" is read from textures/path.png in namespace ns. A malformed id
            // throws, is caught below, and yields null.
            class_2960 rid = class_2960.method_60654(iconPath);
            class_2960 file = class_2960.method_60655(rid.method_12836(),
                    "textures/" + rid.method_12832() + ".png");
            Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(file);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().method_14482()) {
                return class_1011.method_4309(in);
            }
        } catch (Exception e) {
            FpMapClient.LOG.debug("讀不到圖示 {}", iconPath, e);
            return null;
        }
    }

    /** 還沒拿到皮膚貼圖的線上玩家：貼圖到了就 clear() 一次，讓圖示換上真頭像。 */
    private static final Set<UUID> PENDING_SKINS = new HashSet<>();

    /** 取線上玩家的頭像（皮膚 8x8 臉 + 帽層不透明像素覆蓋）。 */
    private static class_1011 loadFace(String uuidText) {
        UUID id;
        // A malformed uuid gives no face, and compose() falls back to the silhouette.
        try { id = UUID.fromString(uuidText); } catch (IllegalArgumentException e) { return null; }
        class_310 mc = class_310.method_1551();
        class_1011 skin = null;       // 要取臉的皮膚
        boolean own = false;          // true = 自己載入、可 close 的影像（玩家快取貼圖屬於 MC，不可關）
        class_634 conn = mc.method_1562();
        // With no connection, or a player not in the list, info is null and the real skin is
        // skipped.
        class_640 info = conn == null ? null : conn.method_2871(id);
        class_2960 path = info == null ? null
                : info.method_52810().comp_1626().comp_3627();
        // Only a registered texture of this dynamic type exposes its pixels; anything else is
        // treated as not yet loaded.
        if (path != null && mc.method_1531().method_4619(path) instanceof class_1043 dt)
            skin = dt.method_4525(); // 借用影像
        // A listed player whose skin is still missing is remembered so skinsBecameReady() can
        // trigger a rebuild, and a player no longer listed is dropped. Either way, the uuid's
        // default skin stands in.
        if (skin == null) {
            // 皮膚貼圖還沒到：線上玩家記下待補，先用預設皮膚
            if (info != null) PENDING_SKINS.add(id); else PENDING_SKINS.remove(id);
            skin = readResource(class_1068.method_4648(id).comp_1626().comp_3627());
            own = true;
        } else {
            PENDING_SKINS.remove(id); // 已拿到真皮，不必再等
        }
        // 讀不到或尺寸不對就放棄（自己載入的影像要 close）
        if (skin == null || skin.method_4307() < 64) {
            if (own && skin != null) skin.close();
            return null;
        }
        // Face coordinates are for a 64-wide skin and are multiplied by the scale. A 128-wide skin
        // gives s = 2, so face pixel (0,0) reads (16,16) and its hat pixel reads (80,16); one
        // pixel is sampled per scaled cell.
        int s = skin.method_4307() / 64; // 高解析皮膚按倍率換算座標
        class_1011 face = new class_1011(8, 8, true);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The base face is forced opaque; a hat pixel replaces it only when the hat's
                // alpha is at least 0x80.
                int base = skin.method_61940((8 + x) * s, (8 + y) * s) | 0xFF000000;
                int hat = skin.method_61940((40 + x) * s, (8 + y) * s);
                face.method_61941(x, y, (hat >>> 24) >= 0x80 ? hat : base);
            }
        }
        if (own) skin.close();
        return face;
    }

    /** NPC 頭像快取（只存 8x8 臉的 64 個像素，空陣列代表下載或解碼失敗）。 */
    private static final Map<String, int[]> NPC_FACES = new ConcurrentHashMap<>();
    /**
     * Holds the hashes whose download is in flight. add() doubles as the claim, so only one
     * request starts per hash even with concurrent callers.
     */
    private static final Set<String> NPC_LOADING = ConcurrentHashMap.newKeySet();
    /**
     * The download callback sets this on success and skinsBecameReady() consumes it; it is
     * volatile because the two run on different threads.
     */
    private static volatile boolean npcFaceArrived;
    /** 只接受 32–80 個小寫十六進位字元的材質雜湊。 */
    private static final java.util.regex.Pattern SKIN_HASH =
            java.util.regex.Pattern.compile("[0-9a-f]{32,80}");

    /** NPC 頭像：依材質雜湊非同步下載皮膚；下載中或失敗回 null（改畫輪廓）。 */
    private static class_1011 loadNpcFace(String hash) {
        // The hash goes straight into a request path, so anything outside the pattern is refused
        // before any lookup or download.
        if (!SKIN_HASH.matcher(hash).matches()) return null;
        int[] px = NPC_FACES.get(hash);
        if (px == null) {
            // Starts at most one download per hash; until a result is stored, every call returns
            // null.
            if (!NPC_FACES.containsKey(hash) && NPC_LOADING.add(hash))
                downloadNpcFace(hash);
            return null; // 下載中：顯示分類剪影占位，到貨後 npcFaceArrived 觸發換圖
        }
        if (px.length == 0) return null; // 失敗：輪廓剪影
        class_1011 face = new class_1011(8, 8, true);
        // The 64 values are row-major, matching the y * 8 + x layout written by the download
        // callback.
        for (int i = 0; i < 64; i++) face.method_61941(i % 8, i / 8, px[i]);
        return face;
    }

    private static void downloadNpcFace(String hash) {
        // A new client is built per download; connecting may take up to 10 s and the whole request
        // up to 15 s.
        java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(10))
                .followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
        java.net.http.HttpRequest req = java.net.http.HttpRequest
                .newBuilder(java.net.URI.create("https://textures.minecraft.net/texture/" + hash))
                .timeout(java.time.Duration.ofSeconds(15)).build();
        http.sendAsync(req, java.net.http.HttpResponse.BodyHandlers.ofByteArray())
                .whenComplete((res, err) -> {
                    // Starts as the failure marker. A non-200 status, transport error, undecodable
                    // body or skin narrower than 64 leaves it empty, and it is cached so that hash
                    // is never fetched again.
                    int[] px = new int[0]; // 失敗也快取空陣列，不再重抓
                    if (err == null && res.statusCode() == 200) {
                        try (class_1011 skin = class_1011.method_49277(res.body())) {
                            if (skin.method_4307() >= 64) {
                                int s = skin.method_4307() / 64;
                                px = new int[64];
                                for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
                                    int base = skin.method_61940((8 + x) * s, (8 + y) * s) | 0xFF000000;
                                    int hat = skin.method_61940((40 + x) * s, (8 + y) * s);
                                    px[y * 8 + x] = (hat >>> 24) >= 0x80 ? hat : base;
                                }
                            }
                        } catch (Exception e) {
                            FpMapClient.LOG.debug("NPC 皮膚解不開 {}", hash, e);
                        }
                    } else FpMapClient.LOG.debug("NPC 皮膚下載失敗 {}", hash, err);
                    // The result is stored before the hash leaves the loading set, so there is no
                    // moment when both lack it and a second download could start.
                    NPC_FACES.put(hash, px);
                    NPC_LOADING.remove(hash);
                    // Failures leave the flag alone, because their icon would stay a silhouette
                    // anyway.
                    if (px.length > 0) npcFaceArrived = true;
                });
    }

    /** 讀資源包內的材質（找不到/壞掉回 null）。回傳影像由呼叫端 close。 */
    private static class_1011 readResource(class_2960 file) {
        try {
            Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(file);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().method_14482()) {
                return class_1011.method_4309(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * NPC 頭像到貨，或先前沒拿到真皮的玩家現在有了 → 清快取讓圖示換真頭像。
     * 沒有連線時忘掉所有待補玩家。回傳 true＝剛清快取，請重抓圖示。
     */
    static boolean skinsBecameReady() {
        // An arrived NPC face wins; the flag is reset before clear() so one arrival triggers one
        // rebuild.
        if (npcFaceArrived) { npcFaceArrived = false; clear(); return true; }
        if (PENDING_SKINS.isEmpty()) return false;
        class_310 mc = class_310.method_1551();
        class_634 conn = mc.method_1562();
        // Without a connection no pending player can get a skin, so the set is emptied.
        if (conn == null) { PENDING_SKINS.clear(); return false; }
        // Returns after the first ready player, so each call clears at most once. Entries leave
        // the set only in loadFace() or on disconnect.
        for (UUID id : PENDING_SKINS) {
            class_640 info = conn.method_2871(id);
            if (info == null || !(mc.method_1531()
                    .method_4619(info.method_52810().comp_1626().comp_3627()) instanceof class_1043))
                continue; // 還沒補上或玩家不在線
            clear();
            return true;
        }
        return false;
    }

    /** 圖示缺失時的輪廓繪製（用 color 上色的剪影）。 */
    private static void drawShape(class_1011 out, String category, int rgb, int off) {
        int fill = 0xFF000000 | (rgb & 0xFFFFFF);
        // Coordinates are in the 32-px icon area: c = 15.5 and the loops cover 2 to 29, so every
        // shape stays inside the plate once shifted by off.
        double c = (INNER - 1) / 2.0;
        for (int y = 2; y < INNER - 2; y++) {
            for (int x = 2; x < INNER - 2; x++) {
                double dx = Math.abs(x - c), dy = Math.abs(y - c);
                // With c = 15.5, node is a diamond reaching 11.5 from the centre, boss is a square
                // of half-side 7.5, and any other category is a circle of radius 9.5.
                boolean in = switch (category) {
                    case "node" -> dx + dy <= c - 4;                       // 菱形
                    case "mob" -> {
                        // Rows 6 to 25 map t from 0 to 1, so the half-width shrinks from 10.5 at
                        // the top to 0.5 at the bottom.
                        double t = (y - 6) / 19.0;                          // 倒三角（上寬下窄）
                        yield t >= 0 && t <= 1 && dx <= (c - 5) * (1 - t) + 0.5;
                    }
                    case "boss" -> Math.max(dx, dy) <= c - 8;              // 方形
                    default -> Math.hypot(dx, dy) <= c - 6;                // 圓
                };
                if (in) out.method_61941(x + off, y + off, fill);
            }
        }
    }

    /** 角標貼圖最多快取幾張，超過就退休最久沒用的。 */
    private static final int MAX_BADGED = 256;
    /** 退休的角標貼圖不當場釋放，過一秒才真正釋放。 */
    private static final ArrayDeque<Object[]> RETIRED = new ArrayDeque<>();
    /**
     * The true flag orders iteration by access, so a computeIfAbsent hit refreshes its entry and
     * the eldest entry is the least recently used.
     */
    private static final Map<String, class_2960> BADGED = new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, class_2960> eldest) {
            // Runs after each insertion. Once the map exceeds 256 entries, the eldest id moves to
            // RETIRED with a timestamp instead of being unregistered, so its texture stays valid
            // for at least a second after eviction.
            if (size() <= MAX_BADGED) return false;
            RETIRED.add(new Object[] {eldest.getValue(), System.nanoTime()});
            return true;
        }
    };

    /**
     * RETIRED fills in time order, so the loop stops at the first entry younger than one second;
     * all = true drains it regardless of age.
     */
    private static void releaseRetired(boolean all) {
        long cutoff = System.nanoTime() - 1_000_000_000L;
        var tm = class_310.method_1551().method_1531();
        while (!RETIRED.isEmpty()
                && (all || (long) RETIRED.peek()[1] < cutoff))
            tm.method_4615((class_2960) RETIRED.poll()[0]);
    }

    /**
     * 取圖示貼圖 id：badge &gt; 0 時另組帶角標的版本並快取（數量上限 100）；否則直接用基底圖示。
     */
    public static class_2960 texture(String category, String iconPath, int tier, int rarity,
                                     int color, boolean danger, int badge) {
        // Unbadged requests go straight to the base cache and leave the badge map untouched.
        if (badge <= 0) return get(category, iconPath, tier, rarity, color, danger).texture();
        releaseRetired(false);
        // Counts above 100 share the suffix 100, which draws "99+", so 250 and 1000 reuse one
        // texture.
        String key = key(category, iconPath, tier, rarity, color, danger) + "|" + Math.min(badge, 100);
        // The new image belongs to the texture and is released only by unregistering its id,
        // through eviction or clear().
        return BADGED.computeIfAbsent(key, k -> {
            class_2960 id = class_2960.method_60655("lorvirio_map", "icon/" + seq++);
            class_1011 img = copy(category, iconPath, tier, rarity, color, danger, Math.min(badge, 100));
            class_310.method_1551().method_1531().method_4616(id,
                    new class_1043(id::toString, img));
            return id;
        });
    }

    /** 數量角標：右下角暗底白字（≤99 顯示數字、>99 顯示 99+）。 */
    private static void drawBadge(class_1011 img, int count) {
        String text = count > 99 ? "99+" : String.valueOf(count);
        int scale = 2;
        int cw = 3 * scale, gap = scale;
        // With scale 2, each glyph is 6 px wide with 2-px gaps plus a 2-px margin on each side.
        // "7" gives a 10x14 badge and "99+" a 26x14 one placed flush with the bottom-right corner
        // at (18, 30).
        int w = text.length() * (cw + gap) - gap + 4;
        int h = 5 * scale + 4;
        int x0 = RES - w, y0 = RES - h;
        for (int y = y0; y < RES; y++) {
            for (int x = x0; x < RES; x++) {
                boolean edge = x == x0 || y == y0 || x == RES - 1 || y == RES - 1;
                img.method_61941(x, y, edge ? 0xFFFFD24A : 0xF0101010); // 暗底、金邊
            }
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // '+' maps to index 10 and every other character to its digit value; only digits and
            // '+' reach here.
            int[] glyph = DIGITS[ch == '+' ? 10 : ch - '0'];
            int gx = x0 + 2 + i * (cw + gap);
            // Bit 2 is the leftmost column, and each set bit fills a 2x2 white block starting 2 px
            // inside the badge.
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 3; col++)
                    if ((glyph[row] >> (2 - col) & 1) != 0)
                        for (int dy = 0; dy < scale; dy++)
                            for (int dx = 0; dx < scale; dx++)
                                img.method_61941(gx + col * scale + dx, y0 + 2 + row * scale + dy, 0xFFFFFFFF);
        }
    }

    /** 3x5 點陣數字（列 = 5 列、每列 3 bit 左到右；index 10 是「+」）。 */
    private static final int[][] DIGITS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, // 0-3
            {5, 5, 7, 1, 1}, {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, // 4-7
            {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}, {0, 2, 7, 2, 0}, // 8, 9, +
    };

    /** 顏色壓暗到 55%。 */
    private static int darken(int argb) {
        // Example: 0xFFD24A gives 0x8C, 0x73 and 0x28, that is 0xFF8C7328; the input alpha is
        // dropped and the result is opaque.
        int r = (argb >> 16 & 0xFF) * 55 / 100;
        int g = (argb >> 8 & 0xFF) * 55 / 100;
        int b = (argb & 0xFF) * 55 / 100;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
