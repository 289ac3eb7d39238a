/*
 * Provides the drawing primitives and themed widgets for the custom map screens, together with a
 * hit table rebuilt each frame. Each frame the caller first calls begin with the mouse position
 * and then draws. Instance widgets such as toggle, seg and button both draw themselves and
 * register their hot zones through hit, so click and tipAt resolve input against what was drawn
 * last. Zones registered later sit on top because both lookups scan from the end. An optional clip
 * box trims later zones vertically and gates hover, and block regions stay valid for one extra
 * frame.
 */
package lorvirio.map.own;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** 自製地圖畫面共用的 UI 基元：圓角矩形、開關、分段選擇器、按鈕、三態勾選、tooltip 等，
 *  以及每幀重建的命中表 (點擊 / tooltip / 阻擋區)。
 *
 *  座標由呼叫端傳入什麼就用什麼，不做縮放。 */
final class FpUi {

    // ── 共用配色 ──
    static final int SHADE      = 0xFA0A0806; // 半透明遮罩
    static final int WINDOW     = 0xFF15100C; // 主窗格底
    static final int NAV        = 0xFF0F0B09; // 導覽底
    static final int SURFACE    = 0xFF1F1813; // 次面板底 (= CARD)
    static final int SURFACE_HI = 0xFF2A2019; // 按鈕底
    static final int HOVER_HI   = 0xFF342820; // 選中格 / 按鈕 hover
    static final int ROW_HOVER  = 0xFF251D17; // 列 hover
    static final int DEEP       = 0xFF120E0B; // 深底
    static final int DEEP_HOVER = 0xFF1C1511; // DEEP hover
    static final int SEP        = 0xFF2C221B; // 分隔線
    static final int PANEL      = 0xF2181210; // 半透明面板
    static final int CARD       = 0xFF1F1813; // = SURFACE
    static final int RAIL       = 0xFF0F0B09; // = NAV
    static final int LINE       = 0xFF3D2C20;
    static final int LINE2      = 0xFF5A3F2A;
    static final int TEXT       = 0xFFF4E9D8; // 主要字
    static final int MUTED      = 0xFFB5A089; // 次要字
    static final int DIM        = 0xFF857360; // 說明字
    static final int ACCENT     = 0xFFE8862F; // 強調
    static final int ACCENT2    = 0xFFF4B54A;
    static final int OK         = 0xFF86C96F; // 正常狀態
    static final int BAD        = 0xFFFF8A80;
    static final int BAD_LINE   = 0xFF8A3A33; // 警示鈕框
    static final int SEL_BG     = 0x40E8862F; // 半透明選取底
    static final int HOVER_BG   = 0x18FFFFFF; // 極淡白 hover
    static final int KNOB       = 0xFFF4E9D8; // 開關 knob
    static final int TRACK_OFF  = 0xFF120E0B; // 開關軌 (關)
    static final int ON_TEXT    = 0xFF2A1406;

    /** 一塊熱區：邊界 + 點擊動作 (null = 不可點) + tooltip 文字 (null = 無說明)。 */
    record Hit(int x, int y, int w, int h, Runnable action, String tip) {}

    /**
     * Hot zones of the current frame in registration order; the order matters because click and
     * tipAt take the last matching entry.
     */
    private final List<Hit> hits = new ArrayList<>();
    // block() 登記的阻擋區：begin() 時本幀的表移作 lastBlocks，blocked() 兩幀一起查。
    private List<int[]> blocks = new ArrayList<>();
    private List<int[]> lastBlocks = new ArrayList<>();
    private int[] clip; // 目前裁切框 (x,y,w,h)，null = 不裁切
    /**
     * Set by begin and read by hover, so begin must run before any widget of the frame is drawn.
     */
    int mouseX, mouseY;

    /** 每幀開頭呼叫；記下滑鼠供 {@link #hover} 用、清空命中表，並把上一幀的阻擋區留作 lastBlocks。 */
    void begin(int mx, int my) {
        hits.clear();
        // The current list object is handed over rather than cleared, so input that arrives
        // between frames still sees the regions of the frame just finished.
        lastBlocks = blocks;
        blocks = new ArrayList<>();
        // The clip box does not carry over between frames, even if drawing ended without unclip.
        clip = null;
        mouseX = mx; mouseY = my;
    }

    /** 之後登記的熱區只保留與裁切框垂直相交的部分；hover 也須落在框內才算。 */
    void clip(int x, int y, int w, int h) { clip = new int[]{x, y, w, h}; }

    /** 解除 {@link #clip}，回到全幅命中。 */
    void unclip() { clip = null; }

    /** 依裁切框的垂直範圍剪齊熱區；完全在框外回 null。 */
    private Hit clipped(int x, int y, int w, int h, Runnable action, String tip) {
        if (clip == null) return new Hit(x, y, w, h, action, tip);
        // Only the vertical span is intersected, and x and w pass through unchanged. Example: a
        // clip at y=100, h=50 and a zone at y=90, h=30 give y0=100 and y1=120, so the stored zone
        // is 20px tall starting at 100.
        int y0 = Math.max(y, clip[1]), y1 = Math.min(y + h, clip[1] + clip[3]);
        return y1 <= y0 ? null : new Hit(x, y0, w, y1 - y0, action, tip);
    }

    /** 登記一塊可點擊區 (外觀由呼叫端自行畫)。裁切框外的部分自動剪掉。 */
    void hit(int x, int y, int w, int h, Runnable action) {
        Hit c = clipped(x, y, w, h, action, null);
        if (c != null) hits.add(c);
    }

    /** 登記一塊純 tooltip 熱區 (無點擊動作)，供 {@link #tipAt} 查表。裁切框外的部分自動剪掉。 */
    void tip(int x, int y, int w, int h, String tip) {
        Hit c = clipped(x, y, w, h, null, tip);
        if (c != null) hits.add(c);
    }

    /** 登記一塊只供 {@link #blocked} 查詢的阻擋區，不參與點擊與 tooltip。 */
    void block(int x, int y, int w, int h) {
        // Block regions ignore the clip box and are stored exactly as given.
        blocks.add(new int[]{x, y, w, h});
    }

    /** (mx,my) 是否落在本幀或上一幀登記的阻擋區內。 */
    boolean blocked(double mx, double my) {
        // Checking both lists covers a frame whose drawing has started but has not yet
        // re-registered its blocks.
        return inside(mx, my, blocks) || inside(mx, my, lastBlocks);
    }

    private static boolean inside(double mx, double my, List<int[]> rs) {
        for (int[] b : rs) {
            if (inside(mx, my, b[0], b[1], b[2], b[3])) return true;
        }
        return false;
    }

    /** 由後往前找第一個含 (mx,my) 的可點熱區 (後登記的蓋在上面)，執行後回 true；沒中回 false。 */
    boolean click(double mx, double my) {
        // Tip-only zones have a null action and are skipped, so they never swallow a click meant
        // for a zone beneath them.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.action != null && inside(mx, my, h.x, h.y, h.w, h.h)) { h.action.run(); return true; }
        }
        return false;
    }

    /** 由後往前找第一個含 (mx,my) 且帶 tip 的熱區，回其文字；沒中回 null。 */
    String tipAt(double mx, double my) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.tip != null && inside(mx, my, h.x, h.y, h.w, h.h)) return h.tip;
        }
        return null;
    }

    /** (x,y,w,h) 含當幀 mouseX/mouseY；有裁切框時滑鼠還須在框內。 */
    boolean hover(int x, int y, int w, int h) {
        // With a clip box set, a pointer outside it reports no hover even inside the widget, which
        // matches the trimmed hot zones.
        if (clip != null && !inside(mouseX, mouseY, clip[0], clip[1], clip[2], clip[3])) return false;
        return inside(mouseX, mouseY, x, y, w, h);
    }

    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Bounds are half-open: the left and top edges count as inside, x+w and y+h do not, so
        // adjacent boxes never both contain a point.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    // ===== 基元 =====

    /** 圓角矩形：r=1 時四角各缺 1px，其餘以兩層階梯收角；尺寸太小或 r<=0 時畫實心矩形。 */
    static void round(class_332 g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        // Falls back to a plain rectangle when both rounded ends cannot fit; for example, r=2
        // needs at least 5px in each dimension.
        if (r <= 0 || h < 2 * r + 1 || w < 2 * r + 1) { g.method_25294(x, y, x + w, y + h, color); return; }
        // The top and bottom rows are inset by 1px and the middle spans the full width, leaving
        // each corner pixel empty.
        if (r == 1) {
            g.method_25294(x + 1, y,         x + w - 1, y + 1,     color);
            g.method_25294(x,     y + 1,     x + w,     y + h - 1, color);
            g.method_25294(x + 1, y + h - 1, x + w - 1, y + h,     color);
            return;
        }
        // Any r of 2 or more draws the same two-step corner, so a larger r only raises the minimum
        // size in the check above.
        g.method_25294(x + 2, y,         x + w - 2, y + 1,     color); // 上緣
        g.method_25294(x + 1, y + 1,     x + w - 1, y + 2,     color); // 上階
        g.method_25294(x,     y + 2,     x + w,     y + h - 2, color); // 本體
        g.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, color); // 下階
        g.method_25294(x + 2, y + h - 1, x + w - 2, y + h,     color); // 下緣
    }

    /** 實心圓：每條掃描線依圓方程算出半寬。 */
    static void disc(class_332 g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The +0.25 widens the edge rows. For r=3 and dy=3, sqrt(0.25)=0.5 rounds to 1, so the
            // end rows are 2px wide instead of empty; at dy=0, sqrt(9.25) rounds to 3, giving 6px.
            int half = (int) Math.round(Math.sqrt(r * r - dy * dy + 0.25));
            g.method_25294(cx - half, cy + dy, cx + half, cy + dy + 1, color);
        }
    }

    // ===== 主題元件 =====

    /** 面板容器 — 圓角矩形；border 目前不使用。 */
    static void box(class_332 g, int x, int y, int w, int h, int fill, int border) {
        round(g, x, y, w, h, 2, fill);
    }

    /** 浮動窗：4 層漸深的半透明陰影 + 圓角主體。 */
    static void window(class_332 g, int x, int y, int w, int h, int color) {
        for (int i = 4; i >= 1; i--) {
            // Layers run from widest (i=4) to tightest and are shifted 1px down. Alpha is 24 +
            // (4-i)*6, so i=4 gives 24 and i=1 gives 42, with black as the colour since no rgb
            // bits are set.
            round(g, x - i, y - i + 1, w + i * 2, h + i * 2, 2, ((24 + (4 - i) * 6) << 24));
        }
        round(g, x, y, w, h, 2, color);
    }

    /** 卡片：圓角卡底 + 可選的灰色標題。 */
    static void card(class_332 g, class_327 font, int x, int y, int w, int h, String title) {
        round(g, x, y, w, h, 2, CARD);
        if (title != null) g.method_51433(font, title, x + 8, y + 8, MUTED, false);
    }

    static void divider(class_332 g, int x, int y, int w) {
        g.method_25294(x, y, x + w, y + 1, SEP);
    }

    /** 開關：軌道 + knob，on 時 knob 在右。 */
    void toggle(class_332 g, int x, int y, boolean on, Runnable action) {
        // Hover and the hit zone cover 24x16 starting 2px left of and above (x,y), larger than the
        // 20x10 track.
        boolean hv = hover(x - 2, y - 2, 24, 16);
        int ty = y + 1;
        round(g, x, ty, 20, 10, 2, on ? (hv ? 0xFF9AD883 : 0xFF86C96F) : (hv ? 0xFF5A4C40 : 0xFF4A3D33));
        // The 8x8 knob sits at x+1 when off and at x+11 when on, so its right edge reaches x+19,
        // 1px inside the 20px track.
        round(g, on ? x + 11 : x + 1, ty + 1, 8, 8, 2, on ? KNOB : MUTED);
        hit(x - 2, y - 2, 24, 16, action);
    }

    /** 分段選擇器：深底長條，選中格加亮並在底部畫強調線；回傳總寬。 */
    int seg(class_332 g, class_327 font, int x, int y, String[] labels, int sel, IntConsumer pick) {
        // Every cell takes the widest label's width plus 12px, so cells stay equal. The total adds
        // 2px, matching the 1px offset of the first cell. Example: labels 20 and 34px wide give
        // cell 46 and total 94.
        int cell = segCell(font, labels), total = segWidth(font, labels);
        round(g, x, y, total, 16, 2, TRACK_OFF);
        for (int i = 0; i < labels.length; i++) {
            int cx = x + 1 + i * cell;
            boolean s = i == sel, hv = hover(cx, y, cell, 16);
            if (s) {
                round(g, cx, y + 1, cell, 14, 1, HOVER_HI);
                // The underline is drawn only when there is more than one choice; a single cell
                // gets the highlight alone.
                if (labels.length > 1) g.method_25294(cx + 3, y + 13, cx + cell - 3, y + 15, ACCENT);
            } else if (hv) round(g, cx, y + 1, cell, 14, 1, ROW_HOVER);
            g.method_51433(font, labels[i], cx + (cell - font.method_1727(labels[i])) / 2, y + 4,
                    s ? KNOB : hv ? MUTED : DIM, false);
            // The index is copied to a final local so that each lambda reports its own cell; pick
            // also fires when the cell is already selected.
            final int idx = i;
            hit(cx, y, cell, 16, () -> pick.accept(idx));
        }
        return total;
    }

    private static int segCell(class_327 font, String[] labels) {
        int m = 0;
        for (String l : labels) m = Math.max(m, font.method_1727(l));
        // With no labels m stays 0, so the cell is 12 and segWidth returns 2.
        return m + 12;
    }

    static int segWidth(class_327 font, String[] labels) {
        return segCell(font, labels) * labels.length + 2;
    }

    /**
     * Style codes for button. Value 1 is not defined, and any style not matched there, including
     * values above 7, is drawn as the plain button.
     */
    static final int BTN_PLAIN = 0;
    static final int BTN_CANCEL = 2;  // 警示
    static final int BTN_OFF = 3;     // 停用
    static final int BTN_CONFIRM = 4; // 確定
    static final int BTN_VIEW = 5;    // 檢視
    static final int BTN_SETTING = 6; // 設定
    static final int BTN_DELETE = 7;  // 刪除

    // 實色按鈕底 {idle, hover}，以 BTN_* 為索引；0-3 不走實底。
    private static final int[][] SOLID = {
        null, null, null, null,
        {0xFF4F6D54, 0xFF62866A},  // 4 確定
        {0xFF4E617C, 0xFF607899},  // 5 檢視
        {0xFF426C71, 0xFF52868C},  // 6 設定
        {0xFF7C4E4E, 0xFF996060},  // 7 刪除
    };

    /** 按鈕：style 0 平面鈕；2 警示鈕；3 停用 (不可按)；4-7 實色按鈕。
     *  標籤一律以 {@link MinimapHud#fit} 截到按鈕寬度內。 */
    void button(class_332 g, class_327 font, int x, int y, int w, int h, String label, int style, Runnable action) {
        // A disabled button skips hover, so it never changes colour, and it registers no hit zone.
        boolean disabled = style == BTN_OFF;
        boolean hv = !disabled && hover(x, y, w, h);
        int fill = style == BTN_CANCEL ? (hv ? 0xFF3A201C : 0xFF2A1A17)
                : (hv ? HOVER_HI : SURFACE_HI);
        // The outline is drawn as a rounded box and the interior refilled 1px in, leaving a 1px
        // frame.
        if (style == BTN_CANCEL) { round(g, x, y, w, h, 2, hv ? 0xFFB0544C : BAD_LINE); g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, fill); }
        else if (style >= BTN_CONFIRM && style < SOLID.length) round(g, x, y, w, h, 2, SOLID[style][hv ? 1 : 0]);
        else round(g, x, y, w, h, 2, fill);
        int color = disabled ? DIM : (style == BTN_CANCEL ? BAD : KNOB);
        // Trimming to w-6 leaves 3px of padding on each side.
        String t = MinimapHud.fit(font, label, w - 6);
        // (h-8)/2+1 centres an 8px line of text vertically; for example, h=20 puts the text at
        // y+7.
        g.method_51433(font, t, x + (w - font.method_1727(t)) / 2, y + (h - 8) / 2 + 1, color, false);
        if (!disabled) hit(x, y, w, h, action);
    }

    /** 三態勾選鈕：state 0=空方塊、1=部分 (橫槓)、其他=勾。 */
    static void tri(class_332 g, int x, int y, int state, boolean hover) {
        if (state == 0) { round(g, x, y, 10, 10, 1, hover ? 0xFF5A4C40 : 0xFF4A3D33); g.method_25294(x + 1, y + 1, x + 9, y + 9, hover ? DEEP_HOVER : DEEP); return; }
        if (state == 1) { round(g, x, y, 10, 10, 1, OK); g.method_25294(x + 1, y + 1, x + 9, y + 9, hover ? HOVER_HI : SURFACE_HI); g.method_25294(x + 2, y + 4, x + 8, y + 6, OK); return; }
        // Any state other than 0 and 1, such as 2 or -1, draws the checked box.
        round(g, x, y, 10, 10, 1, hover ? HOVER_HI : SURFACE_HI); check(g, x + 1, y + 2, OK);
    }

    /** 勾勾：7 塊 2px 方塊排成的折線，(x,y) 為左上角。 */
    static void check(class_332 g, int x, int y, int color) {
        // Each pair is the offset of a 2x2 square. y falls from 2 to 4 over x 0 to 2, then rises
        // to 0 at x 6, giving a mark 8px wide and 6px tall.
        final int[][] px = {{0, 2}, {1, 3}, {2, 4}, {3, 3}, {4, 2}, {5, 1}, {6, 0}};
        for (int[] p : px) g.method_25294(x + p[0], y + p[1], x + p[0] + 2, y + p[1] + 2, color);
    }

    /** 邊緣漸淡：在上/下緣畫 k 條 1px 線，alpha 由不透明漸到透明。bg 只取其 rgb。 */
    static void fade(class_332 g, int x, int y, int w, int h, int bg, boolean top, boolean bottom) {
        final int k = 12, rgb = bg & 0xFFFFFF;
        for (int i = 0; i < k; i++) {
            // Alpha falls linearly from the edge: i=0 gives 255, i=6 gives 127, i=11 gives 21. Row
            // 12, which would be fully transparent, is not drawn.
            int a = (int) (255f * (1f - i / (float) k));
            if (top)    g.method_25294(x, y + i,         x + w, y + i + 1,     a << 24 | rgb);
            // The bottom rows mirror the top ones, counting up from y+h-1, so both edges fade
            // toward the interior.
            if (bottom) g.method_25294(x, y + h - 1 - i, x + w, y + h - i, a << 24 | rgb);
        }
    }

    /** 小膠囊徽章 (靠 rightX 右對齊)，底色為 color 的 rgb 配低 alpha。 */
    static void pill(class_332 g, class_327 font, int rightX, int y, String text, int color) {
        int w = font.method_1727(text) + 8;
        // The text width plus 8px gives 4px padding per side; the background keeps the rgb with
        // alpha 0x28 while the text uses the full colour.
        round(g, rightX - w, y, w, 11, 2, (color & 0xFFFFFF) | 0x28000000);
        g.method_51433(font, text, rightX - w + 4, y + 2, color, false);
    }

    /** 無陰影的小字。 */
    static void small(class_332 g, class_327 font, String text, int x, int y, int color) {
        g.method_51433(font, text, x, y, color, false);
    }

    /** tooltip：以 "\n" 分行，放在滑鼠右下並夾在畫面內；第一行用主要字色。 */
    static void tooltip(class_332 g, class_327 font, String text, int mx, int my, int screenW, int screenH) {
        String[] lines = text.split("\n");
        int w = 0;
        for (String l : lines) w = Math.max(w, font.method_1727(l));
        // Each line takes 10px, plus 8px of padding; for example, two lines give h=28.
        int h = lines.length * 10 + 8;
        // The box is placed 10px right of and below the pointer, and is pulled left or up only
        // when it would pass the right or bottom edge.
        int x = Math.min(mx + 10, screenW - w - 14), y = Math.min(my + 10, screenH - h - 4);
        window(g, x, y, w + 12, h, 0xF5241B15);
        // KNOB has the same value as TEXT; later lines use MUTED.
        for (int i = 0; i < lines.length; i++) g.method_51433(font, lines[i], x + 6, y + 5 + i * 10, i == 0 ? KNOB : MUTED, false);
    }
}
