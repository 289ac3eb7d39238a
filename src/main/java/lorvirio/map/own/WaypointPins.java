/*
 * Draws a waypoint pin from pixels: parse() turns an "fpwp:" path into icon, colour and tracked
 * values, pixels() paints a fixed 19×23 ARGB grid from them, and compose() scales that grid into a
 * square image of any size using nearest-neighbour sampling.
 */
package lorvirio.map.own;

import net.minecraft.class_1011;

/**
 * 地圖路標釘：把一個路標的水滴外型圖示以純像素合成為一張正方形圖片。水滴本體以
 * 路標顏色上色、深色描邊與內窗，內窗裡是淺色的 5×5 圖示。
 *
 * <p>路標圖路徑編碼 {@code "fpwp:<icon>:<color>[:t]"}，{@code t} 表示追蹤中。
 */
public final class WaypointPins {
    private WaypointPins() {}

    // 尖端在 (6, 16) 的 13×17 水滴輪廓，四周留白供追蹤外圈使用。
    private static final int PIN_W = 13;
    private static final int PIN_H = 17;
    private static final int PAD = 3;          // 四周留白
    private static final int TEX_W = PIN_W + 2 * PAD; // 19
    private static final int TEX_H = PIN_H + 2 * PAD; // 23

    /** 各圖示的 5×5 點陣（{@code #} 為墨色）。 */
    private static final String[][] GLYPHS = {{"###..", "#####", "###..", "#....", "#...."},
            {"..#..", ".###.", "#####", ".###.", ".#.#."}, {"..#..", ".#.#.", "#...#", "#.#.#", "#####"},
            {"###..", "..##.", "..#.#", ".#..#", "#...."}, {"....#", "...#.", "#.#..", ".##..", "##.#."},
            {"#####", "#...#", "##.##", "#...#", "#####"}, {".###.", "#####", "#.#.#", "#####", ".#.#."},
            {".###.", "#...#", "..##.", ".....", "..#.."}};

    /** 把路標釘合成為 {@code res}×{@code res} 的圖片。 */
    public static class_1011 compose(String iconPath, int res) {
        int[] k = parse(iconPath);
        // A path that is not a pin is drawn as icon 0, colour 0, untracked.
        if (k == null) k = new int[]{0, 0, 0};
        int[] small = pixels(k[0], k[1], k[2] == 1);
        class_1011 out = new class_1011(res, res, true);
        // 最大等比縮放、置中（最近鄰取樣），不截斷。
        double f = Math.min((double) res / TEX_W, (double) res / TEX_H);
        int w = (int) Math.round(TEX_W * f), h = (int) Math.round(TEX_H * f);
        int ox = (res - w) / 2, oy = (res - h) / 2;
        for (int y = 0; y < res; y++) {
            for (int x = 0; x < res; x++) {
                int sx = (int) Math.floor((x - ox) / f), sy = (int) Math.floor((y - oy) / f);
                // Output pixels outside the scaled grid stay fully transparent (0), and so does
                // the padding inside it.
                int px = (sx < 0 || sy < 0 || sx >= TEX_W || sy >= TEX_H) ? 0 : small[sy * TEX_W + sx];
                out.method_61941(x, y, px);
            }
        }
        return out;
    }

    /** 解析路標圖路徑；非釘子紋理回 {@code null}，格式錯誤回預設值。 */
    public static int[] parse(String iconPath) {
        if (iconPath == null || !iconPath.startsWith("fpwp:")) return null;
        try {
            String[] p = iconPath.split(":");
            // Icon and colour are clamped; a missing part or a non-number throws and falls back to
            // the default triple.
            return new int[]{Waypoints.clampIcon(Integer.parseInt(p[1])),
                    Waypoints.clampColor(Integer.parseInt(p[2])),
                    // 第四段 = 追蹤中；無第四段當未追蹤
                    p.length > 3 && "t".equals(p[3]) ? 1 : 0};
        } catch (RuntimeException e) {
            return new int[]{0, 0, 0};
        }
    }

    /**
     * 19×23 點陣：深色描邊的路標色水滴本體（左上高光、下半偏暗）+ 深色內窗 + 淺色圖示；
     * 追蹤中再往外加兩圈（亮色、深色）。
     */
    static int[] pixels(int icon, int color, boolean tracked) {
        // Each shade blends the base colour toward a dark tone or toward white; mix(c, dark, 0.62)
        // keeps 38% of c.
        int c = Waypoints.COLOR_RGB[Waypoints.clampColor(color)];
        int edge = mix(c, 0x140c08, 0.62); // 描邊
        int shade = mix(c, 0x140c08, 0.25); // 水滴底半
        int hi = mix(c, 0xffffff, 0.50); // 高光
        int win = mix(c, 0x140c08, 0.78); // 內窗
        int ink = mix(c, 0xffffff, 0.78); // 圖示墨色
        int[] img = new int[TEX_W * TEX_H];
        for (int y = 0; y < PIN_H; y++) {
            for (int x = 0; x < PIN_W; x++) {
                if (!inside(x, y)) continue;
                // A pixel is outline when any of its four neighbours lies outside the shape, so
                // the border is one pixel thick.
                boolean border = !inside(x + 1, y) || !inside(x - 1, y)
                        || !inside(x, y + 1) || !inside(x, y - 1);
                // The cases are checked in order: outline first, then the window within 3.75 of
                // the circle centre, then the upper-left body with its four highlight pixels, and
                // otherwise the shaded lower part.
                double d = Math.hypot(x - 6, y - 6);
                int px;
                if (border) px = edge;
                else if (d <= 3.75) px = win; // 內窗
                else if (x + y < 15 && y < 11) px = (x == 2 && y == 3) || (x == 3 && y == 2)
                        || (x == 2 && y == 4) || (x == 4 && y == 2) ? hi : c;
                else px = shade;
                // Shape coordinates are shifted by PAD so the rings added later have room on every
                // side.
                img[(y + PAD) * TEX_W + x + PAD] = 0xff000000 | px;
            }
        }
        String[] g = GLYPHS[Waypoints.clampIcon(icon)];
        for (int j = 0; j < 5; j++) for (int i = 0; i < 5; i++) {
            // Glyph row j, column i lands on shape pixel (i + 4, j + 4), which spans 4..8 and
            // stays inside the window around the centre (6, 6).
            if (g[j].charAt(i) == '#') img[(j + 4 + PAD) * TEX_W + i + 4 + PAD] = 0xff000000 | ink;
        }
        if (tracked) { // 追蹤中：亮色外圈 + 深色外圈
            // The second ring grows from the first, so it sits one pixel further out; a PAD of 3
            // leaves room for both.
            int[] ring1 = grow(img, 0xff7fe0ff);
            img = grow(ring1, 0xff0e2630);
        }
        return img;
    }

    /** 透明且 4 鄰接有不透明像素者填 {@code col}（單像素外圈）。 */
    private static int[] grow(int[] src, int col) {
        // Reads only src and writes only out, so a pixel filled in this pass does not spread
        // further in the same pass.
        int[] out = src.clone();
        for (int y = 0; y < TEX_H; y++) for (int x = 0; x < TEX_W; x++) {
            if (src[y * TEX_W + x] >>> 24 != 0) continue;
            boolean near = false;
            for (int dy = -1; dy <= 1 && !near; dy++) for (int dx = -1; dx <= 1 && !near; dx++) {
                // Only the four edge neighbours count; diagonal neighbours are skipped.
                if (Math.abs(dx) + Math.abs(dy) != 1) continue;
                int nx = x + dx, ny = y + dy;
                if (nx >= 0 && ny >= 0 && nx < TEX_W && ny < TEX_H && src[ny * TEX_W + nx] >>> 24 != 0) near = true;
            }
            if (near) out[y * TEX_W + x] = col;
        }
        return out;
    }

    /** 水滴外型：中心 (6,6) 半徑 6.3 的圓 + y 於 8..16 往下收斂的三角。 */
    private static boolean inside(int x, int y) {
        // (6, 14) lies outside the circle, but |0| <= (16.4 - 14) * 0.62 = 1.49, so it is inside;
        // (8, 14) is not, since 2 > 1.49.
        if (Math.hypot(x - 6, y - 6) <= 6.3) return true;
        if (y < 8 || y > 16) return false;
        return Math.abs(x - 6) <= (16.4 - y) * 0.62;
    }

    /**
     * Linear blend per channel, where t = 0 gives a and t = 1 gives b, and any alpha bits of the
     * inputs are dropped; mix(0xff0000, 0, 0.25) = 0xbf0000.
     */
    static int mix(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * t);
        int g = (int) Math.round(((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * t);
        int bl = (int) Math.round((a & 0xff) + ((b & 0xff) - (a & 0xff)) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
