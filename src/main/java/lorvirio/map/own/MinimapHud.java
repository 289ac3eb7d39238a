package lorvirio.map.own;

import lorvirio.map.AutoHunt;
import lorvirio.map.Categories;
import lorvirio.map.Clusters;
import lorvirio.map.EspuiSignal;
import lorvirio.map.FpMapClient;
import lorvirio.map.FpMapConfig;
import lorvirio.map.HudScale;
import lorvirio.map.IconFactory;
import lorvirio.map.MapItem;
import lorvirio.map.MarkerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_408;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

/**
 * The minimap HUD: the map is composed per pixel into one offscreen texture (optionally rotated with the
 * player), framed by an anti-aliased gradient ring with cardinal ticks, round or rounded-square, with
 * marker icons, text capsules, toggleable coordinate and region readouts and an optional context frame
 * colour.
 */
public final class MinimapHud {

    private MinimapHud() {
    }

    public static final int[] SIZES = { 64, 80, 96, 112, 128 };  // selectable minimap sizes
    public static final String[] SIZE_NAMES = { "特小", "小", "中", "大", "特大" };
    private static final int PAD = 4;            // padding around the map inside the texture
    public static final int[] RADIUS = { 128, 96, 64, 48, 32, 24, 16, 12, 8 };  // half-range in blocks per zoom level

    private static final int BG = 0xFF1A130F;
    private static final int RING = 0xFF1A130F;
    private static final int UNEXPLORED = 0xFF120E0B;  // map pixels with no known colour
    static final int ACCENT = 0xFFE8862F;              // default frame colour
    static final int TOWN = 0xFF86C96F;
    static final int PVP = 0xFFE5534B;
    static final int DUNGEON = 0xFFA884BF;
    static final int CORRIDOR = 0xFF5FD0C0;
    /** Categories that stay visible, clamped to the rim, when out of range. */
    static final Set<String> PINNED = Set.of("quest", "goal", "party");
    /** Categories hidden while in combat when combat simplification is on. A tracked one is still kept. */
    private static final Set<String> COMBAT_HIDE = Set.of("node", "creature", "animal", "npc", "barrel",
            "event", "portal", "escort");

    private static class_1011 image;
    private static class_1043 texture;
    private static class_2960 textureId;
    private static int res;
    private static long lastSig;
    private static class_2960 arrowId;
    private static final int ZI_PAD = 3;
    private static final int ZI_LINE = 11;
    private static final int ZI_ICON = 16;
    private static final int ZI_GAP = 3;
    private static final int ZI_MAX_ICONS = 4;

    /** Zone panel colours. */
    static final int ENCH_GOOD  = 0xFF86C96F;
    static final int ENCH_BOOST = 0xFFF4B54A;
    static final int SPEC_STAR  = 0xFFFFCF4A;

    /**
     * Height (px) the minimap reserves in the top-right corner, or 0 when it isn't there.
     */
    public static int topRightBottom(FpMapConfig cfg) {
        if (cfg == null || !Boolean.TRUE.equals(cfg.ownMinimap)
                || MinimapSwitch.otherMap() || cfg.mmCorner != 1) {
            return 0;
        }
        // mmSize outside 0..4 is clamped to the nearest entry in SIZES.
        int size = SIZES[class_3532.method_15340(cfg.mmSize, 0, SIZES.length - 1)];
        int lines = 1 + (cfg.mmRegion ? 1 : 0) + (cfg.mmCoords ? 1 : 0);
        int zh = cfg.mmZoneInfo ? 40 : 0;   // zone info panel
        // Worked example: size 96 with region and coords gives 3 lines, so 6 + 96 + 9 + 30 = 141,
        // or 181 with the zone panel. The configured size is used as is, without render()'s 42%
        // screen clamp.
        return 6 + size + 9 + lines * 10 + zh;
    }

    /**
     * Right edge (px, HUD-scaled) of the minimap when it sits in a left corner, or 0 otherwise.
     */
    public static int leftColumnRight(FpMapConfig cfg, int guiW, int guiH) {
        if (cfg == null || !Boolean.TRUE.equals(cfg.ownMinimap)
                || MinimapSwitch.otherMap()
                || cfg.mmCorner != 0 && cfg.mmCorner != 2) {
            return 0;
        }
        float hud = HudScale.factor();
        int gw = (int) (guiW / hud);
        int gh = (int) (guiH / hud);
        int size = Math.min(SIZES[class_3532.method_15340(cfg.mmSize, 0, SIZES.length - 1)],
                (int) (Math.min(gw, gh) * 0.42f));
        // Worked example: guiW 640, guiH 360, HUD factor 1.5 gives gh 240, so the clamp is 100 and
        // size stays 96. The result is (6 + 96 + 22) × 1.5 = 186.
        return Math.round((6 + size + 22) * hud);
    }

    /**
     * Zone stats for the panel under the minimap; null when the toggle is off or inside a dungeon.
     */
    private static ZoneInfo zoneStats(FpMapConfig cfg) {
        if (!cfg.mmZoneInfo) {
            return null;
        }
        MapInfo info = OwnMap.info();
        return info.inDungeon() ? null : info.zoneStats();
    }

    /** Extra reserved height the zone readout adds below the minimap (its own full-width row). */
    private static int zoneH(FpMapConfig cfg) {
        ZoneInfo z = zoneStats(cfg);
        return z == null ? 0 : 2 + panelH(z);
    }

    /**
     * Height of the zone panel: the tier/enchant row, plus an icon row when there are gathering entries.
     */
    private static int panelH(ZoneInfo z) {
        // 17 px for the single row, 38 with the icon row.
        return 14 + (z.gather().isEmpty() ? 0 : 21) + 3;
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        FpMapConfig cfg = FpMapClient.config();
        if (mc.field_1724 == null || mc.field_1687 == null || !Boolean.TRUE.equals(cfg.ownMinimap)
                || mc.field_1690.field_1842) {
            return;
        }
        // Hidden while the other map is active.
        if (MinimapSwitch.otherMap()) {
            return;
        }
        if (mc.field_1755 instanceof FullMapScreen) {   // hidden while the full map is open
            return;
        }
        // mmHideOnMenu: hidden while the UI signal is active or any screen other than chat is open.
        if (cfg.mmHideOnMenu && (EspuiSignal.code() >= 0
                || mc.field_1755 != null && !(mc.field_1755 instanceof class_408))) {
            return;
        }
        String key = OwnMap.viewKey(mc);

        float hud = HudScale.factor();
        int gw = (int) (g.method_51421() / hud);
        int gh = (int) (g.method_51443() / hud);
        // The map never exceeds 42% of the smaller GUI dimension, e.g. a 240-px-high GUI caps it
        // at 100 even when 112 or 128 is chosen.
        int size = Math.min(SIZES[class_3532.method_15340(cfg.mmSize, 0, SIZES.length - 1)],
                (int) (Math.min(gw, gh) * 0.42f));
        boolean round = cfg.mmShape == 0;
        boolean rotate = round && cfg.mmRotate;   // only the round map rotates
        int margin = 6;
        boolean left = cfg.mmCorner == 0 || cfg.mmCorner == 2;   // 0 TL · 1 TR · 2 BL · 3 BR
        boolean top = cfg.mmCorner <= 1;
        // The zone panel gets its own row below the text lines.
        ZoneInfo zone = zoneStats(cfg);
        int textH = (cfg.mmRegion ? 10 : 0) + (cfg.mmCoords ? 10 : 0)
                + (Waypoints.itemTrack() != null ? 10 : 0)   // item-track line
                + (AutoHunt.zoneHere() != null ? 10 : 0)     // hunting-zone line
                + 8 + (zone == null ? 0 : 2 + panelH(zone));

        int x0 = left ? margin : gw - margin - size;
        // Bottom corners lift the map by textH so the text lines and zone panel fit above the
        // screen edge. With region and coords only, textH is 10 + 10 + 8 = 28.
        int y0 = top ? margin : gh - margin - size - textH;

        float pt = delta.method_60637(false);
        double px = class_3532.method_16436(pt, mc.field_1724.field_6014, mc.field_1724.method_23317());
        double pz = class_3532.method_16436(pt, mc.field_1724.field_5969, mc.field_1724.method_23321());
        float yaw = mc.field_1724.method_5705(pt);
        int radius = RADIUS[class_3532.method_15340(OwnMap.effectiveZoom(), 0, RADIUS.length - 1)];
        int frame = frameColor();

        // Texture resolution follows the real pixel size of the map, clamped to 64..480.
        double scale = Math.max(1, mc.method_22683().method_4495()) * hud;
        int full = size + PAD * 2;
        // Worked example: size 96 gives full 104; at window scale 3 and HUD factor 1, want is 312
        // and texScale is 3.0. Size 128 at scale 4 would need 544 and is clamped to 480 (texScale
        // ≈3.53).
        int want = class_3532.method_15340((int) Math.round(full * scale), 64, 480);
        double texScale = (double) want / full;
        ensureTexture(want);
        // Position is quantised to 1/8 block and yaw to half a degree by signature(); smaller
        // movement reuses the last composite. Yaw is passed as 0 when not rotating, so turning
        // does not recompose a north-up map.
        long sig = signature(px, pz, rotate ? yaw : 0f, radius, key, frame, cfg.mmOpacity, round);
        if (sig != lastSig) {
            lastSig = sig;
            compose(key, px, pz, rotate, yaw, radius, round, frame, cfg.mmOpacity, texScale);
            texture.method_4524();
        }

        g.method_51448().pushMatrix();
        g.method_51448().scale(hud, hud);
        g.method_25302(class_10799.field_56883, textureId, x0 - PAD, y0 - PAD, 0, 0,
                full, full, res, res, res, res);

        // Marker scale uses the terrain's inner map radius (ring and lip line excluded), e.g. size 96
        // at radius 64 and texScale 3 gives 44.8 / 64 = 0.7 px per block.
        double pxPerBlock = (size / 2.0 - (Math.max(3, 2.6 * texScale) + Math.max(1, 0.6 * texScale)) / texScale)
                / radius;
        int cx = x0 + size / 2;
        int cy = y0 + size / 2;
        drawMarkers(g, mc, cfg, cx, cy, size, round, rotate, yaw, px, pz, pxPerBlock);
        drawCompass(g, mc.field_1772, cx, cy, size, round, rotate, yaw);
        drawArrow(g, cx, cy, rotate ? 0f : yaw + 180f);   // rotating → points up; fixed → shows heading
        drawBadges(g, mc.field_1772, x0, y0, size, round);

        // Text lines below the map, then the zone panel below them.
        int below = drawText(g, mc, cfg, x0, y0 + size + PAD, size, gw);
        if (zone != null) {
            drawZonePanel(g, mc.field_1772, zone, x0 + size / 2, below > 0 ? below + 2 : y0 + size + PAD + 1, gw);
        }
        g.method_51448().popMatrix();
    }

    // ---------------------------------------------------------------- frame

    /** Frame colour: by zone when mmContext is on, otherwise ACCENT. */
    static int frameColor() {
        // Changing the frame colour changes the signature, so toggling mmContext or entering
        // another zone repaints the ring.
        if (!FpMapClient.config().mmContext) {
            return ACCENT;
        }
        return switch (OwnMap.info().zone()) {
            case "town" -> TOWN;
            case "pvp" -> PVP;
            case "dungeon" -> DUNGEON;
            case "corridor", "hideout" -> CORRIDOR;
            default -> ACCENT;
        };
    }

    // ---------------------------------------------------------------- texture compositing

    private static void ensureTexture(int want) {
        if (texture != null && res == want) {
            return;
        }
        class_1060 tm = class_310.method_1551().method_1531();
        if (texture != null) {
            // The new texture is registered under the same id, so the previous one is released
            // first.
            tm.method_4615(textureId);
        }
        res = want;
        image = new class_1011(res, res, true);
        textureId = class_2960.method_60655("lorvirio_map", "own/minimap");
        texture = new class_1043(textureId::toString, image);
        tm.method_4616(textureId, texture);
        // compose writes into whatever image the texture now holds, so the field is re-read from
        // the texture, not kept from the constructor.
        image = texture.method_4525();
        // Forces the next render to recompose, because signature() never yields 0. This is needed
        // because texScale, which changes with the resolution, is not part of the signature.
        lastSig = 0;
    }

    private static long signature(double px, double pz, float yaw, int radius, String key, int frame,
                                  int opacity, boolean round) {
        long h = Math.round(px * 8);
        h = h * 31 + Math.round(pz * 8);
        h = h * 31 + Math.round(yaw * 2);
        h = h * 31 + radius;
        h = h * 31 + (key == null ? 0 : key.hashCode());
        h = h * 31 + OwnMap.TILES.version;
        // An active bake repaints the minimap as it progresses.
        h = h * 31 + (BakeMap.active() ? BakeMap.version() + 1 : 0);
        h = h * 31 + frame;
        h = h * 31 + opacity;
        h = h * 31 + (round ? 1 : 0);
        // Never returns 0: ensureTexture sets lastSig to 0 to force a recompose, so a signature of
        // 0 must not be able to match it and skip that first compose.
        return h == 0 ? 1 : h;
    }

    /** Per-pixel composite: terrain (rotated or not) + gradient ring + anti-aliased edges + cardinal ticks. */
    private static void compose(String key, double px, double pz, boolean rotate, float yaw,
                                int radius, boolean round, int frame, int opacity, double scale) {
        final int n = res;
        final double c = n / 2.0;
        // Geometry in texture pixels, scaled from GUI pixels.
        final double pad = PAD * scale;
        // Worked example at texScale 3 (n = 312): c 156, pad 12, outer 144, ringW 7.8, lineW 1.8,
        // inner 136.2, mapR 134.4. At radius 64, bpp ≈ 0.476 blocks per texture pixel.
        final double outer = c - pad;
        final double ringW = Math.max(3, 2.6 * scale);
        final double lineW = Math.max(1, 0.6 * scale);
        final double inner = outer - ringW;
        final double mapR = inner - lineW;
        final double corner = round ? 0 : outer * 0.22; // corner radius of the square shape
        final double bpp = radius / mapR;
        final double rad = Math.toRadians(yaw);
        // Forward and right vectors of the rotated view
        final double fx = -Math.sin(rad), fz = Math.cos(rad);
        final double rx = -Math.cos(rad), rz = -Math.sin(rad);
        // Opacity is clamped to 40..100 percent before scaling to 0..255; 70 gives 178 and
        // anything below 40 gives 102.
        final int alpha = class_3532.method_15340(opacity, 40, 100) * 255 / 100;
        final int light = class_9848.method_61319(0.38f, frame, 0xFFFFF4E3);
        final int dark = class_9848.method_61319(0.5f, frame, 0xFF1A0F08);
        final double[] cardinal = new double[4];   // N, E, S, W as screen-space angles
        for (int k = 0; k < 4; k++) {
            // k = 0..3 are the world directions (0, −1), (1, 0), (0, 1), (−1, 0), i.e. N = −z, E =
            // +x, S = +z, W = −x, mapped through the same rotation as the terrain.
            double[] d = toScreen(k == 1 ? 1 : k == 3 ? -1 : 0, k == 0 ? -1 : k == 2 ? 1 : 0, rotate, yaw, 1);
            cardinal[k] = Math.atan2(d[1], d[0]);
        }

        TileStore.Tile last = null;
        int lastTx = Integer.MIN_VALUE, lastTz = Integer.MIN_VALUE;
        // In a cave slice (not a forced one), unexplored pixels fall back to the surface map, darkened.
        class_310 mc = class_310.method_1551();
        // A forced slice gets no surface fallback; its unexplored pixels stay UNEXPLORED.
        String surfaceKey = OwnMap.caveY() != Integer.MIN_VALUE && !OwnMap.forcedSlice(mc)
                ? OwnMap.currentMapKey(mc) : null;
        TileStore.Tile lastSurf = null;
        int surfTx = Integer.MIN_VALUE, surfTz = Integer.MIN_VALUE;
        boolean bake = BakeMap.active();   // an active bake supplies all map colours
        for (int j = 0; j < n; j++) {
            double sy = j + 0.5 - c;
            for (int i = 0; i < n; i++) {
                double sx = i + 0.5 - c;
                // Round shape = circle distance; square shape = rounded-box distance.
                double d = round ? Math.sqrt(sx * sx + sy * sy) : roundBox(sx, sy, outer, corner);
                if (d > outer + 0.5) {
                    // Soft shadow fading out past the ring.
                    double t = class_3532.method_15350(1.0 - (d - outer) / pad, 0.0, 1.0);
                    image.method_61941(i, j, class_9848.method_61330((int) (t * t * 110), 0));
                    continue;
                }
                int col;
                if (d > inner) {
                    double gv = class_3532.method_15350((sy + outer) / (2.0 * outer), 0.0, 1.0);   // vertical gradient
                    col = class_9848.method_61319((float) gv, light, dark);
                    double fromEdge = outer - d;
                    if (fromEdge < 0.9) {
                        col = class_9848.method_61319(0.55f, col, 0xFF120C08);         // dark hairline at the outer edge
                    } else if (fromEdge < 1.0 + 1.2 * scale) {
                        col = class_9848.method_61319((float) (0.4 * (1.0 - (fromEdge - 0.9) / (1.2 * scale))), col, 0xFFFFFFFF);   // soft highlight just inside
                    }
                    if (fromEdge > ringW - 1.0 * scale) {
                        col = class_9848.method_61319(0.35f, col, 0xFF000000);         // shadow at the inner edge
                    }
                    // Cardinal ticks: angular distance to each of the 4 axes.
                    double ang = Math.atan2(sy, sx);
                    for (int k = 0; k < 4; k++) {
                        double da = Math.abs(Math.atan2(Math.sin(ang - cardinal[k]), Math.cos(ang - cardinal[k])));
                        // Tick half-width is an angle: a fixed pixel width divided by the radius.
                        // N is 1.6× wider and reaches further into the ring.
                        double halfW = (k == 0 ? 1.6 : 1.0) * scale / Math.max(1, d);
                        if (da < halfW && fromEdge > ringW * (k == 0 ? 0.15 : 0.35)) {
                            col = k == 0 ? 0xFFFFF4E3 : class_9848.method_61319(0.5f, col, 0xFFFFF4E3);   // N tick solid
                        }
                    }
                } else if (d > mapR) {
                    col = 0xF0120C08;                                     // the inner lip line
                } else {
                    // Screen → world; only the round map rotates.
                    double wx, wz;
                    if (rotate) {
                        // The inverse of toScreen: screen x runs along the right vector and screen
                        // up along forward, so world = sx·right − sy·forward.
                        wx = px + (rx * sx - fx * sy) * bpp;
                        wz = pz + (rz * sx - fz * sy) * bpp;
                    } else {
                        wx = px + sx * bpp;
                        wz = pz + sy * bpp;
                    }
                    int bx = class_3532.method_15357(wx), bz = class_3532.method_15357(wz);
                    int m;
                    if (bake) {
                        m = BakeMap.color(bx, bz);
                    } else {
                        // Tiles are 256×256 blocks. The arithmetic shift and the mask floor
                        // correctly for negatives, e.g. bx = -1 gives tile -1, local 255.
                        int tx = bx >> 8, tz = bz >> 8;
                        // Neighbouring pixels usually share a tile, so the last tile is cached and
                        // looked up again only when the tile changes. The surface fallback keeps
                        // its own cache.
                        if (tx != lastTx || tz != lastTz) {
                            lastTx = tx;
                            lastTz = tz;
                            last = key == null ? null : OwnMap.TILES.get(key, tx, tz, false);
                        }
                        m = last == null ? 0 : last.get(bx & 255, bz & 255);
                        if (class_9848.method_61320(m) == 0 && surfaceKey != null) {   // cave slice unexplored here →
                            if (tx != surfTx || tz != surfTz) {           // surface under it, subdued
                                surfTx = tx;
                                surfTz = tz;
                                lastSurf = OwnMap.TILES.get(surfaceKey, tx, tz, false);
                            }
                            int sm = lastSurf == null ? 0 : lastSurf.get(bx & 255, bz & 255);
                            if (class_9848.method_61320(sm) != 0) {
                                m = class_9848.method_61319(0.55f, sm, 0xFF000000);
                            }
                        }
                    }
                    // Alpha 0 is the "unknown" marker, whether it comes from a missing tile or an
                    // empty pixel in a loaded one.
                    if (class_9848.method_61320(m) == 0) {
                        m = UNEXPLORED;
                    }                    // no colour known here
                    // Darken towards the rim
                    double v = class_3532.method_15350((d - mapR * 0.72) / (mapR * 0.28), 0.0, 1.0);
                    if (v > 0) {
                        m = class_9848.method_61319((float) (v * v * 0.45), m, 0xFF000000);
                    }
                    col = class_9848.method_61330(alpha, m);
                }
                // Anti-aliased outer edge.
                double edgeOuter = class_3532.method_15350(outer + 0.5 - d, 0.0, 1.0);
                if (edgeOuter < 1) {
                    col = class_9848.method_61330((int) (class_9848.method_61320(col) * edgeOuter), col);
                }
                // Anti-aliased lip line and ring edge.
                double edgeMap = d - mapR;
                if (edgeMap > -0.5 && edgeMap < 0.5) {
                    col = class_9848.method_61319((float) (edgeMap + 0.5), col, 0xF0120C08);
                }
                double edgeRing = d - inner;
                if (edgeRing > -0.5 && edgeRing < 0.5 && d <= outer) {
                    double gv = class_3532.method_15350((sy + outer) / (2.0 * outer), 0.0, 1.0);
                    col = class_9848.method_61319((float) (edgeRing + 0.5), 0xF0120C08,
                            class_9848.method_61319((float) gv, light, dark));
                }
                image.method_61941(i, j, col);
            }
        }
    }

    /** Distance measure for a rounded square of half-size {@code half} and corner radius {@code r}; equals {@code half} on its edge. */
    private static double roundBox(double x, double y, double half, double r) {
        double qx = Math.abs(x) - (half - r);
        double qy = Math.abs(y) - (half - r);
        double out = Math.hypot(Math.max(qx, 0), Math.max(qy, 0));
        double in = Math.min(Math.max(qx, qy), 0);
        // Rounded-box signed distance shifted by half, so it equals half on the edge and can be
        // compared with outer just like the circle's radius. With r = 0 it is the plain square
        // (Chebyshev) distance.
        return half + out + in - r;
    }

    /** World-offset → screen-offset (screen px from centre). */
    static double[] toScreen(double dx, double dz, boolean rotate, float yaw, double pxPerBlock) {
        if (!rotate) {
            return new double[] { dx * pxPerBlock, dz * pxPerBlock };   // unrotated: north is up
        }
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        double rx = -Math.cos(rad), rz = -Math.sin(rad);
        // Projects onto the right and forward vectors; forward maps to screen up (negative y). At
        // yaw 0 forward is +z and right is −x, so a point 1 block at +z lands at (0, −1).
        return new double[] { (dx * rx + dz * rz) * pxPerBlock, -(dx * fx + dz * fz) * pxPerBlock };
    }

    // ---------------------------------------------------------------- markers

    private static void drawMarkers(class_332 g, class_310 mc, FpMapConfig cfg,
                                    int cx, int cy, int size, boolean round, boolean rotate, float yaw,
                                    double px, double pz, double pxPerBlock) {
        if (!cfg.enabled) {
            return;
        }
        // Worked example: at 0.75 px per block, markers within 12 blocks of each other merge.
        final double clusterBlocks = 9.0 / pxPerBlock;   // markers closer than ~9 px merge
        List<MapItem> items = new ArrayList<>(Clusters.build("mm:", clusterBlocks));
        boolean simplify = cfg.mmCombatSimplify && OwnMap.inCombat();
        boolean slice = OwnMap.caveY() != Integer.MIN_VALUE;
        // Low priority first so important markers are drawn on top.
        items.sort(Comparator.comparingInt(MinimapHud::priority));

        double edge = size / 2.0 - 4;
        // The item-track marker nearest the player is pinned.
        String tracked = FpMapClient.tracked();
        MapItem itemPin = null;
        double itemPinD = Double.MAX_VALUE;
        // Only the single nearest item-track marker is pinned; other item-track markers vanish
        // when out of range.
        for (MapItem it : items) {
            if (!Waypoints.isItemTrackMarker(it.rep())) {
                continue;
            }
            double dd = Math.hypot(it.x() - px, it.z() - pz);
            if (dd < itemPinD) {
                itemPinD = dd;
                itemPin = it;
            }
        }
        // Distance labels, placed after all icons with overlap rejection.
        List<Object[]> labels = new ArrayList<>();
        for (MapItem it : items) {
            MarkerData m = it.rep();
            boolean itemTrack = Waypoints.isItemTrackMarker(m);
            // A tracked marker or an item-track marker survives combat simplification even if its
            // category is in COMBAT_HIDE.
            if (simplify && COMBAT_HIDE.contains(m.category()) && !m.id().equals(tracked) && !itemTrack) {
                continue;
            }
            double[] s = toScreen(it.x() - px, it.z() - pz, rotate, yaw, pxPerBlock);
            // Pinned markers stay visible at the rim when out of range.
            boolean pin = isPinned(it) || it == itemPin;
            int icon = iconSize(it, cfg);
            double lim = edge - icon / 2.0 + 2;
            // Round maps clamp by Euclidean distance and square maps by the larger axis offset,
            // matching each shape's edge.
            double d = round ? Math.hypot(s[0], s[1]) : Math.max(Math.abs(s[0]), Math.abs(s[1]));
            boolean outside = d > lim;
            if (outside && !pin) {
                continue;
            }
            if (outside) {   // clamp pinned markers to the rim
                // Scaling both components by lim/d keeps the marker's bearing while moving it onto
                // the rim.
                s[0] *= lim / d;
                s[1] *= lim / d;
            }
            int ix = (int) Math.round(cx + s[0] - icon / 2.0);
            int iy = (int) Math.round(cy + s[1] - icon / 2.0);
            class_2960 tex = IconFactory.texture(m.category(), m.icon(), m.tier(), m.rarity(), m.color(),
                    m.danger(), it.count() > 1 ? it.count() : 0);
            int tint = m.locked() ? class_9848.method_61330(115, 0xFFFFFF) : 0xFFFFFFFF;   // locked markers are faded
            g.method_25293(class_10799.field_56883, tex, ix, iy, 0, 0, icon, icon, 44, 44, 44, 44, tint);
            // In cave view, an up/down arrow on single markers more than 6 blocks above or below.
            if (slice && it.single() && !"party".equals(m.category())) {
                // Compared against the player's block Y; within ±6 no arrow is drawn.
                int dy = m.y() - mc.field_1724.method_31478();
                if (Math.abs(dy) > 6) {
                    String a = dy > 0 ? "▲" : "▼";
                    g.method_51433(mc.field_1772, a, ix + icon - 3, iy - 3, dy > 0 ? 0xFFF4B54A : 0xFF7FB2FF, true);
                }
            }
            // Out-of-range tracked, item-track, quest and goal markers get a distance label.
            if (outside && (Clusters.isTracked(it) || it == itemPin
                    || "quest".equals(m.category()) || "goal".equals(m.category()))) {
                int dist = (int) Math.round(Math.hypot(it.x() - px, it.z() - pz));
                labels.add(new Object[] { dist + " 格", ix + icon / 2, iy + icon + 1,
                        Clusters.isTracked(it) ? 0xFF7FE0FF
                                : 0xFFF4B54A });
            }
        }
        class_327 font = mc.field_1772;
        LabelLayout layout = new LabelLayout();
        // labels is in draw order (ascending priority), so walking it backwards lets LabelLayout
        // accept the higher-priority label when two overlap.
        for (int i = labels.size() - 1; i >= 0; i--) {   // reverse draw order → higher priority wins overlaps
            Object[] l = labels.get(i);
            String t = (String) l[0];
            int w = font.method_1727(t);
            int lx = class_3532.method_15340((Integer) l[1] - w / 2,
                    cx - size / 2 + 6, cx + size / 2 - w - 6);
            // Labels are kept at least 6 px inside the map horizontally and no lower than 12 px
            // above its bottom edge.
            int ly = Math.min((Integer) l[2], cy + size / 2 - 12);
            if (layout.free(lx - 3, ly - 1, w + 6, 10, null, false)) {
                layout.addLabel(lx - 3, ly - 1, w + 6, 10);
                FpUi.round(g, lx - 3, ly - 1, w + 6, 10, 2, 0xD01A120C);   // dark tray
                g.method_51433(font, t, lx, ly, (Integer) l[3], false);   // no shadow on the tray
            }
        }
    }

    /** Markers drawn clamped to the rim when out of range. */
    static boolean isPinned(MapItem it) {
        MarkerData m = it.rep();
        return Clusters.isTracked(it) || PINNED.contains(m.category()) || "boss_killer".equals(m.kind());
    }

    /**
     * Icon size: 0.36 of the cluster size, 3/4 of that for locked markers, at least 7.
     */
    static int iconSize(MapItem it, FpMapConfig cfg) {
        // Worked example: cluster size 30 gives 11, 8 when locked; cluster size 16 gives 6 and is
        // raised to 7.
        int s = (int) Math.round(Clusters.size(it, false, false) * 0.36);
        if (it.rep().locked()) {
            s = s * 3 / 4;
        }
        return Math.max(7, s);   // readable floor
    }

    /**
     * Importance for draw ordering — higher is drawn later and therefore stays on top. Quest markers and
     * the currently tracked thing sit above everything else.
     */
    static int priority(MapItem it) {
        MarkerData m = it.rep();
        if (Clusters.isTracked(it)) {
            return 100;
        }
        if ("boss_killer".equals(m.kind())) {
            return 60;
        }
        return switch (m.category()) {
            case "quest" -> 90;
            case "party" -> 80;
            case "goal" -> 70;
            case "waypoint" -> 65;
            case "boss" -> 50;
            case "portal" -> 40;
            case "event" -> 35;
            case "npc" -> 30;
            case "node", "creature", "animal" -> m.locked() ? 10 : 20;
            default -> 15;
        };
    }

    /** The "N" badge on the ring at world north. */
    private static void drawCompass(class_332 g, class_327 font, int cx, int cy, int size, boolean round,
                                    boolean rotate, float yaw) {
        double[] s = toScreen(0, -1, rotate, yaw, 1);   // world north → screen
        double len = Math.hypot(s[0], s[1]);
        double ex = s[0] / len, ey = s[1] / len;
        if (!round) {   // square: put the label on the edge
            // Dividing by the larger component moves the unit vector from the circle out to the
            // square's edge, e.g. (0.707, 0.707) becomes (1, 1).
            double m = Math.max(Math.abs(ex), Math.abs(ey));
            ex /= m;
            ey /= m;
        }
        double r = size / 2.0 - 1.4;
        float x = (float) (cx + ex * r);
        float y = (float) (cy + ey * r);
        FpUi.round(g, Math.round(x - 5), Math.round(y - 5), 10, 10, 2, 0xF01A120C);
        g.method_51448().pushMatrix();
        g.method_51448().translate(x, y);
        g.method_51448().scale(0.8f, 0.8f);
        g.method_51433(font, "N", -font.method_1727("N") / 2, -4, 0xFFFFE2B0, false);
        g.method_51448().popMatrix();
    }

    // ---------------------------------------------------------------- player arrow

    /**
     * Player arrow, drawn at 12×14 from a supersampled 48×56 texture with a dark outline.
     */
    static void drawArrow(class_332 g, int cx, int cy, float deg) {
        if (arrowId == null) {
            arrowId = makeArrow();
        }
        g.method_51448().pushMatrix();
        g.method_51448().translate(cx, cy);
        g.method_51448().rotate((float) Math.toRadians(deg));
        g.method_25302(class_10799.field_56883, arrowId, -6, -7, 0, 0, 12, 14, 48, 56, 48, 56);
        g.method_51448().popMatrix();
    }

    private static class_2960 makeArrow() {
        int w = 48, hh = 56;   // 24×28 arrow units at 2×, 4×4 samples per pixel
        class_1011 img = new class_1011(w, hh, true);
        for (int y = 0; y < hh; y++) {
            for (int x = 0; x < w; x++) {
                int body = 0, outline = 0;
                for (int sy = 0; sy < 4; sy++) {
                    for (int sx = 0; sx < 4; sx++) {
                        // Each texture pixel is half an arrow unit, sampled on a 4×4 grid at
                        // sub-pixel centres.
                        double px = (x + (sx + 0.5) / 4.0) / 2.0;
                        double py = (y + (sy + 0.5) / 4.0) / 2.0;
                        if (insideArrow(px, py, 0)) {
                            body++;
                        } else if (insideArrow(px, py, 1.6)) {   // outline band
                            outline++;
                        }
                    }
                }
                if (body + outline == 0) {
                    img.method_61941(x, y, 0);
                    continue;
                }
                double gv = y / (double) hh;   // vertical shading of the body
                int bodyCol = class_9848.method_61319((float) (gv * 0.35), 0xFFFFFFFF, 0xFFE8D8C0);
                int col = body >= outline ? bodyCol : 0xFF1A120C;
                // Coverage to alpha: 16 hit samples give 255, 8 give 127. Pixels only partly in
                // the outline band blend towards the dark outline colour.
                int a = Math.min(255, (body + outline) * 255 / 16);
                if (body > 0 && outline > 0) {
                    col = class_9848.method_61319((float) outline / (body + outline), bodyCol, 0xFF1A120C);
                }
                img.method_61941(x, y, class_9848.method_61330(a, col));
            }
        }
        class_2960 id = class_2960.method_60655("lorvirio_map", "own/arrow2");
        class_1043 tex = new class_1043(id::toString, img);
        class_310.method_1551().method_1531().method_4616(id, tex);
        return id;
    }

    /** Arrow (tip up) as two triangles; grow widens it for the outline. */
    private static boolean insideArrow(double x, double y, double grow) {
        double[][] p = { { 12, 2 }, { 21, 25 }, { 12, 19 }, { 3, 25 } };   // tip, right wing, notch, left wing
        return inTri(x, y, p[0], p[1], p[2], grow) || inTri(x, y, p[0], p[2], p[3], grow);
    }

    private static boolean inTri(double x, double y, double[] a, double[] b, double[] c, double grow) {
        double d1 = edge(x, y, a, b), d2 = edge(x, y, b, c), d3 = edge(x, y, c, a);
        boolean neg = d1 < grow && d2 < grow && d3 < grow, pos = d1 > -grow && d2 > -grow && d3 > -grow;
        // With grow 0 a point counts as inside for either winding of the triangle. With grow > 0
        // each edge test is widened by grow on both sides, which yields the outline band around
        // the body.
        return grow == 0 ? d1 <= 0 && d2 <= 0 && d3 <= 0 || d1 >= 0 && d2 >= 0 && d3 >= 0 : neg || pos;
    }

    /** Signed distance to edge a→b (px). */
    private static double edge(double x, double y, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len = Math.hypot(dx, dy);
        // The sign depends on the side of a→b; the magnitude is the perpendicular distance in
        // arrow units.
        return ((x - a[0]) * dy - (y - a[1]) * dx) / len;
    }

    // ---------------------------------------------------------------- zoom readouts

    /** Zoom readout relative to a 64-block half-range (×1), rounded to one decimal. */
    static String zoomLabel(int zoom) {
        // Worked example: radius 128 gives "×0.5", 64 gives "×1", 24 gives 2.67, shown as "×2.7",
        // and 8 gives "×8".
        double m = 64.0 / RADIUS[class_3532.method_15340(zoom, 0, RADIUS.length - 1)];
        double r = Math.round(m * 10) / 10.0;
        return "×" + (r == Math.rint(r) ? String.valueOf((int) r) : String.valueOf(r));
    }

    /** Badge on the bottom of the ring: cave/dungeon context (if any) + zoom; above it the bake boss readout when present. */
    private static void drawBadges(class_332 g, class_327 font, int x0, int y0, int size, boolean round) {
        int zoom = OwnMap.effectiveZoom();
        int caveY = OwnMap.caveY();
        String z = zoomLabel(zoom);
        String c = caveY == Integer.MIN_VALUE ? null
                : OwnMap.info().inDungeon()
                ? (OwnMap.info().floor() > 0 ? "第 " + OwnMap.info().floor() + " 層" : "地下城")
                : "洞穴 Y " + class_310.method_1551().field_1724.method_31478();
        if (BakeMap.active()) {   // bake layer readout
            // During a bake the layer number replaces the cave or dungeon text when there is more
            // than one layer; otherwise the existing text is kept, or "地下城" if there was none.
            c = BakeMap.layerCount() > 1 ? "第 " + (BakeMap.layer() + 1) + " 層" : c == null ? "地下城" : c;
        }
        String text = c == null ? z : c + "  " + z;
        int w = (int) Math.ceil(font.method_1727(text) * 0.8f) + 8;
        int bx = x0 + size / 2 - w / 2;
        int by = y0 + size - 6;   // overlaps the rim
        // Bake boss name + explored bar with the boss threshold tick, one pill above the badge.
        String boss = BakeMap.bossShort();
        if (boss != null) {
            int tw = (int) Math.ceil(font.method_1727(boss) * 0.7f);
            int barW = 30;
            int bw = tw + 6 + barW + 8;
            int hx = x0 + size / 2 - bw / 2;
            int hy = by - 10;
            FpUi.round(g, hx, hy, bw, 9, 2, 0xE01A120C);
            g.method_51448().pushMatrix();
            g.method_51448().translate(hx + 4, hy + 2);
            g.method_51448().scale(0.7f, 0.7f);
            g.method_51433(font, boss, 0, 0, 0xFFE8C88A, false);
            g.method_51448().popMatrix();
            int rx = hx + 4 + tw + 6, ry = hy + 3;   // explored bar + boss tick
            g.method_25294(rx, ry, rx + barW, ry + 3, 0xFF2A2019);
            int fillW = class_3532.method_15340(Math.round(barW * BakeMap.explored() / 100f), 0, barW);
            g.method_25294(rx, ry, rx + fillW, ry + 3, 0xFFC9A85C);
            // Clamped to barW − 1 so the 1-px tick stays inside the bar at 100%.
            int tick = rx + class_3532.method_15340(Math.round(barW * BakeMap.bossPercent() / 100f), 0, barW - 1);
            g.method_25294(tick, ry - 1, tick + 1, ry + 4, 0xFFFFFFFF);
        }
        // The badge turns purple whenever a cave, dungeon or bake context is shown.
        FpUi.round(g, bx, by, w, 10, 2, c == null ? 0xE01A120C : 0xE8402F55);
        g.method_51448().pushMatrix();
        g.method_51448().translate(bx + 4, by + 2);
        g.method_51448().scale(0.8f, 0.8f);
        g.method_51433(font, text, 0, 0, 0xFFF4E9D8, false);
        g.method_51448().popMatrix();
    }

    /** Text lines under the map, centred on it and kept on screen; returns their bottom, or 0 when there are none. */
    private static int drawText(class_332 g, class_310 mc, FpMapConfig cfg,
                                 int x0, int y, int size, int screenW) {
        class_327 font = mc.field_1772;
        int mid0 = x0 + size / 2;
        List<String[]> lines = new ArrayList<>();
        if (cfg.mmRegion) {   // region name, with sub-region if any
            MapInfo info = OwnMap.info();
            String name = info.region().isEmpty() ? ""
                    : info.region() + (info.sub().isEmpty() ? "" : " · " + info.sub());
            if (!name.isEmpty()) {
                lines.add(new String[] { fit(font, name, size + 30), "a" });
            }
        }
        if (cfg.mmCoords) {
            lines.add(new String[] { mc.field_1724.method_31477() + ", " + mc.field_1724.method_31478()
                    + ", " + mc.field_1724.method_31479(), "c" });
        }
        // The tracked item's line.
        String item = Waypoints.itemTrack();
        if (item != null) {
            lines.add(new String[] { fit(font, "◎ 追蹤 " + item, size + 30), "t" });
        }
        // Near a hunting zone: its state, or the key that starts it.
        String afk = AutoHunt.zoneHere();
        if (afk != null) {
            lines.add(new String[] { fit(font,
                    AutoHunt.running() ? "✦ 自動掛機中" : "✦ 掛機場 · 按 " + AutoHunt.keyName() + " 開始",
                    size + 30), "h" });
        }
        if (lines.isEmpty()) {
            return 0;
        }
        int w = 0;
        for (String[] l : lines) {
            w = Math.max(w, font.method_1727(l[0]));
        }
        int bh = lines.size() * 10 + 4;
        // Centres on the map but keeps the whole box at least 10 px from both screen edges.
        int mid = class_3532.method_15340(mid0, w / 2 + 10, screenW - w / 2 - 10);   // keep on-screen
        FpUi.round(g, mid - w / 2 - 6, y + 1, w + 12, bh, 2, 0xA01A120C);
        int ly = y + 4;
        for (String[] l : lines) {
            int color = switch (l[1]) {
                case "a" -> 0xFFF4B54A;   // region line
                case "t" -> 0xFFFFD24A;   // item-track line
                case "h" -> 0xFF93D7B7;   // hunting-zone line
                default -> 0xFFE8DCC8;
            };
            g.method_51433(font, l[0], mid - font.method_1727(l[0]) / 2, ly, color, false);
            ly += 10;
        }
        // The +1 matches the box drawn at y + 1.
        return y + 1 + bh;   // bottom, for stacking the zone panel under it
    }

    /**
     * The zone panel under the minimap: row 1 = tier capsule + 附魔 % + × multiplier; row 2 = up to four
     * gathering icons with their main-tier number and a ★ for spec entries.
     */
    private static void drawZonePanel(class_332 g, class_327 font, ZoneInfo z,
                                      int mid0, int y, int screenW) {
        // --- measure ---
        String tier = z.tierText();
        int capW = tier.isEmpty() ? 0 : font.method_1727(tier) + 6;
        String label = "附魔 ";
        String val = ZoneInfo.pct(z.enchTotal());
        // The × multiplier is shown only when there is enchant at all and the multiplier is above
        // 1 by more than rounding noise.
        boolean boost = z.enchTotal() > 0 && z.enchPvp() > 1.001;
        String mul = boost ? "×" + trimNum(z.enchPvp()) : "";
        int line1 = capW + (capW > 0 ? 5 : 0) + font.method_1727(label) + font.method_1727(val)
                + (boost ? 4 + font.method_1727(mul) : 0);
        int n = Math.min(4, z.gather().size());
        // Worked example: 4 icons give 4×16 + 3×3 = 73 px; this matches the 19-px step per icon
        // below.
        int line2 = n == 0 ? 0 : n * 16 + (n - 1) * 3;
        int w = Math.max(line1, line2);
        int bw = w + 12;
        int bh = panelH(z);
        int mid = class_3532.method_15340(mid0, bw / 2 + 4, screenW - bw / 2 - 4);
        int bx = mid - bw / 2;

        // --- panel box ---
        FpUi.round(g, bx, y, bw, bh, 2, 0xA01A120C);

        // --- row 1: tier capsule, then 附魔 % · × multiplier
        int lx = mid - line1 / 2;
        int ly = y + 3;
        if (capW > 0) {
            tierCapsule(g, font, lx, ly, tier, z.tmax());
            lx += capW + 5;
        }
        g.method_51433(font, label, lx, ly + 2, 0xFFB5A089, false);
        lx += font.method_1727(label);
        g.method_51433(font, val, lx, ly + 2, z.enchTotal() <= 0 ? 0xFF857360 : boost ? ENCH_BOOST : ENCH_GOOD, true);
        lx += font.method_1727(val);
        if (boost) {
            g.method_51433(font, mul, lx + 4, ly + 2, ENCH_BOOST, true);
        }

        // --- row 2: gathering icons (★ = spec) ---
        if (n == 0) {
            return;
        }
        int ix = mid - line2 / 2;
        int iy = ly + 11 + 5;
        for (int i = 0; i < n; i++) {
            ZoneInfo.Gather gt = z.gather().get(i);
            // Tiers of 0 or less still get a tier-1 icon and colour, but no number.
            int mt = Math.max(1, gt.mainTier());
            class_2960 tex = IconFactory.texture("node", gt.iconPath(), mt, 0,
                    Categories.tierColor(mt), false, 0);
            g.method_25302(class_10799.field_56883, tex, ix, iy, 0, 0, 16, 16, 44, 44, 44, 44);
            if (gt.mainTier() > 0) {             // main-tier number
                String t = String.valueOf(gt.mainTier());
                g.method_51433(font, t, ix + 16 - font.method_1727(t) + 1, iy + 16 - 7,
                        lighten(Categories.tierColor(mt)), true);
            }
            if (z.isSpec(gt)) {           // spec entry → ★
                g.method_51433(font, "★", ix + 16 - font.method_1727("★") + 2, iy - 3, SPEC_STAR, true);
            }
            ix += 19;
        }
    }

    /** Tier capsule: dimmed body, saturated bottom line, lightened text; returns its width. */
    static int tierCapsule(class_332 g, class_327 font, int x, int y, String text, int tier) {
        int c = Categories.tierColor(Math.max(1, tier));
        int w = font.method_1727(text) + 6;
        // scale() drops alpha, so the body's alpha is ORed back in here.
        FpUi.round(g, x, y, w, 11, 2, 0xF0000000 | scale(c, 0.42f));                  // body
        g.method_25294(x + 2, y + 10, x + w - 2, y + 11, 0xFF000000 | c);           // the saturated bottom line
        g.method_51433(font, text, x + 3, y + 2, lighten(c), false);
        return w;
    }

    /** Moves each channel 45% towards white; result is opaque. */
    static int lighten(int rgb) {
        int r = rgb >> 16 & 255, gr = rgb >> 8 & 255, b = rgb & 255;
        // Worked example: channel 128 becomes 128 + 127×45/100 = 185.
        r += (255 - r) * 45 / 100;
        gr += (255 - gr) * 45 / 100;
        b += (255 - b) * 45 / 100;
        return 0xFF000000 | r << 16 | gr << 8 | b;
    }

    /** Scales each RGB channel by {@code k}; alpha is dropped. */
    private static int scale(int rgb, float k) {
        int r = (int) ((rgb >> 16 & 255) * k), gr = (int) ((rgb >> 8 & 255) * k), b = (int) ((rgb & 255) * k);
        return r << 16 | gr << 8 | b;
    }

    /** 8.5 → "8.5", 12.0 → "12" — enchant multiplier display. */
    static String trimNum(double v) {
        // Within 0.01 of a whole number shows as an integer, e.g. 1.996 → "2".
        return Math.abs(v - Math.rint(v)) < 0.01 ? String.valueOf((long) Math.rint(v))
                : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    static String fit(class_327 font, String s, int max) {
        if (font.method_1727(s) <= max) {
            return s;
        }
        // At least one character is always kept, so a very narrow max can still return a string
        // wider than max.
        while (s.length() > 1 && font.method_1727(s + "…") > max) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }
}
