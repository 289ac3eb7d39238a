/*
 * Shows images inside chat. A JSON packet lists image URLs; each URL must pass the host check, and
 * the URLs are split into groups of up to four. Each group becomes one chat message of placeholder
 * lines, and the style insertion of each line carries "fpimg:<group>:<row>". When chat draws a
 * line, drawRow recognises the marker, finds the group and draws only that row's band of the
 * images. The first draw starts a background download. Two daemon threads download and decode,
 * then hand the pixels back to the client thread, where upload builds textures with animated
 * frames stacked vertically. beginFrame must run each frame before rows are drawn and
 * renderPreview after them, because hover and eviction timing depend on that order.
 */
package lorvirio.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_2960;
import net.minecraft.class_3532;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 聊天圖片：一個圖片組佔 rows 行聊天，圖片跨這幾行畫成一整塊。 */
public final class ChatImages {
    /**
     * Prefix of the placeholder insertion; the full form is MARK + group id + ":" + row, so
     * "fpimg:7:2" is the third line of group 7.
     */
    static final String MARK = "fpimg:";
    /**
     * Longest side after decoding, in pixels: a 2000×1000 image is stored as 512×256.
     */
    private static final int MAX_SIDE = 512;
    private static final int MAX_PER_ROW = 4; // 一行放幾張
    private static final int GAP = 2; // 圖片之間的間距
    /**
     * Height cap of the stacked frame texture (frames × frame height); at a frame height of 256
     * that allows 32 frames.
     */
    private static final int MAX_ATLAS_H = 8192;
    /**
     * Most frames counted from a GIF or passed to the APNG decoder.
     */
    private static final int MAX_FRAMES_READ = 400;
    /**
     * Download cap of 8 MiB; download reads one byte more than this to detect a larger body.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Checked from headers before pixels are decoded: each side at most 4096 and area at most
     * 16,000,000, so 4096×4096 (16,777,216) is rejected.
     */
    private static final int MAX_DECODE_SIDE = 4096;
    private static final long MAX_DECODE_PIXELS = 16_000_000L;
    /**
     * Most entries allowed to hold a texture before eviction; an entry's thumbnail is counted
     * together with its full texture.
     */
    private static final int MAX_TEXTURES = 16;
    private static final int MAX_GROUPS = 200;

    /** 開發用旗標：-Dfpmap.devchatimg=true 時也放行 file://。 */
    static final boolean DEV = Boolean.getBoolean("fpmap.devchatimg");

    /**
     * NEW becomes LOADING in startLoad, then READY or FAILED in upload; evictTextures puts READY
     * back to NEW so the next draw reloads it. Nothing here resets FAILED.
     */
    enum State {
        NEW,
        LOADING,
        READY,
        FAILED
    }

    /** 一張圖片。 */
    static final class Entry {
        /**
         * Unique through entrySeq; it names the texture "chatimg/<id>" and the thumbnail
         * "chatimg/<id>_s".
         */
        final int id;
        final String url;
        /**
         * Sizes from the packet, where 0 means unknown; aspect() uses them only until the real
         * size is known.
         */
        final int hintW;
        final int hintH;
        final int thumbPx; // 縮圖高度：整組在螢幕上的實際像素
        State state = State.NEW;
        class_2960 texture; // 完整幀（多幀直向疊在同一張材質）
        int fw;
        int fh;
        int frames; // 1 = static
        int[] delays;
        int totalMs;
        /**
         * Clock value of the last drawRow that touched this entry; evictTextures compares it with
         * drawnSince.
         */
        long lastUsed;
        class_2960 thumb; // 縮圖材質
        int tw;
        int th;

        Entry(int id, String url, int hintW, int hintH, int thumbPx) {
            this.id = id;
            this.url = url;
            this.hintW = hintW;
            this.hintH = hintH;
            this.thumbPx = thumbPx;
        }

        /**
         * Decoded size wins, then the packet hint, then 1 (square); 300×150 gives 2.0. release
         * zeroes fw/fh, so an evicted entry falls back to its hint.
         */
        float aspect() {
            if (fw > 0 && fh > 0) return (float) fw / fh;
            if (hintW > 0 && hintH > 0) return (float) hintW / hintH;
            return 1;
        }

        /**
         * Takes now modulo the whole cycle and subtracts frame delays until the remainder goes
         * negative. With delays {100,200,100} (total 400) and now=1330, t=130 → 30 → -170, so
         * frame 1. Static images always return 0.
         */
        int frameAt(long now) {
            if (frames <= 1 || totalMs <= 0) return 0;
            long t = now % totalMs;
            for (int i = 0; i < frames; i++) {
                t -= delays[i];
                if (t < 0) return i;
            }
            return frames - 1;
        }
    }

    /** 一個圖片組：多張圖片並排，佔 rows 行。 */
    static final class Group {
        /**
         * Key in GROUPS and the number inside the marker of its lines.
         */
        final int id;
        final int rows;
        /**
         * Drawn left to right in this order; handle makes groups of at most MAX_PER_ROW, while add
         * makes a group of one.
         */
        final List<Entry> items;

        Group(int id, int rows, List<Entry> items) {
            this.id = id;
            this.rows = rows;
            this.items = items;
        }
    }

    /**
     * Hand-off from worker thread to client thread. Each frame holds fw*fh ARGB ints row by row,
     * with one delay per frame. A still image has one frame with delay 0.
     */
    private record Decoded(
            int fw,
            int fh,
            int[][] frames,
            int[] delays,
            // 靜態大圖另有一版縮圖；沒有縮圖時 thumb 為 null。
            int tw,
            int th,
            int[] thumb) {}

    /**
     * Insertion order makes the first value the oldest group, which is the one the MAX_GROUPS loop
     * drops. Worker threads never touch it; their results reach upload through the client's
     * execute.
     */
    private static final Map<Integer, Group> GROUPS = new LinkedHashMap<>();
    /**
     * Both counters are pre-incremented, so ids start at 1. They are not reset by clear(), so new
     * ids never match markers left in old chat lines.
     */
    private static int entrySeq;
    private static int seq;
    /**
     * Set by drawSlice during row drawing, and read and cleared by renderPreview; beginFrame also
     * clears it.
     */
    private static Entry hovered;
    /**
     * Start time of the current frame; beginFrame moves it into drawnSince before taking a new
     * value.
     */
    private static long frameStart;
    private static long drawnSince; // 上一幀開始的時間：之後畫過的圖視為還在畫面上
    /**
     * Two loads run at once and the rest queue; daemon threads do not keep the JVM alive on exit.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "lorvirio-chatimg");
        t.setDaemon(true);
        return t;
    });

    /**
     * Redirects are not followed, so a 3xx reply fails as "HTTP 3xx" and each fetched URL is one
     * that passed allowed().
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private ChatImages() {}

    /**
     * Does nothing when the option is off. Unparsable JSON is logged and dropped, and a packet
     * without "images" is ignored.
     */
    public static void handle(String json) {
        if (!FpMapClient.config().chatImages) return;
        JsonObject o;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            FpMapClient.LOG.warn("聊天圖片封包解析失敗：{}", e.toString());
            return;
        }
        if (!o.has("images")) return;
        List<int[]> sizes = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        // A malformed element, such as a non-numeric "w", throws here; the exception ends the scan
        // and is logged.
        try {
            for (JsonElement el : o.getAsJsonArray("images")) {
                if (!el.isJsonObject()) continue;
                JsonObject img = el.getAsJsonObject();
                String url = img.has("url") ? img.get("url").getAsString() : "";
                if (!allowed(url)) continue; // 不在白名單的直接略過
                urls.add(url);
                sizes.add(new int[] {
                    img.has("w") ? img.get("w").getAsInt() : 0,
                    img.has("h") ? img.get("h").getAsInt() : 0
                });
            }
        } catch (RuntimeException e) {
            FpMapClient.LOG.warn("聊天圖片封包格式錯誤：{}", e.toString());
        }
        // Splits into runs of MAX_PER_ROW: 9 URLs become groups of 4, 4 and 1, each with its own
        // block of chat lines.
        for (int i = 0; i < urls.size(); i += MAX_PER_ROW) {
            int end = Math.min(urls.size(), i + MAX_PER_ROW);
            addGroup(urls.subList(i, end), sizes.subList(i, end));
        }
    }

    /** 單張圖片。 */
    static void add(String url, int w, int h) {
        // A single image becomes a one-item group.
        addGroup(List.of(url), List.of(new int[] {w, h}));
    }

    /** 加入一個圖片組（多張並排）。 */
    static void addGroup(List<String> urls, List<int[]> sizes) {
        // An empty list adds no group and no chat lines.
        if (urls.isEmpty()) return;
        // The number of chat lines a group occupies comes from the config value with bounds 3 and
        // 12.
        int rows = class_3532.method_15340(FpMapClient.config().chatImageLines, 3, 12);
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        double spacing = mc.field_1690.method_42546().method_41753();
        // Text line height scaled by the spacing option: 0 gives 9, 0.5 gives 13 (13.5 truncated).
        // drawRow repeats the same formula, so the two must stay in step.
        int lineH = (int) (9 * (spacing + 1));
        // 縮圖大小跟著整組在螢幕上的實際像素（含聊天框縮放與介面縮放）
        int thumbPx = (int) Math.ceil(rows
                * lineH
                * mc.field_1690.method_42554().method_41753()
                * mc.method_22683().method_4495());
        List<Entry> items = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++)
            items.add(new Entry(++entrySeq, urls.get(i), sizes.get(i)[0], sizes.get(i)[1], thumbPx));
        Group g = new Group(++seq, rows, items);
        GROUPS.put(g.id, g);
        // 群組數上限：太舊的群組釋放掉
        while (GROUPS.size() > MAX_GROUPS) {
            var it = GROUPS.values().iterator();
            for (Entry e : it.next().items) release(e);
            it.remove();
        }
        // 佔位行（第一行顯示 [圖片]，其餘是延續行）
        net.minecraft.class_5250 c = net.minecraft.class_2561.method_43473();
        for (int r = 0; r < rows; r++) {
            if (r > 0) c.method_27693("\n");
            // The marker goes into the style insertion, so isImageLine can read the group and row
            // back from the rendered line.
            String mark = MARK + g.id + ":" + r;
            // The first row reads "[圖片]", or "[圖片×3]" for three images; the other rows carry "·".
            String label = r == 0 ? (items.size() > 1 ? "[圖片×" + items.size() + "]" : "[圖片]") : "·";
            c.method_10852(net.minecraft.class_2561.method_43470(label)
                    .method_27694(s -> s.method_10975(mark)));
        }
        mc.field_1705.method_1743().method_1812(c);
    }

    /** HTTPS 網域白名單 + 開發模式的 file://；白名單外一律擋（也擋 http://）。 */
    static boolean allowed(String url) {
        try {
            URI u = URI.create(url);
            String scheme = String.valueOf(u.getScheme()).toLowerCase(Locale.ROOT);
            String host = String.valueOf(u.getHost()).toLowerCase(Locale.ROOT);
            if (DEV && scheme.equals("file")) return true;
            return scheme.equals("https")
                    && (host.equals("images.example") || host.endsWith(".images.example"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** 這行是不是聊天圖片的佔位字（同時解析出組 id 與圖列）。 */
    private static int lineId, lineRow;

    /**
     * Reads each visited character's style insertion. For "fpimg:12:3" it sets lineId 12 and
     * lineRow 3. A bad number, or a missing second colon (indexOf gives -1 and substring throws),
     * resets lineId to -1.
     */
    public static boolean isImageLine(net.minecraft.class_5481 content) {
        // Reset first so a line without a marker never inherits the previous line's id.
        lineId = -1;
        content.accept((i, style, cp) -> {
            String ins = style.method_10955();
            if (ins != null && ins.startsWith(MARK)) {
                int colon = ins.indexOf(':', MARK.length());
                try {
                    lineId = Integer.parseInt(ins.substring(MARK.length(), colon));
                    lineRow = Integer.parseInt(ins.substring(colon + 1));
                } catch (RuntimeException ignored) {
                    lineId = -1;
                }
            }
            return false;
        });
        return lineId >= 0;
    }

    /** 整個圖片組畫成實心方塊；這行落在哪一列，就畫那一段。 */
    public static boolean drawRow(
            net.minecraft.class_332 g,
            int y,
            float opacity,
            net.minecraft.class_5481 content,
            org.joml.Vector2f mouse) {
        // False means an ordinary line for the caller to draw. True means a placeholder line, even
        // when its group has been dropped and nothing is drawn.
        if (!isImageLine(content)) return false;
        Group grp = GROUPS.get(lineId);
        if (grp == null) return true;
        int row = lineRow;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        double spacing = mc.field_1690.method_42546().method_41753();
        int lineH = (int) (9 * (spacing + 1));
        // Offset from y to this text line: spacing 0 gives 8, so lineTop = y+8-9 = y-1; spacing 1
        // gives round(16-4)=12 with lineH 18.
        int bottomToMsg = (int) Math.round(8 * (spacing + 1) - 4 * spacing);
        int lineTop = y + bottomToMsg - lineH; // 原版文字這行的頂端
        // The group block starts row lines above this one: for row 2 with lineH 9, imgTop lies 18
        // pixels above lineTop.
        int imgTop = lineTop - row * lineH; // 圖片組整體的頂端（第 row 行往上才是組頂）
        // Chat width in pixels from the width setting, divided by the chat scale, rounded up,
        // minus a 4-pixel margin.
        int maxW = class_3532.method_15384(
                net.minecraft.class_338.method_1806(mc.field_1690.method_42556().method_41753())
                                / mc.field_1690.method_42554().method_41753())
                - 4;
        // 組的總高度（rows 行）；總寬超過聊天框就整組等比縮小
        int n = grp.items.size();
        int dh = grp.rows * lineH;
        float aspectSum = 0;
        for (Entry e : grp.items) aspectSum += e.aspect();
        int gaps = GAP * (n - 1);
        // Each image is dh × aspect wide. For 4 rows of 9 (dh 36) and aspects 2 and 3, the width
        // is 180+2 = 182. If maxW is 150, dh becomes (150-2)/5 = 29.6, truncated to 29.
        if (dh * aspectSum + gaps > maxW) dh = Math.max(1, (int) ((maxW - gaps) / aspectSum));
        // This line draws only where its own band overlaps the block. With dh 29, lineH 9 and row
        // 3, the band starts at imgTop+27 and ends at min(imgTop+36, imgTop+29), giving 2 pixels.
        // Rows below a shrunken block get an empty band.
        int sliceTop = Math.max(lineTop, imgTop);
        int sliceBot = Math.min(lineTop + lineH, imgTop + dh);
        // A faded chat opacity below 4/255 skips drawing but still runs the bookkeeping below.
        int alpha = class_3532.method_15340((int) (opacity * 255), 0, 255);
        long now = net.minecraft.class_156.method_658();
        int x = GAP;
        for (Entry e : grp.items) {
            int dw = Math.max(1, Math.round(dh * e.aspect()));
            // Marked as used even when nothing is drawn, so eviction keeps an entry whose line is
            // still being laid out.
            e.lastUsed = now;
            // A NEW entry, including one reset by eviction, starts loading the first time its line
            // is drawn.
            if (e.state == State.NEW) startLoad(e);
            if (alpha >= 4 && sliceBot > sliceTop)
                drawSlice(g, mc, e, x, dw, dh, imgTop, sliceTop, sliceBot, row, alpha, now, mouse);
            x += dw + GAP;
        }
        return true;
    }

    private static void drawSlice(
            net.minecraft.class_332 g,
            net.minecraft.class_310 mc,
            Entry e,
            int x,
            int dw,
            int dh,
            int imgTop,
            int sliceTop,
            int sliceBot,
            int row,
            int alpha,
            long now,
            org.joml.Vector2f mouse) {
        if (e.state == State.READY && e.texture != null) {
            // 有縮圖就畫縮圖（只取一幀），沒有才用完整幀
            boolean useThumb = e.thumb != null;
            net.minecraft.class_2960 tex = useThumb ? e.thumb : e.texture;
            int tw = useThumb ? e.tw : e.fw;
            int th = useThumb ? e.th : e.fh;
            int frame = useThumb ? 0 : e.frameAt(now);
            int frames = useThumb ? 1 : e.frames;
            // Source y is the frame offset plus the slice's share of the frame. With th 256, dh 36
            // and a slice starting 9 pixels into the block, it is 64; for frame 2, v = 512+64 =
            // 576, and regionH = 9×256/36 = 64.
            float v = frame * th + (float) ((sliceTop - imgTop) * th) / dh;
            int regionH = Math.max(1, Math.round((float) ((sliceBot - sliceTop) * th) / dh));
            // The texture size passed is tw × (th × frames), the whole vertical stack, so v
            // selects both the frame and the band within it.
            g.method_25293(
                    net.minecraft.class_10799.field_56883,
                    tex,
                    x,
                    sliceTop,
                    0,
                    v,
                    dw,
                    sliceBot - sliceTop,
                    tw,
                    regionH,
                    tw,
                    th * frames,
                    net.minecraft.class_9848.method_61330(alpha, 0xFFFFFF));
            // The cursor must be inside this slice; if slices overlap, the last one drawn wins.
            if (mouse != null
                    && mouse.x >= x
                    && mouse.x < x + dw
                    && mouse.y >= sliceTop
                    && mouse.y < sliceBot) hovered = e;
        } else {
            // Until the image is ready, a black box at half opacity stands in for it. The status
            // text is drawn only with row 0, since imgTop+3 falls inside row 0's band.
            g.method_25294(x, sliceTop, x + dw, sliceBot, net.minecraft.class_9848.method_61330(alpha / 2, 0));
            if (row == 0) {
                String text = e.state == State.FAILED ? "無法顯示" : "載入中…";
                g.method_51433(
                        mc.field_1772,
                        text,
                        x + 3,
                        imgTop + 3,
                        net.minecraft.class_9848.method_61330(alpha, 0xAAAAAA),
                        false);
            }
        }
    }

    /** 清掉這幀的懸停。 */
    public static void beginFrame() {
        // drawnSince takes the previous frame's start, so anything drawn since the start of the
        // last frame counts as on screen. This covers one whole frame even when eviction runs
        // partway through the current one.
        hovered = null;
        drawnSince = frameStart;
        frameStart = net.minecraft.class_156.method_658();
    }

    /** 滑鼠懸停某個方塊時畫一張完整大圖（動圖照播）。 */
    public static void renderPreview(net.minecraft.class_332 g) {
        Entry e = hovered;
        // Cleared on read so a preview shows only for frames in which drawSlice found the cursor
        // again.
        hovered = null;
        if (e == null || e.state != State.READY || e.texture == null) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        int sw = g.method_51421(), sh = g.method_51443();
        // 游標座標：視窗像素 → gui 單位
        int mx = (int) (mc.field_1729.method_1603() * sw / Math.max(1, mc.method_22683().method_4480()));
        int my = (int) (mc.field_1729.method_1604() * sh / Math.max(1, mc.method_22683().method_4507()));
        float aspect = (float) e.fw / e.fh;
        // The preview is 60% of the screen height, capped at half the width. With sh 240 and sw
        // 427, aspect 3 gives dw 432 > 213, so dw becomes 213 and dh 71.
        int dh = sh * 6 / 10, dw = Math.round(dh * aspect);
        if (dw > sw / 2) {
            dw = sw / 2;
            dh = Math.round(dw / aspect);
        }
        int x = mx + 12;
        // Placed 12 pixels right of the cursor, or left of it if it would pass the right edge;
        // then held 4 pixels from the left edge and, vertically, above the cursor within the
        // screen.
        if (x + dw > sw - 4) x = mx - 12 - dw; // 右側放不下就往左
        x = Math.max(4, x);
        int y = class_3532.method_15340(my - dh - 12, 4, Math.max(4, sh - dh - 4)); // 整張在畫面內
        int frame = e.frameAt(net.minecraft.class_156.method_658());
        g.method_71048(); // 確保畫在最上層
        // A 2-pixel dark frame around the image.
        g.method_25294(x - 2, y - 2, x + dw + 2, y + dh + 2, 0xE0101010);
        // Draws the current frame at full size from the stacked texture; colour -1 is opaque
        // white, so the image is not tinted.
        g.method_25293(
                net.minecraft.class_10799.field_56883,
                e.texture,
                x,
                y,
                0,
                frame * e.fh,
                dw,
                dh,
                e.fw,
                e.fh,
                e.fw,
                e.fh * e.frames,
                -1);
    }

    /**
     * LOADING is set on the client thread before the task is queued, so later draws of the same
     * entry do not queue it again. Any Throwable becomes a null result, which upload turns into
     * FAILED.
     */
    private static void startLoad(Entry e) {
        e.state = State.LOADING;
        IO.execute(() -> {
            Decoded d;
            try {
                d = decode(download(e.url), e.thumbPx);
            } catch (Throwable ex) {
                FpMapClient.LOG.warn("聊天圖片載入失敗：{}", ex.toString());
                d = null;
            }
            Decoded result = d;
            net.minecraft.class_310.method_1551().execute(() -> upload(e, result));
        });
    }

    private static void upload(Entry e, Decoded d) {
        // The group may have been trimmed or cleared during the download; skipping here avoids
        // registering a texture for an entry nothing refers to.
        if (!alive(e)) return; // 條目已被移除
        if (d == null) {
            e.state = State.FAILED;
            return;
        }
        int n = d.frames().length;
        // One image fh×n tall: 32 frames of 256 fill the 8192 cap exactly.
        net.minecraft.class_1011 img = new net.minecraft.class_1011(d.fw(), d.fh() * n, true);
        for (int f = 0; f < n; f++) {
            int[] px = d.frames()[f];
            int oy = f * d.fh();
            for (int yy = 0; yy < d.fh(); yy++)
                for (int xx = 0; xx < d.fw(); xx++) img.method_61941(xx, oy + yy, px[yy * d.fw() + xx]);
        }
        net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655("lorvirio_map", "chatimg/" + e.id);
        net.minecraft.class_310.method_1551().method_1531().method_4616(id, new SmoothTexture(id::toString, img));
        e.texture = id;
        // Only large still images carry a thumbnail; animations always use the full frames.
        if (d.thumb() != null) { // 有縮圖才另外上傳一張縮圖材質
            net.minecraft.class_1011 t = new net.minecraft.class_1011(d.tw(), d.th(), true);
            for (int yy = 0; yy < d.th(); yy++)
                for (int xx = 0; xx < d.tw(); xx++) t.method_61941(xx, yy, d.thumb()[yy * d.tw() + xx]);
            net.minecraft.class_2960 tid = net.minecraft.class_2960.method_60655("lorvirio_map", "chatimg/" + e.id + "_s");
            net.minecraft.class_310.method_1551().method_1531().method_4616(tid, new SmoothTexture(tid::toString, t));
            e.thumb = tid;
            e.tw = d.tw();
            e.th = d.th();
        }
        e.fw = d.fw();
        e.fh = d.fh();
        e.frames = n;
        e.delays = d.delays();
        // The cycle length for frameAt; a still image sums to 0, so frameAt always returns frame
        // 0.
        int total = 0;
        for (int ms : d.delays()) total += ms;
        e.totalMs = total;
        e.state = State.READY;
        // The entry just uploaded gets the newest time, so the eviction below picks an older entry
        // first.
        e.lastUsed = net.minecraft.class_156.method_658();
        evictTextures();
    }

    /** 材質超過上限，釋放最久沒畫的那張（條目保留為 NEW：再捲回來會重載）。 */
    private static void evictTextures() {
        // Each pass frees the least recently drawn textured entry until at most MAX_TEXTURES
        // remain, but never one drawn since the previous frame began. The entry just uploaded has
        // the newest lastUsed.
        while (true) {
            Entry oldest = null;
            int count = 0;
            for (Group grp : GROUPS.values())
                for (Entry e : grp.items) {
                    if (e.texture == null) continue;
                    count++;
                    if (oldest == null || e.lastUsed < oldest.lastUsed) oldest = e;
                }
            // Stops at or below the cap, or when even the oldest entry was drawn since the
            // previous frame began. With 20 images on screen, all 20 textures stay until some
            // scroll away.
            if (count <= MAX_TEXTURES || oldest == null || oldest.lastUsed >= drawnSince) return;
            release(oldest);
            // Back to NEW: the placeholder box shows, and the next draw downloads the image again.
            oldest.state = State.NEW;
        }
    }

    /**
     * Unregisters both textures and zeroes the sizes so aspect() uses the hint again; the caller
     * decides the state. frames = 0 makes frameAt return 0.
     */
    private static void release(Entry e) {
        if (e.texture != null)
            net.minecraft.class_310.method_1551().method_1531().method_4615(e.texture);
        if (e.thumb != null)
            net.minecraft.class_310.method_1551().method_1531().method_4615(e.thumb);
        e.texture = null;
        e.thumb = null;
        e.frames = 0;
        e.fh = e.fw = e.th = e.tw = 0;
    }

    private static boolean alive(Entry e) {
        // This is a linear scan over every group, at most MAX_GROUPS groups.
        for (Group grp : GROUPS.values()) if (grp.items.contains(e)) return true;
        return false;
    }

    /** 釋放所有圖片材質並清空圖片組。 */
    public static void clear() {
        // Every texture is released, but the placeholder lines stay in chat and draw nothing.
        // Downloads still in progress are discarded by the alive check in upload.
        for (Group grp : GROUPS.values())
            for (Entry e : grp.items) release(e);
        GROUPS.clear();
        hovered = null;
    }

    /** 下載的圖用線性過濾。 */
    private static final class SmoothTexture extends net.minecraft.class_1043 {
        SmoothTexture(java.util.function.Supplier<String> label, net.minecraft.class_1011 img) {
            super(label, img);
            // Uses a linear-filter sampler so scaled images are smoothed rather than blocky.
            this.field_63613 = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                    .method_75294(com.mojang.blaze3d.textures.FilterMode.LINEAR);
        }
    }

    private static byte[] download(String url) throws IOException, InterruptedException {
        URI uri = URI.create(url);
        // Checked again here; file URLs reach the next line only when DEV is set.
        if (!allowed(url)) throw new IOException("不允許的網址");
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return java.nio.file.Files.readAllBytes(java.nio.file.Path.of(uri)); // DEV 限定
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "lorvirio-map")
                .GET()
                .build();
        HttpResponse<InputStream> res = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = res.body()) {
            // Checked inside try-with-resources so the body stream is closed for non-200 replies
            // too.
            if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode());
            byte[] data = in.readNBytes(MAX_BYTES + 1); // 多讀一個位元組，用來判斷是否超過上限
            if (data.length > MAX_BYTES) throw new IOException("檔案太大");
            return data;
        }
    }

    private static Decoded decode(byte[] data, int thumbPx) throws IOException {
        // GIF is detected by its leading "GIF" bytes. A readGif or readApng result of null falls
        // back to a single still frame, but a size-limit IOException from checkSize propagates and
        // the load fails.
        boolean gif = data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
        // 動圖（GIF/APNG）先試動態解碼；失敗就退回當靜態圖讀
        if (gif) {
            Decoded d = readGif(data);
            if (d != null) return d;
        } else if (Apng.isApng(data)) {
            Decoded d = readApng(data);
            if (d != null) return d;
        }
        BufferedImage img = readStill(data);
        // A still image has one frame, so only the 512 long-side limit applies.
        int[] size = fit(img.getWidth(), img.getHeight(), 1);
        int[] full = scale(img, size[0], size[1]);
        int th = Math.max(1, thumbPx);
        // 完整圖比縮圖高 25% 以上才另外產生縮圖
        if (size[1] > th * 5 / 4) {
            int tw = Math.max(1, Math.round((float) (size[0] * th) / size[1]));
            return new Decoded(size[0], size[1], new int[][] {full}, new int[] {0}, tw, th, scale(img, tw, th));
        }
        return new Decoded(size[0], size[1], new int[][] {full}, new int[] {0}, 0, 0, null);
    }

    private static void checkSize(int w, int h) throws IOException {
        if (w <= 0 || h <= 0 || w > MAX_DECODE_SIDE || h > MAX_DECODE_SIDE || (long) w * h > MAX_DECODE_PIXELS)
            throw new IOException("圖片太大：" + w + "×" + h);
    }

    /**
     * Uses the first reader ImageIO offers. The size comes from the header and is checked before
     * read(0) allocates pixels.
     */
    private static BufferedImage readStill(byte[] data) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = in == null
                    ? null
                    : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) throw new IOException("不支援的圖片格式");
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                checkSize(reader.getWidth(0), reader.getHeight(0));
                BufferedImage img = reader.read(0);
                if (img == null) throw new IOException("不支援的圖片格式");
                return img;
            } finally {
                reader.dispose();
            }
        }
    }

    /** 長邊縮到 MAX_SIDE 內；多幀疊起來超過 MAX_ATLAS_H 就再等比縮小（幀高不低於 min(64, 原幀高)）。 */
    private static int[] fit(int w, int h, int frames) {
        // For 1000×500, s = 0.512 and fh = 256. With 100 frames, 25600 > 8192, so want = max(64,
        // 81) = 81 and the result is 162×81. The floor of 64 can still exceed the cap (400 × 64),
        // which the callers handle by sampling frames.
        double s = Math.min(1.0, MAX_SIDE / (double) Math.max(w, h));
        int fh = Math.max(1, (int) Math.round(h * s));
        if ((long) fh * frames > MAX_ATLAS_H) {
            int want = Math.max(Math.min(64, fh), MAX_ATLAS_H / frames);
            s *= (double) want / fh;
        }
        return new int[] {Math.max(1, (int) Math.round(w * s)), Math.max(1, (int) Math.round(h * s))};
    }

    /**
     * Returns null when no GIF reader exists, the frame count cannot be read, or no frame
     * survives; decode then reads the data as a still image.
     */
    private static Decoded readGif(byte[] data) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) return null;
        ImageReader reader = readers.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in, false);
            int count;
            try {
                count = Math.min(MAX_FRAMES_READ, reader.getNumImages(true));
            } catch (IOException | RuntimeException e) {
                return null;
            }
            if (count <= 0) return null;

            // GIF frames are patches placed on a logical screen; that screen size, or frame 0's
            // size if it is missing, is the composition canvas.
            int sw = 0, sh = 0;
            IIOMetadata streamMeta = reader.getStreamMetadata();
            if (streamMeta != null) {
                Node lsd = child(
                        (IIOMetadataNode) streamMeta.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                sw = intAttr(lsd, "logicalScreenWidth", 0);
                sh = intAttr(lsd, "logicalScreenHeight", 0);
            }
            checkSize(reader.getWidth(0), reader.getHeight(0));
            if (sw <= 0 || sh <= 0) {
                sw = reader.getWidth(0);
                sh = reader.getHeight(0);
            }
            checkSize(sw, sh);

            BufferedImage first = reader.read(0);
            int[] size = fit(sw, sh, count);
            int fw = size[0];
            int fh = size[1];
            // Frames are sampled to fit the height cap. For fh 64 and 400 frames, maxFrames is 128
            // and step is (400+127)/128 = 4, so frames 3, 7, … 399 are kept (100 frames).
            int maxFrames = Math.max(1, MAX_ATLAS_H / fh);
            int step = (count + maxFrames - 1) / maxFrames; // 材質高度有上限，幀太多就每 step 幀取一幀

            BufferedImage canvas = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            List<int[]> frames = new ArrayList<>();
            List<Integer> delays = new ArrayList<>();
            int pendingDelay = 0; // 跳過幀的時值併進下一張留下的幀
            for (int i = 0; i < count; i++) {
                BufferedImage img;
                IIOMetadataNode meta;
                try {
                    if (i > 0) checkSize(reader.getWidth(i), reader.getHeight(i)); // 第 0 幀已驗過
                    img = i == 0 ? first : reader.read(i);
                    meta = (IIOMetadataNode) reader
                            .getImageMetadata(i)
                            .getAsTree("javax_imageio_gif_image_1.0");
                } catch (IOException | RuntimeException e) {
                    break; // 壞掉的幀：之前的幀照播
                }
                Node desc = child(meta, "ImageDescriptor");
                Node gce = child(meta, "GraphicControlExtension");
                int left = intAttr(desc, "imageLeftPosition", 0);
                int top = intAttr(desc, "imageTopPosition", 0);
                String disposal = gce == null ? "none" : String.valueOf(attr(gce, "disposalMethod"));
                // A missing control block gives 100 ms; 0 or 1 hundredths (≤ 10 ms) also become
                // 100 ms, while 2 hundredths stay 20 ms.
                int delay = intAttr(gce, "delayTime", 10) * 10; // 百分之一秒 -> 毫秒
                if (delay <= 10) delay = 100; // 太快的給預設速度

                // The snapshot is taken before this frame is drawn so the canvas can return to it
                // afterwards.
                BufferedImage before = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(img, left, top, null);
                g.dispose();

                pendingDelay += delay;
                // Keeps the last frame of each step-sized run plus the final frame; with step 3
                // that is i = 2, 5, 8, …, and each kept frame's delay includes the skipped ones.
                if (i % step == step - 1 || i == count - 1) {
                    frames.add(scale(canvas, fw, fh));
                    delays.add(pendingDelay);
                    pendingDelay = 0;
                }

                // Disposal runs after the frame is captured and affects only the next frame; other
                // disposal methods leave the canvas as drawn.
                if ("restoreToBackgroundColor".equals(disposal)) { // 只擦這幀蓋過的範圍
                    Graphics2D c = canvas.createGraphics();
                    c.setComposite(AlphaComposite.Clear);
                    c.fillRect(left, top, img.getWidth(), img.getHeight());
                    c.dispose();
                } else if (before != null) canvas = before;
            }
            if (frames.isEmpty()) return null;
            int[] d = new int[delays.size()];
            for (int i = 0; i < d.length; i++) d[i] = delays.get(i);
            return new Decoded(fw, fh, frames.toArray(int[][]::new), d, 0, 0, null);
        } finally {
            reader.dispose();
        }
    }

    /** APNG 解碼：由 Apng 合成每一幀，再依幀預算取樣並縮放。 */
    private static Decoded readApng(byte[] data) throws IOException {
        List<int[]> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        // A shared array because the anonymous Sink cannot assign locals; frame uses the step and
        // total set in begin.
        int[] st = new int[5]; // fw, fh, step, total, pendingDelay
        boolean ok = Apng.decode(data, MAX_FRAMES_READ, new Apng.Sink() {
            @Override
            public void begin(int width, int height, int count) {
                int[] size = fit(width, height, count);
                st[0] = size[0];
                st[1] = size[1];
                int maxFrames = Math.max(1, MAX_ATLAS_H / size[1]);
                st[2] = (count + maxFrames - 1) / maxFrames;
                st[3] = count;
            }

            @Override
            public void frame(BufferedImage canvas, int delayMs, int i) {
                st[4] += delayMs;
                // Same sampling rule as readGif: the last frame of each step-sized run, or the
                // final frame, is scaled and stored with its accumulated delay.
                if (i % st[2] == st[2] - 1 || i == st[3] - 1) {
                    frames.add(scale(canvas, st[0], st[1]));
                    delays.add(st[4]);
                    st[4] = 0;
                }
            }
        });
        // A false result or no frames returns null, so decode falls back to reading the data as a
        // still image.
        if (!ok || frames.isEmpty()) return null;
        int[] d = new int[delays.size()];
        for (int i = 0; i < d.length; i++) d[i] = delays.get(i);
        return new Decoded(st[0], st[1], frames.toArray(int[][]::new), d, 0, 0, null);
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Src composite copies pixels and alpha exactly, not blending them onto the empty image.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** 縮到目標尺寸：先每次減半做雙線性縮小，最後一步縮到目標大小。 */
    private static int[] scale(BufferedImage src, int w, int h) {
        while (src.getWidth() >= w * 2 && src.getHeight() >= h * 2) src = resize(src, src.getWidth() / 2, src.getHeight() / 2);
        // The loop above halves while both sides are at least double the target: 2000 wide for a
        // 300 target becomes 1000, then 500, then a final resize to 300. getRGB returns w*h ARGB
        // ints row by row.
        return resize(src, w, h).getRGB(0, 0, w, h, null, 0, w);
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setComposite(AlphaComposite.Src); // 直接覆蓋像素（含 alpha），不做 alpha 混色
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /**
     * The first descendant with this tag, or null when the root is null or has no such node.
     */
    private static Node child(IIOMetadataNode root, String name) {
        if (root == null) return null;
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() > 0 ? list.item(0) : null;
    }

    /**
     * Null when the node or the attribute is absent.
     */
    private static String attr(Node node, String name) {
        if (node == null) return null;
        NamedNodeMap attrs = node.getAttributes();
        Node item = attrs == null ? null : attrs.getNamedItem(name);
        return item == null ? null : item.getNodeValue();
    }

    /**
     * The default is used for a missing or non-numeric attribute.
     */
    private static int intAttr(Node node, String name, int def) {
        String v = attr(node, name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
