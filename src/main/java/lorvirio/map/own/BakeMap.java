/*
 * Keeps a client-side floor plan that the server sends as PNG-encoded tile grids, one per height
 * layer, plus fog-of-war updates, and turns them into per-block colours and a texture. Packets
 * enter through onServer, which routes metadata, tile parts and fog deltas into shared static maps
 * keyed by the map hash. Each client tick picks the current layer and, if its tiles are missing,
 * reads the disk cache or asks the server, with rate limits on both. Drawing calls go through
 * composed(), which rebuilds the ARGB array only after markDirty() has bumped the version.
 * Metadata must arrive before parts, because decoding checks the PNG against the current width and
 * height.
 */
package lorvirio.map.own;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lorvirio.map.FpMapClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * 伺服器下發的平面圖：依玩家所在樓層向伺服器要圖塊，拼好後合成迷霧與覆蓋層，並上傳為動態貼圖供畫面使用。
 */
public final class BakeMap {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private BakeMap() {
    }

    /**
     * Every packet in both directions starts with this byte; onServer drops anything else.
     */
    static final int VERSION = 1;
    /**
     * The second packet byte is the opcode: META, PART and FOG arrive from the server, while WANT
     * and FOG_RESYNC are only written by this client.
     */
    static final int OP_META = 0x01;
    static final int OP_WANT = 0x02;
    static final int OP_PART = 0x03;
    static final int OP_FOG = 0x04;
    static final int OP_FOG_RESYNC = 0x05;

    /**
     * Set on the layer byte to mean the overlay of that layer; the low seven bits stay the layer
     * index, so the overlay of layer 2 travels as 0x82.
     */
    static final int OVERLAY = 0x80;
    // tile 類別索引
    static final int VOID = 0, FLOOR = 1, WALL = 2, DOOR = 3, BARRIER = 4, WATER = 5, LAVA = 6;
    /**
     * Tile kinds are the low four bits of each decoded pixel, which is why PALETTE and SEEN both
     * have sixteen slots.
     */
    static final int PUZZLE_INSIDE = 7, PUZZLE_FRAME = 8, PUZZLE_MARK = 9, ENTRY = 10, LEDGE = 11, GHOST = 12;
    // 覆蓋層用色索引
    static final int FOG = 13, OUTLINE = 14, BOSS = 15;

    // 類別前景色（ARGB）；VOID 不用這色
    static final int[] PALETTE = {
            0x00000000, 0xFF2E2636, 0xFF7E6C92, 0xFFC9A85C, 0xFFE5534B, 0xFF2F5C8F,
            0xFFD9772B, 0xFF0B090D, 0xFFC9A85C, 0xFFC9A85C, 0xFFF4E9D8, 0xFF4E3F5E,
            0x661A1520, 0xFF0B090D, 0xFF5A4C70, 0xFFB8625A // FOG, OUTLINE, BOSS
    };
    /**
     * composed() draws VOID tiles with OUTSIDE and unrevealed fog cells with FOG_BG and
     * FOG_STRIPE.
     */
    static final int FOG_BG = 0xFF0B090D, FOG_STRIPE = 0xFF1B1622, OUTSIDE = 0xFF0E0B10;

    // ---- 打聽狀態 ----
    private static String hash = "";
    /**
     * Origin and size come from the metadata; pixel (x, z) of a layer image stands for block (ox +
     * x, oz + z).
     */
    private static int ox, oy, oz, w, h;
    /**
     * One [low, high] Y pair per layer, used by chooseLayer and standY.
     */
    private static List<int[]> levels = List.of();
    private static final Map<Integer, byte[]> BASE = new HashMap<>(); // 骨幹 tile（拼好即寫入磁碟快取）
    private static final Map<Integer, byte[]> OVERLAYS = new HashMap<>(); // idx & 0x7f → 覆蓋層（只存記憶體）
    /**
     * Parts still being collected, keyed by hash plus "#" plus the raw layer byte, so base and
     * overlay transfers of one layer never mix.
     */
    private static final Map<String, Assembly> ASSEMBLING = new HashMap<>();
    /**
     * Millisecond timestamps that give a 10-second cooldown: "hash#layer" for base requests,
     * "hash#layer#o" for overlay requests and "hash#layer#c" for disk cache reads.
     */
    private static final Map<String, Long> ASKED = new HashMap<>();
    /**
     * Holds the send times of recent requests; want() needs a slot at least one second old before
     * sending.
     */
    private static final long[] WANT_TIMES = new long[4]; // 每秒最多四次請求
    // 迷霧
    private static int fogId, fogVersion = -1, cellsX, cellsZ, cell = 4, explored;
    private static int bossPct; // 首領露面所需的探索 %
    private static boolean bossShown;
    private static int bossLayer, bossX, bossZ; // 首領位置
    /**
     * Each array is row-major, cellsX * cellsZ long, indexed z * cellsX + x.
     */
    private static final Map<Integer, boolean[]> REVEALED = new HashMap<>(); // 層 → 迷霧格揭露狀態
    /**
     * Time of the last resync request, so at most one is sent per second.
     */
    private static long resyncAt;
    // 渲染
    private static int layer = -1;
    private static int[] argb; // 合成後的 ARGB（w*h）
    /**
     * The layer that argb was built for; starting at MIN_VALUE means it never matches before the
     * first build.
     */
    private static int composedFor = Integer.MIN_VALUE;
    private static boolean dirty = true;
    private static int version; // 每次 dirty++：畫面端快取失效用
    private static net.minecraft.class_1043 texture; // 平面圖貼圖：每像素一格
    private static net.minecraft.class_2960 textureId;
    /**
     * The version last copied into the texture; -1 forces a refill.
     */
    private static int textureVersion = -1;
    // seen() 用：目前層可見範圍內出現過的類別集，版本變才重算
    private static int seenVersion = -1;
    /**
     * Indexed by tile kind and rebuilt by seen() whenever version has moved.
     */
    private static final boolean[] SEEN = new boolean[16];

    /** 直接餵入一份伺服器封包 */
    public static void devInject(byte[] d) {
        // Goes through the same parser as network packets, so malformed input is logged and
        // dropped here too.
        onServer(d);
    }

    /**
     * The payload type is registered for both directions because requests and replies share it.
     * Disconnects run clear() through client.execute, so the reset happens on the client thread
     * rather than the network thread.
     */
    public static void register() {
        var TYPE = Payload.TYPE;
        PayloadTypeRegistry.playS2C().register(TYPE, Payload.CODEC);
        PayloadTypeRegistry.playC2S().register(TYPE, Payload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(TYPE, (payload, ctx) -> onServer(payload.data()));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(BakeMap::clear));
        ClientTickEvents.END_CLIENT_TICK.register(mc -> tick());
    }

    /** 目前層有可畫的圖且仍在地城內。 */
    public static boolean active() {
        // All four conditions must hold: a map hash is known, a layer is chosen, that layer's base
        // tiles are loaded and OwnMap reports being inside a dungeon.
        return !hash.isEmpty() && layer >= 0 && BASE.containsKey(layer) && OwnMap.info().inDungeon();
    }

    // ---- 供畫面用 ----
    public static int version() {
        return version;
    }

    public static int originX() {
        return ox;
    }

    public static int originZ() {
        return oz;
    }

    public static int width() {
        return w;
    }

    public static int height() {
        return h;
    }

    public static int layer() {
        return layer;
    }

    public static int layerCount() {
        return levels.size();
    }

    public static boolean fogOn() {
        // resetFog() sets both values off, so fog stays off until a full snapshot has set an id
        // and a version.
        return fogId != 0 && fogVersion >= 0;
    }

    public static int explored() {
        return explored;
    }

    /** 首領露面所需的探索 %（0 表示沒有這項資訊） */
    public static int bossPercent() {
        return bossPct;
    }

    public static boolean bossShown() {
        return bossShown;
    }

    /**
     * 鎖樓層的站地 Y：plY-1（站位本體高）若在層內就用玩家 Y、否則退到層底 +1。層未知回 null。
     */
    public static Integer standY(int playerY) {
        // With levels[layer] = [60, 70], playerY 65 gives floor 64, which is inside the range, so
        // 65 is returned; playerY 80 gives floor 79, which is outside, so 61 is returned.
        if (layer < 0 || layer >= levels.size()) return null;
        int[] l = levels.get(layer);
        int floor = playerY - 1;
        return floor >= l[0] && floor <= l[1] ? playerY : l[0] + 1;
    }

    /** 該類別是否出現在目前層的可見（已揭露）範圍內；超出類別範圍恆 false。 */
    public static boolean seen(int kind) {
        // Going through composed() makes this return false while inactive, and it ensures base
        // exists for the current layer before it is read.
        int[] a = composed();
        if (a == null) return false;
        if (seenVersion != version) {
            seenVersion = version;
            Arrays.fill(SEEN, false);
            var base = BASE.get(layer);
            var ov = OVERLAYS.get(layer);
            boolean fog = fogOn();
            var grid = fog ? REVEALED.get(layer) : null;
            for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
                int i = z * w + x;
                // This mirrors composed(): under fog, only revealed cells count their base kind,
                // and an unrevealed type-3 overlay cell next to revealed ground counts as
                // PUZZLE_FRAME because that is the colour it is drawn in.
                if (fog && !revealed(grid, x, z)) {
                    // 未揭露：只有鄰近已揭露格的第 3 類覆蓋格算見到
                    if (ov != null && (ov[i] & 0xF) == 3 && nearRevealed(grid, x, z)) SEEN[PUZZLE_FRAME] = true;
                } else SEEN[base[i] & 0xF] = true;
            }
        }
        return kind >= 0 && kind < 16 && SEEN[kind];
    }

    /** 摘要行用：首領未露時的探索進度（回 null 表不顯示進度） */
    public static String bossShort() {
        // Uses bossHint() only as the condition, so both texts appear and disappear together.
        return bossHint() == null ? null : "首領 " + explored + "%／" + bossPct + "%";
    }

    /** 首領未露時的探索進度提示（fogOn 才顯示，bossPct=0 時不顯示） */
    public static String bossHint() {
        // All four checks must pass: a drawable layer, fog on, the boss not yet shown and a known
        // threshold.
        if (!active() || !fogOn() || bossShown || bossPct <= 0) return null;
        return "探索 " + explored + "%／" + bossPct + "% 後顯示首領";
    }

    /** 某方塊座標的 ARGB；越界／無資料回 0。供畫面端逐格畫用。 */
    public static int color(int bx, int bz) {
        // With ox = 100, block 105 maps to column 5; any block outside the w × h rectangle gives
        // 0.
        int[] a = composed();
        if (a == null) return 0;
        int x = bx - ox, z = bz - oz;
        if (x < 0 || z < 0 || x >= w || z >= h) return 0;
        return a[z * w + x];
    }

    /** 動態貼圖（每像素一格）；尺寸變才重配。無資料回 null。 */
    public static net.minecraft.class_2960 texture() {
        int[] a = composed();
        if (a == null) return null;
        var t = texture;
        // A new texture is made when there is none, when its image is gone, or when the image's
        // dimensions no longer equal w and h; the old registration is released first.
        if (t == null || t.method_4525() == null
                || t.method_4525().method_4307() != w
                || t.method_4525().method_4323() != h) {
            if (t != null) class_310.method_1551().method_1531().method_4615(textureId);
            // The id is always the same, so the new texture takes over the old registration.
            textureId = net.minecraft.class_2960.method_60655("lorvirio_map", "own/bake_layer");
            texture = t = new net.minecraft.class_1043(textureId::toString,
                    new net.minecraft.class_1011(w, h, true));
            class_310.method_1551().method_1531().method_4616(textureId, t);
            // A new image is blank, so resetting forces the pixel fill below.
            textureVersion = -1;
        }
        // Pixels are copied only when the version has moved or the layer has changed since the
        // last fill, so unchanged frames cost nothing.
        if (textureVersion != version || composedFor != layer) { // 填色跟著 composed() 重算重做（它管 dirty/layer）
            var img = t.method_4525();
            for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) img.method_61941(x, z, a[z * w + x]);
            // Called once, after every pixel has been written, so it sees the finished image.
            t.method_4524();
            textureVersion = version;
        }
        return textureId;
    }

    // ---- 封包進來 ----
    private static void onServer(byte[] data) {
        try {
            // Layout is version byte, opcode byte, then the body from offset 2. Exceptions from
            // any handler, such as EOFException on a truncated body, are logged here and not
            // rethrown.
            if (data.length < 2 || (data[0] & 0xFF) != VERSION) return;
            switch (data[1] & 0xFF) {
                case OP_META -> onMeta(data);
                case OP_PART -> onPart(data);
                case OP_FOG -> onFog(data);
                default -> { // 未知操作碼：忽略
                }
            }
        } catch (Exception e) {
            FpMapClient.LOG.warn("平面圖封包解析失敗", e);
        }
    }

    private static void onMeta(byte[] data) throws IOException {
        // The metadata body is a single modified-UTF JSON string.
        var in = new DataInputStream(new ByteArrayInputStream(data, 2, data.length - 2));
        JsonObject o = JsonParser.parseString(in.readUTF()).getAsJsonObject();
        String t = o.has("template") ? o.get("template").getAsString() : "";
        String hs = o.has("hash") ? o.get("hash").getAsString() : "";
        // A missing template or a hash that is not sixteen lowercase hex digits wipes all state,
        // as if the map had been left.
        if (t.isEmpty() || !hs.matches("[0-9a-f]{16}")) {
            clear();
            return;
        }
        JsonArray origin = o.getAsJsonArray("origin");
        JsonArray size = o.getAsJsonArray("size");
        List<int[]> lv = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("levels")) {
            JsonArray a = e.getAsJsonArray();
            lv.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()});
        }
        // Compared before hash changes; geometry and levels are always updated, but loaded tiles
        // and fog survive when the hash is the same.
        boolean same = hs.equals(hash);
        ox = origin.get(0).getAsInt();
        oy = origin.get(1).getAsInt();
        oz = origin.get(2).getAsInt();
        w = size.get(0).getAsInt();
        h = size.get(1).getAsInt();
        levels = lv;
        if (!same) {
            // 圖換了：舊資料不能畫上新圖
            hash = hs;
            BASE.clear();
            OVERLAYS.clear();
            ASSEMBLING.clear();
            resetFog();
            layer = -1;
            markDirty();
        }
    }

    /**
     * Body layout is hash (UTF), layer byte, part index and part count (u16), total length and
     * CRC32 (int), then the chunk bytes up to the end.
     */
    private static void onPart(byte[] data) throws IOException {
        var in = new DataInputStream(new ByteArrayInputStream(data, 2, data.length - 2));
        String hs = in.readUTF();
        int ly = in.readUnsignedByte();
        int index = in.readUnsignedShort();
        int count = in.readUnsignedShort();
        int length = in.readInt();
        int sum = in.readInt();
        // Parts for another map, a count outside 1..512, an index past the count, or a total
        // length over 32 MiB are dropped without a request.
        if (!hs.equals(hash) || count <= 0 || count > 512 || index >= count || length <= 0 || length > 32 * 1024 * 1024)
            return;
        String key = hs + "#" + ly;
        var a = ASSEMBLING.get(key);
        // A header whose count, length or checksum differs from the stored one starts a fresh
        // assembly and discards the earlier parts.
        if (a == null || a.parts.length != count || a.total != length || a.crc != sum) {
            a = new Assembly(count, length, sum);
            ASSEMBLING.put(key, a);
        }
        byte[] chunk = in.readAllBytes();
        // A repeated index keeps the first chunk, so received counts distinct parts only.
        if (a.parts[index] == null) {
            a.parts[index] = chunk;
            a.received++;
        }
        // Nothing is decoded until every index has arrived.
        if (a.received < count) return;
        ASSEMBLING.remove(key);
        var out = new ByteArrayOutputStream(length);
        for (byte[] p : a.parts) out.write(p);
        byte[] png = out.toByteArray();
        var crc = new CRC32();
        crc.update(png);
        // The length check also catches chunks whose sizes do not add up to the announced total;
        // the CRC is compared as a signed int on both sides.
        if (png.length != length || (int) crc.getValue() != sum) return; // 壞包丟，缺了再打
        // Decoding against the current w and h rejects images whose size does not match the last
        // metadata.
        byte[] idx = decode(png, w, h);
        if (idx == null) {
            FpMapClient.LOG.warn("平面圖 PNG 解不開：{} 層 {}", hs, ly);
            return;
        }
        if ((ly & OVERLAY) != 0) {
            OVERLAYS.put(ly & 0x7F, idx); // 覆蓋層：只記憶體
        } else {
            BASE.put(ly, idx);
            try {
                Path f = cacheFile(hs, ly); // 骨幹快取：下次撞同圖不耗頻寬
                Files.createDirectories(f.getParent());
                // The raw PNG is stored rather than the decoded pixels, so readCache runs the same
                // decode checks again on load.
                Files.write(f, png);
            } catch (IOException e) {
                FpMapClient.LOG.warn("平面圖快取寫入失敗", e);
            }
        }
        markDirty();
    }

    private static void onFog(byte[] data) throws IOException {
        // Body layout is hash, fog id, version, full flag, base version (delta only), grid width
        // and height, cell size, explored %, boss %, boss flag, boss layer, boss x and z,
        // rectangle count, then the rectangles.
        var in = new DataInputStream(new ByteArrayInputStream(data, 2, data.length - 2));
        String hs = in.readUTF();
        int id = in.readInt();
        int ver = in.readInt();
        boolean full = in.readUnsignedByte() == 1;
        int base = full ? -1 : in.readInt();
        int cw = in.readUnsignedShort();
        int ch = in.readUnsignedShort();
        int cl = in.readUnsignedByte();
        int exp = in.readUnsignedByte();
        int bp = in.readUnsignedByte();
        boolean boss = (in.readUnsignedByte() & 1) != 0;
        int bl = in.readUnsignedByte();
        int bx = in.readInt();
        int bz = in.readInt();
        int n = in.readUnsignedShort();
        boolean stale = !hs.equals(hash);
        if (stale) return; // 舊圖的封包
        // A delta applies only on top of exactly the state it was built from: holding version 7, a
        // delta with base 7 is applied and one with base 6 triggers a resync.
        if (!full && (id != fogId || base != fogVersion || cw != cellsX || ch != cellsZ)) {
            resync(); // 增量接不上（丟包／格數變）：拉一份全量
            return;
        }
        // A full snapshot drops all layers and adopts the new grid geometry before its rectangles
        // are applied.
        if (full) { // 全量：清空重來
            REVEALED.clear();
            fogId = id;
            cellsX = cw;
            cellsZ = ch;
            // Kept at least 1 because revealed() and nearRevealed() divide by it.
            cell = Math.max(1, cl);
        }
        for (int i = 0; i < n; i++) {
            int ly = in.readUnsignedByte();
            int x0 = in.readUnsignedShort();
            int z0 = in.readUnsignedShort();
            int rw = in.readUnsignedShort();
            int rh = in.readUnsignedShort();
            // A rectangle that is empty or runs past the grid stops processing and asks for a full
            // copy; rectangles already applied from this packet stay in place.
            if (rw <= 0 || rh <= 0 || x0 + rw > cellsX || z0 + rh > cellsZ) {
                resync();
                return;
            }
            // Bits are packed least-significant first, row by row within the rectangle: rw = 3 and
            // rh = 3 give 9 bits in 2 bytes, and bit 4 of byte 0 is cell (k = 1, j = 1).
            byte[] bits = new byte[(rw * rh + 7) / 8];
            in.readFully(bits);
            // A layer's grid is created on first use, sized to the current cellsX * cellsZ.
            boolean[] grid = REVEALED.computeIfAbsent(ly, l -> new boolean[cellsX * cellsZ]);
            for (int j = 0; j < rh; j++) for (int k = 0; k < rw; k++) {
                int b = j * rw + k;
                // Every bit overwrites its cell, so a delta can hide cells as well as reveal them.
                grid[(z0 + j) * cellsX + x0 + k] = (bits[b >> 3] >> (b & 7) & 1) != 0;
            }
        }
        // Worked out before bossShown is overwritten, so it is true only on the update where the
        // boss first appears.
        boolean bossBecame = boss && !bossShown;
        fogVersion = ver;
        explored = exp;
        bossPct = bp;
        bossShown = boss;
        bossLayer = bl;
        bossX = bx;
        bossZ = bz;
        if (bossBecame) { // 首領現身的瞬間：清掉舊覆蓋層並解除其冷卻，讓之後的 tick 重抓
            OVERLAYS.clear();
            // Removes the overlay cooldown keys of every layer, not only the current one.
            ASKED.keySet().removeIf(key -> key.endsWith("#o"));
        }
        markDirty();
    }

    /**
     * After this, fogOn() is false, so composed() shows the whole map until a full snapshot
     * arrives.
     */
    private static void resetFog() {
        fogId = 0;
        fogVersion = -1; // -1：沒有有效基準（首包必為全量）
        cellsX = cellsZ = 0;
        bossPct = explored = 0;
        bossShown = false;
        REVEALED.clear();
    }

    private static void clear() {
        // Runs on disconnect and on invalid metadata; the texture registration is released as
        // well, so the next texture() call builds a new one.
        hash = "";
        levels = List.of();
        BASE.clear();
        OVERLAYS.clear();
        ASSEMBLING.clear();
        ASKED.clear();
        resetFog();
        layer = -1;
        // Dropping the array makes composed() allocate a new one at the next size.
        argb = null;
        if (texture != null) {
            class_310.method_1551().method_1531().method_4615(textureId);
            texture = null;
        }
        textureVersion = -1;
        markDirty();
    }

    // ---- tick：選層、打聽、快取回讀 ----
    private static void tick() {
        // Nothing runs until metadata has set a hash or while there is no player or connection.
        if (hash.isEmpty()) return;
        var mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.method_1562() == null) return; // 不在伺服時什麼都不打
        int want = chooseLayer(mc.field_1724.method_31478());
        // A layer change marks the composition dirty, so composed() and texture() rebuild for the
        // new layer.
        if (want != layer) {
            layer = want;
            markDirty();
        }
        if (layer < 0) return;
        // 骨幹：記憶體沒有先摸磁碟快取（miss 結果記 ASKED 10s 冷卻，不每 tick 重讀磁碟），真的沒有才向伺服打聽
        if (!BASE.containsKey(layer)) {
            String ck = hash + "#" + layer + "#c";
            long now = System.currentTimeMillis();
            var at = ASKED.get(ck);
            byte[] idx = null;
            // While the cache check is cooling down, idx stays null and want() is called instead;
            // want() has its own cooldown.
            if (at == null || now - at >= 10_000) {
                ASKED.put(ck, now);
                idx = readCache(hash, layer);
            }
            if (idx != null) {
                BASE.put(layer, idx);
                markDirty();
            } else {
                want(layer, false);
            }
        }
        // Overlays only matter under fog, so they are not requested when fog is off.
        if (fogOn() && !OVERLAYS.containsKey(layer)) want(layer, true); // 覆蓋層 10 秒後自行重抓（ASKED 冷卻）
    }

    private static int chooseLayer(int playerY) {
        if (levels.isEmpty()) return -1;
        // 優先用 OwnMap 給的層；沒有就取高度最接近的層
        MapInfo info = OwnMap.info();
        // OwnMap's layer is trusted only when it refers to this same map hash and is a valid
        // index.
        if (hash.equals(info.bake()) && info.bakeLevel() >= 0 && info.bakeLevel() < levels.size())
            return info.bakeLevel();
        int floor = playerY - 1; // 站位本體高
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < levels.size(); i++) {
            int[] l = levels.get(i);
            // Distance is zero inside a range, otherwise the gap to the nearest end. With levels
            // [[0,10],[20,30]] and floor 15, both distances are 5 and the strict < keeps layer 0.
            double d = floor < l[0] ? l[0] - floor : floor > l[1] ? floor - l[1] : 0;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    private static void want(int ly, boolean overlay) {
        // Base and overlay requests use different keys, so each has its own 10-second cooldown.
        String key = hash + "#" + ly + (overlay ? "#o" : "");
        long now = System.currentTimeMillis();
        var at = ASKED.get(key);
        if (at != null && now - at < 10_000) return; // 10 秒內同層不重打
        // 全域上限：每秒最多四次，換層衝刺不衝爆上行
        int slot = -1;
        // Any slot last used at least one second ago is free, and the last free one is taken. If
        // all four were used within the last second, nothing is recorded in ASKED, so the next
        // tick tries again.
        for (int i = 0; i < WANT_TIMES.length; i++) if (now - WANT_TIMES[i] >= 1000) slot = i;
        if (slot < 0) return;
        // Checked before a slot or cooldown is used up, so an unsendable request costs nothing.
        if (!ClientPlayNetworking.canSend(Payload.TYPE)) return;
        WANT_TIMES[slot] = now;
        ASKED.put(key, now);
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            out.writeByte(OP_WANT);
            out.writeUTF(hash);
            // The layer byte carries the OVERLAY bit exactly as PART replies do.
            out.writeByte(ly | (overlay ? OVERLAY : 0));
        } catch (IOException e) {
            return;
        }
        ClientPlayNetworking.send(new Payload(bytes.toByteArray()));
    }

    private static void resync() {
        long now = System.currentTimeMillis();
        // Repeated gaps within one second produce a single request; the next full snapshot resets
        // the baseline.
        if (now - resyncAt < 1000 || !ClientPlayNetworking.canSend(Payload.TYPE)) return;
        resyncAt = now;
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            out.writeByte(OP_FOG_RESYNC);
            out.writeUTF(hash);
        } catch (IOException e) {
            return;
        }
        ClientPlayNetworking.send(new Payload(bytes.toByteArray()));
    }

    private static Path cacheFile(String hs, int ly) {
        // One file per map hash and base layer under OwnMap's server directory.
        return OwnMap.serverDir().resolve("bake").resolve(hs + "_" + ly + ".png");
    }

    private static byte[] readCache(String hs, int ly) {
        try {
            Path f = cacheFile(hs, ly);
            if (!Files.isRegularFile(f)) return null;
            // A file that fails to decode or has the wrong size is deleted, so it is not read
            // again.
            byte[] idx = decode(Files.readAllBytes(f), w, h);
            if (idx == null) Files.deleteIfExists(f);
            return idx;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- 合成：基底類別色 + 迷霧 + 覆蓋層 ----
    private static void markDirty() {
        // The version bump is what invalidates the cached texture pixels and the SEEN set.
        dirty = true;
        version++;
    }

    private static int[] composed() {
        if (!active()) return null;
        // The cached array is reused only when nothing is dirty and it was built for the current
        // layer.
        if (!dirty && argb != null && composedFor == layer) return argb;
        var base = BASE.get(layer);
        var ov = OVERLAYS.get(layer);
        boolean fog = fogOn();
        var grid = fog ? REVEALED.get(layer) : null;
        // The old array is overwritten in place when w * h has not changed.
        int[] out = argb == null || argb.length != w * h ? new int[w * h] : argb;
        for (int z = 0; z < h; z++) {
            for (int x = 0; x < w; x++) {
                int i = z * w + x;
                int kind = base[i] & 0xF;
                boolean open = !fog || revealed(grid, x, z);
                int c;
                if (open) {
                    c = kind == VOID ? OUTSIDE : PALETTE[kind];
                    if (kind == GHOST) c = blend(OUTSIDE, c); // 幻影：半透明色疊在外側底色上
                } else { // 未探索：暗底斜條紋 + 覆蓋層標記
                    // (x + z) % 6 < 2 draws diagonal bands two pixels wide every six pixels: sums
                    // 0 and 1 are stripe, 2 to 5 are background.
                    c = (x + z) % 6 < 2 ? FOG_STRIPE : FOG_BG;
                    // The overlay's low four bits mark hidden features: 1 outline, 2 boss (drawn
                    // only once shown) and 3 puzzle.
                    int o = ov == null ? 0 : (ov[i] & 0xF);
                    if (o == 1) c = PALETTE[OUTLINE];
                    else if (o == 2 && bossShown) c = PALETTE[BOSS];
                    else if (o == 3 && nearRevealed(grid, x, z)) c = PALETTE[PUZZLE_FRAME]; // 只在鄰近已揭露格才亮
                }
                out[i] = c;
            }
        }
        argb = out;
        composedFor = layer;
        dirty = false;
        return out;
    }

    private static boolean revealed(boolean[] grid, int x, int z) {
        if (grid == null) return false; // 該層沒有迷霧資料：視為未揭露
        // Maps a pixel to its fog cell by integer division: with cell = 4, x = 9 falls in cell
        // column 2. Pixels past the grid count as unrevealed.
        int cx = x / cell, cz = z / cell;
        return cx < cellsX && cz < cellsZ && grid[cz * cellsX + cx];
    }

    private static boolean nearRevealed(boolean[] grid, int x, int z) {
        if (grid == null) return false;
        int cx = x / cell, cz = z / cell;
        // Checks the 3×3 block of cells around and including this one, skipping those off the
        // grid.
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            int nx = cx + dx, nz = cz + dz;
            if (nx >= 0 && nz >= 0 && nx < cellsX && nz < cellsZ && grid[nz * cellsX + nx]) return true;
        }
        return false;
    }

    /**
     * The over colour's alpha sets the mix, so an alpha of 0x80 gives about half of each channel.
     * The result is always fully opaque.
     */
    private static int blend(int under, int over) {
        float a = (over >>> 24) / 255f;
        int r = Math.round(((under >> 16) & 0xFF) * (1 - a) + ((over >> 16) & 0xFF) * a);
        int g = Math.round(((under >> 8) & 0xFF) * (1 - a) + ((over >> 8) & 0xFF) * a);
        int b = Math.round((under & 0xFF) * (1 - a) + (over & 0xFF) * a);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** 極簡 PNG 解碼：只收預期尺寸、8 位元灰階或索引色、不交錯的圖，回傳每像素的原始值；失敗回 null。 */
    static byte[] decode(byte[] png, int ew, int eh) {
        try {
            var in = new DataInputStream(new ByteArrayInputStream(png));
            // Must be the standard eight-byte PNG signature.
            long sig = in.readLong();
            if (sig != 0x89504e470d0a1a0aL) return null;
            int iw = 0, ih = 0, depth = 0, type = 0, interlace = 0;
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            while (true) {
                int len = in.readInt();
                byte[] t = new byte[4];
                in.readFully(t);
                String ty = new String(t, StandardCharsets.US_ASCII);
                // The chunk length is bounded by the whole buffer before allocating, so a bogus
                // length cannot force a huge array.
                if (len < 0 || len > png.length) return null;
                byte[] body = new byte[len];
                in.readFully(body);
                in.readInt(); // CRC（壞圖由 inflater／尺寸檢查擋，這裡不逐個驗）
                if (ty.equals("IHDR")) {
                    var d = new DataInputStream(new ByteArrayInputStream(body));
                    iw = d.readInt();
                    ih = d.readInt();
                    depth = d.readUnsignedByte();
                    type = d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte(); // compression / filter method
                    interlace = d.readUnsignedByte();
                } else if (ty.equals("IDAT")) idat.write(body);
                else if (ty.equals("IEND")) break;
                // PLTE 不需要（索引色直接當索引用）
            }
            // Only 8-bit grayscale or indexed images, not interlaced and of the exact expected
            // size, are accepted, which guarantees one byte per pixel.
            if (iw != ew || ih != eh || depth != 8 || (type != 3 && type != 0) || interlace != 0) return null;
            var inf = new Inflater();
            inf.setInput(idat.toByteArray());
            // For iw = 4 and ih = 2, that is 10 bytes.
            byte[] raw = new byte[(iw + 1) * ih]; // 每列 1 個 filter byte + iw
            int got = 0;
            while (got < raw.length && !inf.finished()) {
                int r = inf.inflate(raw, got, raw.length - got);
                // Stops when the inflater needs data it will not get; the check below then rejects
                // the short output.
                if (r == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                got += r;
            }
            inf.end();
            if (got < raw.length) return null;
            byte[] out = new byte[iw * ih];
            byte[] prev = new byte[iw], cur = null;
            for (int y = 0; y < ih; y++) {
                // Each row begins with its filter type; prev starts as zeros, which is what PNG
                // assumes above the first row.
                int f = raw[y * (iw + 1)] & 0xFF;
                int base = y * (iw + 1) + 1;
                cur = new byte[iw];
                for (int x = 0; x < iw; x++) {
                    int v = raw[base + x] & 0xFF;
                    // a is the reconstructed left byte, b the byte above and c the byte
                    // above-left; the (byte) cast below makes the sum wrap modulo 256.
                    int a = x > 0 ? cur[x - 1] & 0xFF : 0;
                    int b = prev[x] & 0xFF;
                    int c = x > 0 ? prev[x - 1] & 0xFF : 0;
                    int pa = switch (f) {
                        case 0 -> 0;
                        case 1 -> a;
                        case 2 -> b;
                        case 3 -> (a + b) >> 1;
                        case 4 -> paeth(a, b, c);
                        // Filter types above 4 make the whole image invalid.
                        default -> -1;
                    };
                    if (pa < 0) return null;
                    cur[x] = (byte) (v + pa);
                }
                System.arraycopy(cur, 0, out, y * iw, iw);
                prev = cur;
            }
            return out;
        } catch (IOException | DataFormatException | RuntimeException e) {
            return null;
        }
    }

    private static int paeth(int a, int b, int c) {
        // Returns whichever of a, b, c is nearest to a + b - c, preferring a, then b, on ties. For
        // a = 10, b = 20, c = 15: p = 15, the distances are 5, 5 and 0, so c is returned.
        int p = a + b - c;
        int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
        return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
    }

    /**
     * One transfer in progress: parts is indexed by part number, total and crc are the announced
     * length and checksum, and received counts distinct parts.
     */
    private static final class Assembly {
        final byte[][] parts;
        final int total;
        final int crc;
        int received;

        Assembly(int count, int total, int crc) {
            this.parts = new byte[count][];
            this.total = total;
            this.crc = crc;
        }
    }

    /**
     * Raw packet bytes, registered once and used in both directions.
     */
    public record Payload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<Payload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "bake"));
        public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_52983(p.data()),
                buf -> {
                    // The decoder copies every readable byte into a new array, so the payload is
                    // the whole remaining buffer.
                    byte[] b = new byte[buf.readableBytes()];
                    buf.method_52979(b);
                    return new Payload(b);
                }
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            // Returns the same TYPE that register() uses for both directions.
            return TYPE;
        }
    }
}
