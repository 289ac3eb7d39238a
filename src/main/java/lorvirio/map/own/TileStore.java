/*
 * Keeps 256×256 map tile images keyed by map key and tile coordinates in an access-ordered map,
 * and evicts the least recently used tile once the count passes a limit that the view can raise.
 * Tiles of persistent maps are read from PNG files, either inline or on a single low-priority io
 * thread whose results tick() collects on the caller's thread. Edited tiles are copied and written
 * back on that same thread, every 15 seconds from tick() or when they are evicted. GPU textures
 * are made lazily by texture() and uploaded again only after markDirty. An epoch counter drops
 * reads that land after a deletion, and version is bumped whenever tiles appear, change or go.
 */
package lorvirio.map.own;

import lorvirio.map.FpMapClient;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * 地圖圖磚：依「地圖 × 圖磚座標」切成 256×256 的 RGBA 影像，記憶體 LRU 快取 + 磁碟
 * 暫存。每張圖磚在需要時建立一個動態紋理。
 */
public final class TileStore {
    /**
     * Edge length in pixels of every tile; readDisk rejects disk files of any other size.
     */
    public static final int SIZE = 256;
    /** 記憶體圖磚上限的基線 —— 超出以 LRU 淘汰（紋理同步釋放、有未存變更的刷回磁碟）。 */
    private static final int MAX_TILES = 64;
    /**
     * 常駐圖磚數的硬上限：目前視窗開多大就留多大 —— 開更大自動多留、縮小會再回收，
     * 但從不超過這個上限。
     */
    public static final int MAX_VIEW_TILES = 384;
    /**
     * Minimum gap between the periodic saves that tick() runs.
     */
    private static final long SAVE_EVERY_MS = 15_000L;

    /**
     * One cached tile owns its pixel image and an optional texture. gpuDirty is cleared by
     * texture(). diskDirty is set only by markDirty and only for persistent tiles, and it is
     * cleared as soon as a save is queued.
     */
    public static final class Tile {
        final String key;
        final boolean persist;
        final class_1011 img;
        class_2960 texId;
        class_1043 tex;
        boolean gpuDirty = true;
        boolean diskDirty;

        Tile(String key, boolean persist, class_1011 img) {
            this.key = key;
            this.persist = persist;
            this.img = img;
        }

        /** 圖磚內 (px, pz) 的像素。 */
        public int get(int px, int pz) {
            return img.method_61940(px, pz);
        }
    }

    /**
     * The true flag orders iteration from least recently accessed to most, so a get() hit
     * refreshes a tile and trim() can evict the first entry.
     */
    private final Map<String, Tile> tiles = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Keys whose background read is queued but not yet collected by tick(); this stops the same
     * read from being queued twice.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Keys known to have no usable file, so later get() calls skip the disk and either create a
     * blank tile or return null straight away.
     */
    private final Set<String> missingOnDisk = new HashSet<>();
    /**
     * The io thread fills this queue and tick() drains it on the caller's thread. Each entry is
     * {key, image, epoch}, where the image is null when no usable file exists. loading and missingOnDisk
     * are touched only outside the io thread.
     */
    private final ConcurrentLinkedQueue<Object[]> loaded = new ConcurrentLinkedQueue<>();
    /**
     * A single worker runs every read, save and delete in submission order, so a save queued
     * before a delete of the same folder is written first.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lorvirio-map-tiles");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    private long lastSave = System.currentTimeMillis();
    /** 動態圖磚上限 —— 由 {@link #reserve(int)} 隨目前視窗的可見圖磚數調整（有界）。 */
    private int limit = MAX_TILES;
    /**
     * Counter that gives each new texture a distinct id.
     */
    private int seq;
    /**
     * Incremented by deleteMap and deleteAll; each queued read captures it so that tick() can drop
     * results requested before the deletion.
     */
    private int epoch;
    /**
     * Bumped when tiles are added, changed or dropped, so callers can compare it to tell that a
     * redraw is needed.
     */
    public int version;

    /**
     * For example, map "abc" with tile (3, -2) gives "abc|3|-2"; fileFor splits the key back apart
     * on the bars.
     */
    private static String key(String mapKey, int tx, int tz) {
        return mapKey + "|" + tx + "|" + tz;
    }

    /** 地城與洞穴地圖不落盤。 */
    private static boolean persistent(String mapKey) {
        return !mapKey.startsWith("dungeon~") && !mapKey.contains("~cave");
    }

    /**
     * 取圖磚。{@code create} 為 false 時，<b>回 null ＝ 尚無此圖磚</b>：可落盤的地圖會排入
     * 背景讀取（呼叫端該格先不畫）。{@code create} 才允許就地讀檔、若無檔則建空白。
     */
    public Tile get(String mapKey, int tx, int tz, boolean create) {
        String k = key(mapKey, tx, tz);
        Tile t = tiles.get(k);
        if (t != null) return t;
        boolean persist = persistent(mapKey);
        // Disk is tried only for persistent maps not already known to lack a file; with create
        // false the call never waits on disk.
        if (persist && !missingOnDisk.contains(k)) {
            if (!create) { requestLoad(mapKey, tx, tz, k); return null; }
            class_1011 disk = readDisk(mapKey, tx, tz);
            // A file of the right size becomes the tile; otherwise the key is recorded as missing
            // and a blank tile follows.
            if (disk != null) return put(new Tile(k, true, disk));
            missingOnDisk.add(k);
        }
        if (!create) return null;
        // A created tile starts with all of its pixels set to 0.
        class_1011 img = new class_1011(SIZE, SIZE, true);
        img.method_4326(0, 0, SIZE, SIZE, 0);
        return put(new Tile(k, persist, img));
    }

    private void requestLoad(String mapKey, int tx, int tz, String k) {
        // Set.add returns false while a read for this key is pending, so repeated get() calls
        // during loading queue only one read.
        if (!loading.add(k)) return;
        // The epoch is read here on the caller's thread rather than inside the task, so the result
        // carries the state at request time.
        int e = epoch;
        io.execute(() -> {
            class_1011 img = readDisk(mapKey, tx, tz);
            loaded.add(new Object[]{k, img, e});
        });
    }

    /** 主執行緒呼叫：收回背景讀到的圖磚、以及定時存檔。 */
    public void tick() {
        Object[] r;
        while ((r = loaded.poll()) != null) {
            String k = (String) r[0];
            loading.remove(k);
            class_1011 img = (class_1011) r[1];
            // Results requested before a deleteMap or deleteAll are discarded and their image is
            // closed.
            if (((Integer) r[2]) != epoch) { if (img != null) img.close(); continue; }
            // A null image marks the key missing, so the next get() with create false does not
            // queue the read again.
            if (img == null) { missingOnDisk.add(k); continue; }
            if (tiles.containsKey(k)) { img.close(); continue; } // 讀取期間已就地建立
            put(new Tile(k, true, img));
            version++;
        }
        long now = System.currentTimeMillis();
        // With SAVE_EVERY_MS at 15000, a tick 15001 ms after the last save calls saveDirty and
        // restarts the timer.
        if (now - lastSave > SAVE_EVERY_MS) {
            lastSave = now;
            saveDirty();
        }
    }

    /**
     * Inserting can push the count over the limit, so trim() runs at once; the tile just put is
     * the most recent and is evicted last.
     */
    private Tile put(Tile t) {
        tiles.put(t.key, t);
        trim();
        return t;
    }

    /**
     * 依目前視窗的可見圖磚數調整上限 —— 開更大的視窗自動多留（+8 的餘裕）、縮小
     * 則回收；但永遠封頂 {@link #MAX_VIEW_TILES}，也不低於 {@link #MAX_TILES}。
     */
    public void reserve(int visible) {
        // Visible 30 gives max(64, min(384, 38)) = 64, visible 200 gives 208 and visible 500 gives
        // 384. Lowering the limit evicts nothing until the next put or releaseTextures.
        limit = Math.max(MAX_TILES, Math.min(MAX_VIEW_TILES, visible + 8));
    }

    /** 圖磚數超過上限就淘汰最久未用的；被淘汰的若有未存變更先刷回磁碟。 */
    private void trim() {
        // The eldest tile is removed from the map before release() closes its image.
        while (tiles.size() > limit) {
            Iterator<Tile> it = tiles.values().iterator();
            Tile eldest = it.next();
            it.remove();
            release(eldest, true);
        }
    }

    /**
     * Flags the tile for a new upload on the next texture() call and, if it is persistent, for the
     * next saveDirty or eviction.
     */
    void markDirty(Tile t) {
        t.gpuDirty = true;
        if (t.persist) t.diskDirty = true;
        version++;
    }

    /** 取得（必要時建立）此圖磚的紋理 id；像素異動時把新像素上傳 GPU。 */
    public class_2960 texture(Tile t) {
        if (t.tex == null) {
            // The texture is built from a separate image filled from the tile pixels, so release()
            // can close the tile image on its own.
            class_1011 copy = new class_1011(SIZE, SIZE, true);
            copy.method_4317(t.img);
            // seq makes each id unique within this store, for example own/tile0 and then
            // own/tile1, so released ids are not handed out again.
            t.texId = class_2960.method_60655("lorvirio_map", "own/tile" + (seq++));
            t.tex = new class_1043(t.texId::toString, copy);
            class_310.method_1551().method_1531().method_4616(t.texId, t.tex);
            t.gpuDirty = false;
        } else if (t.gpuDirty) {
            // An existing texture is refreshed in place: the tile pixels are copied into its image
            // and then uploaded.
            t.tex.method_4525().method_4317(t.img);
            t.tex.method_4524();
            t.gpuDirty = false;
        }
        return t.texId;
    }

    /** 上限降回基線、淘汰超量圖磚，並釋出其餘圖磚的 GPU 紋理。 */
    public void releaseTextures() {
        limit = MAX_TILES;
        trim(); // 超出基線的圖磚即時收回，而非留到下次 get()
        class_1060 tm = class_310.method_1551().method_1531();
        // The remaining tiles keep their images; since tex is now null, texture() builds a fresh
        // texture the next time each one is drawn.
        for (Tile t : tiles.values()) {
            if (t.tex != null) {
                tm.method_4615(t.texId);
                t.tex = null;
                t.texId = null;
            }
        }
    }

    /**
     * save is false from clear, deleteMap and deleteAll, which have either saved already or are
     * dropping the data. saveAsync takes its own copy before the image is closed here.
     */
    private void release(Tile t, boolean save) {
        if (save && t.diskDirty) saveAsync(t);
        if (t.tex != null) {
            class_310.method_1551().method_1531().method_4615(t.texId);
            t.tex = null;
        }
        // After this the tile must not be used again; each caller removes it from tiles.
        t.img.close();
    }

    /** 把所有待存圖磚刷回磁碟。 */
    public void saveDirty() {
        for (Tile t : tiles.values()) if (t.diskDirty) saveAsync(t);
    }

    private void saveAsync(Tile t) {
        // The flags are updated here on the caller's thread; only the pixel copy and the target
        // path go to the io thread.
        t.diskDirty = false;
        missingOnDisk.remove(t.key);
        class_1011 copy = new class_1011(SIZE, SIZE, true);
        copy.method_4317(t.img);
        Path file = fileFor(t.key);
        io.execute(() -> {
            try {
                Files.createDirectories(file.getParent());
                // The PNG goes to a .tmp sibling first and is then moved over the real file, so
                // the final path is replaced only once the whole image is written.
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                copy.method_4314(tmp);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                FpMapClient.LOG.warn("地圖圖磚存檔失敗 {}", file, e);
            } finally {
                // The copy is closed whether or not the write succeeded.
                copy.close();
            }
        });
    }

    /** 把髒圖刷回磁碟、釋出本地快取。 */
    public void clear() {
        // Dirty tiles are queued for saving first, which is why release below passes false.
        saveDirty();
        for (Tile t : tiles.values()) release(t, false);
        tiles.clear();
        loading.clear();
        missingOnDisk.clear();
        loaded.clear(); // 丟棄尚未收回的背景讀取結果
        version++;
    }

    public void deleteMap(String mapKey) {
        List<String> drop = new ArrayList<>();
        // The bar suffix keeps map "a" from matching the keys of map "ab".
        for (String k : tiles.keySet()) if (k.startsWith(mapKey + "|")) drop.add(k);
        for (String k : drop) release(tiles.remove(k), false);
        missingOnDisk.removeIf(key -> key.startsWith(mapKey + "|"));
        // The folder name goes through safe(), matching the path used by readDisk and fileFor.
        Path dir = OwnMap.serverDir().resolve(safe(mapKey));
        io.execute(() -> deleteTree(dir));
        // Any read queued before this point, for any map, is dropped when it arrives in tick().
        epoch++;
        version++;
    }

    public void deleteAll() {
        for (Tile t : tiles.values()) release(t, false);
        tiles.clear();
        missingOnDisk.clear();
        Path dir = OwnMap.rootDir();
        // The whole root folder is removed on the io thread, after any saves queued earlier.
        io.execute(() -> deleteTree(dir));
        epoch++;
        version++;
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes the deepest paths first, so files go before the folders that
            // hold them; a failure on one path is ignored.
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            FpMapClient.LOG.warn("清除地圖快取失敗 {}", dir, e);
        }
    }

    private static Path fileFor(String key) {
        // Relies on the key format from key(); the map part passes through safe() so it names the
        // same folder as readDisk.
        String[] p = key.split("\\|"); // mapKey|tx|tz
        return OwnMap.serverDir().resolve(safe(p[0])).resolve(p[1] + "_" + p[2] + ".png");
    }

    private static class_1011 readDisk(String mapKey, int tx, int tz) {
        Path file = OwnMap.serverDir().resolve(safe(mapKey)).resolve(tx + "_" + tz + ".png");
        // A missing or wrongly sized file returns null quietly; a read failure is logged and also
        // returns null.
        if (!Files.isRegularFile(file)) return null;
        try (InputStream in = Files.newInputStream(file)) {
            class_1011 img = class_1011.method_4309(in);
            if (img.method_4307() != SIZE || img.method_4323() != SIZE) { img.close(); return null; }
            return img;
        } catch (Exception e) {
            FpMapClient.LOG.warn("地圖圖磚讀取失敗 {}", file, e);
            return null;
        }
    }

    /** 檔名 / 資料夾名安全化：僅留英數與 {@code . _ ~ -}。 */
    static String safe(String s) {
        // For example "dungeon~1/x:y" becomes "dungeon~1_x_y".
        return s.replaceAll("[^A-Za-z0-9._~\\-]", "_");
    }

    /** 實測磁碟用量（含沒在記憶體裡的圖磚）：{圖磚數, 總位元組}，走訪整棵目錄。 */
    public static long[] diskUsage(Path dir) {
        long n = 0, bytes = 0;
        // A missing folder counts as zero tiles and zero bytes; an error partway through returns
        // the totals gathered so far.
        if (!Files.isDirectory(dir)) return new long[]{0, 0};
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                if (p.toString().endsWith(".png")) { n++; bytes += Files.size(p); }
            }
        } catch (Exception ignored) {}
        return new long[]{n, bytes};
    }
}
