/*
 * Draws a full-screen map the player can drag and zoom. Layers go back to front: a baked dungeon
 * image or OwnMap tiles, zone overlays, a tracking line, clustered markers with non-overlapping
 * labels, the player arrow, then panels and cards. Each method_25394 call eases the view (cx, cz,
 * zoom) toward the target (tcx, tcz, tzoom); buttons and scrolling move only the target, while
 * dragging moves both. Panels register rectangles with the FpUi instance so hit tests, labels and
 * the cursor readout avoid them. The right card is the waypoint form, else the selected marker's
 * details, else the zone under the cursor.
 */
package lorvirio.map.own;

import lorvirio.map.Categories;
import lorvirio.map.Clusters;
import lorvirio.map.FpMapClient;
import lorvirio.map.FpMapConfig;
import lorvirio.map.IconFactory;
import lorvirio.map.MapItem;
import lorvirio.map.MarkerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_9848;
import org.lwjgl.glfw.GLFW;

// 自研大地圖。
public final class FullMapScreen extends class_437 {

    /**
     * Zoom is screen units per world block: 0.25 puts four blocks in one unit, 8 draws one block 8
     * units wide. fitBake and devView bound their zoom with these two values, and outside dungeons
     * minZoom() can raise the lower bound.
     */
    private static final double MIN_ZOOM = 0.25;
    private static final double MAX_ZOOM = 8;
    /**
     * Layout sizes in screen units: TOP is the top bar height, HINT the bottom hint strip height,
     * PANEL_W the left panel width, INFO_W the narrow marker card and CARD_W the wide right card
     * used by the form, waypoint, detail and zone cards.
     */
    private static final int TOP = 22, HINT = 14, PANEL_W = 118, INFO_W = 128, CARD_W = 150;

    /**
     * Per-frame registry of buttons, hit areas, tips and blocked rectangles; ui.begin is called
     * with the mouse position at the start of each method_25394, and method_25402 asks it first
     * whether a click landed on a control.
     */
    private final FpUi ui = new FpUi();

    // 視角：current 每影格朝 target 平滑，縮放改 target。fitPending：開圖 3 秒內
    // 地下城底圖就緒就把整張圖收進畫面。
    private double cx, cz, zoom = 1, tcx, tcz, tzoom = 1;
    /**
     * initialized makes the centre-on-player step run once, although method_25426 runs again when
     * widgets are rebuilt; dragging is set only by a left press on open map area.
     */
    private boolean initialized, dragging, fitPending;
    /**
     * Sum of |dx| + |dy| over the current drag; a release with less than 3 is treated as a click
     * that selects the hovered item.
     */
    private double dragDist;
    /**
     * Time the view was first set up; auto-fit gives up 3000 ms after it if the dungeon image
     * never becomes ready.
     */
    private long openedAt;
    private String selectedId, pendingName;            // pendingName：init 重建名稱框時帶入的名稱
    /**
     * Recomputed by drawMarkers each frame and read by the tooltip, the mouse release, the track
     * key and the zone card logic.
     */
    private MapItem hovered;
    /**
     * Clustered list from the last drawMarkers call; selected() and the dev hooks search it, so it
     * is empty until the first frame draws markers.
     */
    private List<MapItem> items = List.of();
    // 左側分頁：0=圖層 1=路標。路標不可用時固定 0。
    private int tab;

    private double[] menu;                              // 右鍵選單：[x, y, wx, wz, wy]
    private Draft draft;                                // 右側編輯面板
    private class_342 nameBox;
    /**
     * Marker id whose delete awaits confirmation; method_25394 clears it 5000 ms after confirmAt,
     * and a click-select or Esc clears it sooner.
     */
    private String confirmDelete;
    private long confirmAt;
    /** 已向伺服器要過詳情的標記 id；換選取才再要一次。 */
    private String detailId;
    private double[] devMouse;                          // 測試入口釘住的滑鼠世界座標

    private static final class Draft {
        int editId;                                     // 0=建立；否則要改的路標 id
        /**
         * y stays null when the height is unknown: devCreate passes null and the right-click menu
         * passes null outside dungeons, while the list button passes the player's method_31478().
         */
        double x, z; Integer y;                         // 路標座標
        int icon, color;
        /**
         * Defaults to tracking; openCreate turns it off under the tutorial lock and openEdit
         * always turns it off, since only the create form offers the toggle.
         */
        boolean track = true;
    }

    public FullMapScreen() { super(class_2561.method_43470("大地圖")); }

    @Override
    protected void method_25426() {
        // The view is centred on the player only on the first run with a player present; later
        // runs keep the current view and zoom.
        if (!initialized && field_22787.field_1724 != null) {
            this.initialized = true;
            this.tcx = this.cx = field_22787.field_1724.method_23317();
            this.tcz = this.cz = field_22787.field_1724.method_23321();
            this.fitPending = true;
            this.openedAt = System.currentTimeMillis();
        }
        // 重建元件時保留輸入中的路標名稱。
        final String keep = pendingName != null ? pendingName
                : nameBox != null ? nameBox.method_1882() : null;
        // pendingName, just read above, is cleared so it applies to one rebuild only; without it,
        // the text already in the old box is carried over.
        pendingName = null;
        // 開圖時要一次區域資料。
        if (FpMapClient.config().fmZones) MapZones.request();
        // nameBox is set to null after method_37067 so buildNameBox adds a fresh box without
        // calling method_37066 on the old one.
        method_37067();
        nameBox = null;
        // A name box exists only while the draft form is open.
        if (draft != null) buildNameBox(keep);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        // 背景由 render 自己畫。
    }

    private boolean animate() { return FpMapClient.config().mapAnimation; }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Nothing is drawn until a player exists, because nearly every step reads the player
        // position.
        if (field_22787.field_1724 == null) return;
        // Auto-fit waits for the dungeon image: it fires once when BakeMap becomes active, or is
        // abandoned after 3000 ms; any zoom, drag or devView cancels it.
        if (fitPending) {
            if (BakeMap.active()) { fitBake(); fitPending = false; }
            else if (System.currentTimeMillis() - openedAt > 3000) fitPending = false;
        }
        // The target zoom is raised to minZoom() each frame because that bound depends on screen
        // size and dungeon state, which can both change while the map is open.
        tzoom = Math.max(minZoom(), tzoom);
        // current 每影格朝 target 平滑。
        if (animate()) {
            // The remaining gap shrinks by a factor of 0.0005^(delta × 0.15). With delta 1, k ≈
            // 0.68, so about 68% of the distance to the target is covered that frame; with delta
            // 20/3 the exponent is 1 and k is 0.9995.
            double k = 1 - Math.pow(0.0005, delta / 20.0 * 3.0);
            cx += (tcx - cx) * k; cz += (tcz - cz) * k; zoom += (tzoom - zoom) * k;
        } else { cx = tcx; cz = tcz; zoom = tzoom; }

        // When a dev hook pins a world point, the mouse is moved to that point's screen position
        // so hover and tooltips work without a real cursor.
        if (devMouse != null) { mouseX = (int) Math.round(sx(devMouse[0])); mouseY = (int) Math.round(sy(devMouse[1])); }
        if (confirmDelete != null && System.currentTimeMillis() - confirmAt > 5000) confirmDelete = null;
        ui.begin(mouseX, mouseY);
        g.method_25294(0, 0, field_22789, field_22790, -15593973); // 不透明底
        // Map content is drawn before panels and cards, so panel rectangles cover markers and
        // labels beneath them.
        drawTerrain(g);
        drawZones(g);
        drawTrackLine(g);
        drawMarkers(g, mouseX, mouseY);
        drawPlayer(g, delta);
        drawTopBar(g, mouseX, mouseY);
        drawLayers(g);
        // 右側卡片：編輯表單或選取資訊；區域卡只在兩者都沒有時出現。
        cardBottom = 0; cardLeft = 0;
        if (draft != null) drawDraft(g, mouseX, mouseY, delta);
        else drawInfo(g);
        // Runs after the form and info cards so it can tell from cardBottom whether one was drawn;
        // it shows a zone card only when none was.
        updateZoneCard(g, mouseX, mouseY);
        // lastCard is rebuilt after all cards for next frame's labels; this frame's labels were
        // placed in drawMarkers using the previous frame's rectangle, because markers are drawn
        // before cards.
        lastCard = cardBottom > 0 ? new int[]{cardLeft, TOP + 6, field_22789 - 6 - cardLeft, cardBottom - TOP - 6} : null;
        drawZoom(g);
        drawToast(g);
        drawHint(g);
        drawMenu(g); // 選單畫在最上層
        // The marker tooltip wins over button tips, but not while the cursor is on a panel or the
        // menu is open; locked items add a category and tier line.
        if (hovered != null && !overPanel(mouseX, mouseY) && menu == null) {
            String text = Clusters.labelText(hovered, true);
            if (hovered.rep().locked()) text += "\n" + Categories.displayName(hovered.rep().category())
                    + " T" + hovered.rep().tier() + " 未解鎖";
            text += "\n距離 " + (int) Clusters.distance(hovered.x(), hovered.z()) + " 格 · 點一下看詳細";
            FpUi.tooltip(g, field_22793, text, mouseX, mouseY, field_22789, field_22790);
        } else {
            String tip = ui.tipAt(mouseX, mouseY); // 面板按鈕的說明
            if (tip != null) FpUi.tooltip(g, field_22793, tip, mouseX, mouseY, field_22789, field_22790);
        }
    }

    /**
     * 把整張地下城底圖收進左面板右側到底列之間的範圍，
     * 並讓玩家離範圍邊緣至少 12px。
     */
    private void fitBake() {
        // The target area lies right of the left panel plus 14 and below the top bar, with 8 kept
        // from the right edge and the hint strip; each side is at least 40 so tiny screens still
        // give a positive zoom.
        final int x0 = PANEL_W + 14, x1 = field_22789 - 8;
        final int y0 = TOP + 8, y1 = field_22790 - HINT - 8;
        final int aw = Math.max(40, x1 - x0), ah = Math.max(40, y1 - y0);
        final int w = Math.max(1, BakeMap.width()), h = Math.max(1, BakeMap.height());
        // Zoom that fits both dimensions. Example: a 400×300 screen gives x0 132, x1 392, y0 30,
        // y1 278, so aw 260 and ah 248; a 100×50 image yields min(2.6, 4.96) = 2.6, which is then
        // passed to method_15350 with MIN_ZOOM and MAX_ZOOM.
        final double z = class_3532.method_15350(Math.min((double) aw / w, (double) ah / h), MIN_ZOOM, MAX_ZOOM);
        final double pcx = BakeMap.originX() + w / 2.0, pcz = BakeMap.originZ() + h / 2.0;
        // Offsets the centre so the image middle lands in the middle of the target area, not the
        // screen. In the example the area middle is x 262, 62 right of 200, so ncx = pcx − 62/2.6
        // ≈ pcx − 23.8.
        double ncx = pcx - (((x0 + x1) / 2.0) - field_22789 / 2.0) / z;
        double ncz = pcz - (((y0 + y1) / 2.0) - field_22790 / 2.0) / z;
        // Where the player would appear with that view; if closer than 12 to an area edge, the
        // centre shifts by the shortfall divided by z, leaving the player exactly 12 inside that
        // edge.
        double psx = field_22789 / 2.0 + (field_22787.field_1724.method_23317() - ncx) * z;
        double psy = field_22790 / 2.0 + (field_22787.field_1724.method_23321() - ncz) * z;
        if (psx < x0 + 12) ncx -= (x0 + 12 - psx) / z; else if (psx > x1 - 12) ncx += (psx - (x1 - 12)) / z;
        if (psy < y0 + 12) ncz -= (y0 + 12 - psy) / z; else if (psy > y1 - 12) ncz += (psy - (y1 - 12)) / z;
        // Current and target are both set, so the fitted view appears at once without easing.
        cx = tcx = ncx; cz = tcz = ncz; zoom = tzoom = z;
    }

    /**
     * World to screen: the offset from the view centre times zoom, added to the screen middle.
     * Example: width 400, cx 100, zoom 2, world x 110 gives 200 + 10 × 2 = 220; sy does the same
     * on z.
     */
    private double sx(double wx) { return field_22789 / 2.0 + (wx - cx) * zoom; }
    private double sy(double wz) { return field_22790 / 2.0 + (wz - cz) * zoom; }

    /** 地形：地下城用烘焙底圖，否則畫 256 格的地圖磚。 */
    private void drawTerrain(class_332 g) {
        // key is read before the dungeon branch but only the tile path uses it; when it is null
        // and no dungeon texture exists, a loading message is shown instead.
        String key = OwnMap.viewKey(field_22787);
        if (BakeMap.active()) {
            class_2960 tex = BakeMap.texture();
            if (tex != null) {
                // The matrix maps world coordinates onto screen coordinates (translate by screen
                // middle minus centre × zoom, then scale by zoom), so the image drawn at its world
                // origin with size w×h puts one image pixel on one block.
                g.method_51448().pushMatrix();
                g.method_51448().translate((float) (field_22789 / 2.0 - cx * zoom), (float) (field_22790 / 2.0 - cz * zoom));
                g.method_51448().scale((float) zoom, (float) zoom);
                int w = BakeMap.width();
                int h = BakeMap.height();
                g.method_25302(class_10799.field_56883, tex, BakeMap.originX(), BakeMap.originZ(),
                        0, 0, w, h, w, h, w, h);
                g.method_51448().popMatrix();
                // A null texture falls through to the tile path below.
                return;
            }
        }
        if (key == null) {
            String t = "正在讀取地圖…";
            g.method_51433(field_22793, t, (field_22789 - field_22793.method_1727(t)) / 2, field_22790 / 2, FpUi.MUTED, false);
            return;
        }
        // Visible world half-size is the screen half-size divided by zoom; dividing both edges by
        // TileStore.SIZE gives the range of tile indexes to draw.
        double halfW = field_22789 / 2.0 / zoom, halfH = field_22790 / 2.0 / zoom;
        int tx0 = class_3532.method_15357((cx - halfW) / TileStore.SIZE), tx1 = class_3532.method_15357((cx + halfW) / TileStore.SIZE);
        int tz0 = class_3532.method_15357((cz - halfH) / TileStore.SIZE), tz1 = class_3532.method_15357((cz + halfH) / TileStore.SIZE);
        // OwnMap.TILES.reserve receives the visible tile count before any tile is fetched; outside
        // dungeons minZoom() keeps that count at 376 or fewer.
        OwnMap.TILES.reserve((tx1 - tx0 + 1) * (tz1 - tz0 + 1));
        g.method_51448().pushMatrix();
        g.method_51448().translate((float) (field_22789 / 2.0 - cx * zoom), (float) (field_22790 / 2.0 - cz * zoom));
        g.method_51448().scale((float) zoom, (float) zoom);
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int tz = tz0; tz <= tz1; tz++) {
                // Tiles that are not available are skipped, leaving the opaque background showing.
                TileStore.Tile t = OwnMap.TILES.get(key, tx, tz, false);
                if (t == null) continue;
                class_2960 id = OwnMap.TILES.texture(t);
                g.method_25290(class_10799.field_56883, id, tx * TileStore.SIZE, tz * TileStore.SIZE, 0, 0,
                        TileStore.SIZE, TileStore.SIZE, TileStore.SIZE, TileStore.SIZE);
            }
        }
        g.method_51448().popMatrix();
    }


    /** 追蹤線：從玩家到追蹤目標的虛線。 */
    private void drawTrackLine(class_332 g) {
        String tracked = FpMapClient.tracked();
        if (tracked == null) return;
        MarkerData target = null;
        // Linear scan over all stored markers; if several share the id the last one wins, and an
        // id missing from the store draws no line.
        for (var m : FpMapClient.store().all()) if (m.id().equals(tracked)) target = m;
        if (target == null) return;
        double x0 = sx(field_22787.field_1724.method_23317()), y0 = sy(field_22787.field_1724.method_23321());
        double x1 = sx(target.x()), y1 = sy(target.z());
        double len = Math.hypot(x1 - x0, y1 - y0);
        int color = Waypoints.isWaypoint(target.id()) ? -8396545 : -8408321;
        // Dots every 6 screen units, leaving 6 clear at each end; a line shorter than 12 draws
        // none. Example: length 30 gives dots at 6, 12 and 18.
        for (double d = 6; d < len - 6; d += 6) {
            int x = (int) (x0 + (x1 - x0) * d / len), y = (int) (y0 + (y1 - y0) * d / len);
            g.method_25294(x - 1, y - 1, x + 1, y + 1, color);
        }
    }

    private void drawMarkers(class_332 g, int mouseX, int mouseY) {
        hovered = null;
        FpMapConfig cfg = FpMapClient.config();
        // When markers are disabled items is emptied too, so selected() and the dev hooks find
        // nothing.
        if (!cfg.enabled) { items = List.of(); return; }
        // 群組距離固定為螢幕上 16px。
        items = new ArrayList<>(Clusters.build("fm:", 16 / zoom));
        // Ascending priority, so higher-priority icons are drawn later and end up on top.
        items.sort(Comparator.comparingInt(MinimapHud::priority));

        // 命中：面板區與選單開著時不命中
        boolean over = overPanel(mouseX, mouseY) || menu != null;
        // The hit test walks from the end so the topmost drawn icon wins; the hit box reaches half
        // the normal icon size plus 2 each way from its centre.
        for (int i = items.size() - 1; i >= 0 && !over; i--) {
            MapItem it = items.get(i);
            int s = iconSize(it, false) / 2 + 2;
            if (Math.abs(mouseX - sx(it.x())) <= s && Math.abs(mouseY - sy(it.z())) <= s) { hovered = it; break; }
        }

        LabelLayout layout = new LabelLayout();
        int ppx = (int) Math.round(sx(field_22787.field_1724.method_23317())), ppy = (int) Math.round(sy(field_22787.field_1724.method_23321()));
        layout.addIcon(ppx - 9, ppy - 9, 18, 18); // 玩家箭頭，標籤不壓過去

        List<Object[]> pending = new ArrayList<>();
        for (MapItem it : items) {
            boolean hv = it == hovered, sel = it.id().equals(selectedId);
            // Hovered and selected icons are drawn 1.3× larger.
            int s = iconSize(it, hv || sel);
            int x = (int) Math.round(sx(it.x()) - s / 2.0), y = (int) Math.round(sy(it.z()) - s / 2.0);
            // Icons entirely off screen are skipped: they reserve no layout space and queue no
            // label.
            if (x + s < 0 || y + s < 0 || x > field_22789 || y > field_22790) continue;
            layout.addIcon(x, y, s, s);
            MarkerData m = it.rep();
            // The cluster count is passed only when above 1, so single markers get count 0.
            class_2960 tex = IconFactory.texture(m.category(), m.icon(), m.tier(),
                    m.rarity(), m.color(), m.danger(),
                    it.count() > 1 ? it.count() : 0); // 堆疊數烘進圖
            if (sel) { // 選取光環
                int hx = x + s / 2, hy = y + s / 2;
                FpUi.disc(g, hx, hy, s / 2 + 6, 821343562);
                FpUi.disc(g, hx, hy, s / 2 + 3, 955561290);
            }
            g.method_25293(class_10799.field_56883, tex, x, y, 0, 0, s, s, 44, 44, 44, 44,
                    m.locked() ? class_9848.method_61330(115, 16777215) : -1);
            // Hovered items get no label because the tooltip shows the text; each queued entry
            // keeps the icon handle from layout.lastIcon() to hand back to LabelLayout.free.
            if (!hv && Clusters.showLabel(it, true, false))
                pending.add(new Object[]{it, x, y, s, layout.lastIcon()});
        }
        drawLabels(g, layout, pending);

        // 新路標的落點預覽。
        if (draft != null && draft.editId == 0) {
            // Only a new waypoint (editId 0) gets a preview, drawn at the draft position with the
            // form's icon and color.
            int s = 18, x = (int) Math.round(sx(draft.x) - s / 2.0), y = (int) Math.round(sy(draft.z) - s / 2.0);
            g.method_25293(class_10799.field_56883,
                    IconFactory.texture("waypoint", Waypoints.iconPath(draft.icon, draft.color, false), 0, 0, 0, false, 0),
                    x, y, 0, 0, s, s, 44, 44, 44, 44, class_9848.method_61330(200, 16777215));
        }
    }

    /** 標籤放置：下、右、左、上四個位置依序試，都不行就不畫。 */
    private void drawLabels(class_332 g, LabelLayout layout, List<Object[]> pending) {
        // 優先權高的先佔位。
        pending.sort(Comparator.<Object[], Integer>comparing(o -> -labelPriority((MapItem) o[0]))
                .thenComparing(o -> ((MapItem) o[0]).id()));
        // Placement order: higher label priority first so it claims spots before others; ties sort
        // by id so the order is the same every frame.
        for (Object[] p : pending) {
            MapItem it = (MapItem) p[0];
            int x = (Integer) p[1], y = (Integer) p[2], s = (Integer) p[3];
            // Label text is trimmed to 140 units; lh 9 is the line height used for the collision
            // box.
            String label = MinimapHud.fit(field_22793, Clusters.labelText(it, false), 140);
            int lw = field_22793.method_1727(label), lh = 9;
            // Candidate positions in the order tried: centred below, right, left, centred above;
            // the side positions centre 8-tall text on the icon via (s − 8)/2.
            int[][] spots = {{x + s / 2 - lw / 2, y + s + 1}, {x + s + 2, y + (s - 8) / 2},
                    {x - 2 - lw, y + (s - 8) / 2}, {x + s / 2 - lw / 2, y - lh - 1}};
            int[] pick = null;
            // Two passes: the first passes true as the last argument of layout.free and the second
            // false; labels with priority under 40 stop after the first pass.
            loop:
            for (int pass = 0; pass < 2 && pick == null; pass++)
                for (int[] sp : spots) {
                    // 次要標籤（priority<40）只試第一輪。
                    if (pass == 1 && labelPriority(it) < 40) break loop;
                    if (onScreen(sp[0], sp[1], lw, lh)
                            && layout.free(sp[0] - 1, sp[1] - 1, lw + 2, lh + 1, (int[]) p[4], pass == 0)) {
                        pick = sp; break;
                    }
                }
            if (pick == null) continue;
            // Reserved with a 1-unit margin so later labels keep a gap.
            layout.addLabel(pick[0] - 1, pick[1] - 1, lw + 2, lh + 1);
            g.method_51433(field_22793, label, pick[0], pick[1], 0xFF000000 | Clusters.labelColor(it), true);
        }
    }

    /** 標籤可落點：內容區內、不壓面板/卡片。 */
    private boolean onScreen(int x, int y, int w, int h) {
        // A label must stay 2 from the left edge, 4 from the right, below the top bar and above
        // the hint strip; only its four corners are checked against blocked panels.
        if (x < 2 || y < TOP || x + w > field_22789 - 4 || y + h > field_22790 - HINT) return false;
        if (ui.blocked(x, y) || ui.blocked(x + w, y) || ui.blocked(x, y + h) || ui.blocked(x + w, y + h))
            return false;
        if (lastCard == null) return true;
        // Passes if the label ends at least 4 left of the card, or lies wholly above or below it.
        return x + w <= lastCard[0] - 4 || y + h <= lastCard[1] || y >= lastCard[1] + lastCard[3];
    }

    /**
     * 標籤優先權：道具追蹤標記固定 95，醒目標記至少 45，其餘沿用 {@link MinimapHud#priority}。
     */
    static int labelPriority(MapItem it) {
        MarkerData m = it.rep();
        if (Waypoints.isItemTrackMarker(m)) return 95;
        int p = MinimapHud.priority(it);
        // A floor of 45 lifts highlighted markers over the 40 threshold in drawLabels, so they
        // always get the second placement pass.
        return m.highlight() ? Math.max(p, 45) : p;
    }

    private int iconSize(MapItem it, boolean big) {
        // Base size is 38% of the cluster size; locked markers take 3/4 of that, enlarged ones
        // 13/10, with 8 as the minimum. Example: size 44 gives 17, locked 12, enlarged and
        // unlocked 22.
        int s = (int) Math.round(Clusters.size(it, true, false) * 0.38);
        if (it.rep().locked()) s = s * 3 / 4;
        return Math.max(8, big ? s * 13 / 10 : s);
    }

    private void drawPlayer(class_332 g, float delta) {
        double px = class_3532.method_16436(delta, field_22787.field_1724.field_6014, field_22787.field_1724.method_23317());
        double pz = class_3532.method_16436(delta, field_22787.field_1724.field_5969, field_22787.field_1724.method_23321());
        int x = (int) Math.round(sx(px)), y = (int) Math.round(sy(pz));
        g.method_51448().pushMatrix();
        // Translate, scale 1.4, translate back scales around the arrow's own point, so it grows in
        // place instead of drifting toward the origin.
        g.method_51448().translate(x, y);
        g.method_51448().scale(1.4f, 1.4f); // 全圖箭頭大一號
        g.method_51448().translate(-x, -y);
        MinimapHud.drawArrow(g, x, y, field_22787.field_1724.method_5705(delta) + 180);
        g.method_51448().popMatrix();
    }

    /** 上一張右側卡的範圍（x, y, w, h），標籤避開它。 */
    private int[] lastCard;
    /**
     * Reset to 0 each frame before the cards; a card sets cardLeft to its x and cardBottom to its
     * bottom, so 0 means no card was drawn.
     */
    private int cardLeft, cardBottom;

    private void drawTopBar(class_332 g, int mouseX, int mouseY) {
        g.method_25294(0, 0, field_22789, TOP, -266726641);
        g.method_25294(0, TOP - 1, field_22789, TOP, FpUi.SEP);

        ui.button(g, field_22793, 4, 3, 16, 16, "✕", FpUi.BTN_PLAIN, this::method_25419);
        MapInfo info = OwnMap.info();
        // Either the baked image or the server info marks a dungeon; both hide the dimension name
        // and the tier capsule.
        boolean dungeon = BakeMap.active() || info.inDungeon();
        // 標題：伺服器給的區域名，否則維度名（地下城不顯示維度名）。
        String title = !info.region().isEmpty() ? info.region() : dungeon ? "" : dimensionName();
        // x is the running left cursor: each piece drawn advances it by its width plus a gap, and
        // later pieces are placed or skipped based on it.
        int x = 26;
        if (!title.isEmpty()) { g.method_51433(field_22793, "◆ " + title, 26, 7, -740022, false); x += field_22793.method_1727("◆ " + title) + 8; }
        if (!info.sub().isEmpty()) { g.method_51433(field_22793, info.sub(), x, 7, FpUi.MUTED, false); x += field_22793.method_1727(info.sub()) + 8; }
        // 區域階級膠囊（地下城不顯示）。
        ZoneInfo zs = dungeon ? null : info.zoneStats();
        if (zs != null && !zs.tierText().isEmpty())
            x += MinimapHud.tierCapsule(g, field_22793, x, 5, zs.tierText(), zs.tmax()) + 8;
        // Integer.MIN_VALUE from OwnMap.caveY() means no cave badge outside dungeons.
        int caveY = OwnMap.caveY();
        String c = null;
        if (BakeMap.active()) {
            if (BakeMap.layerCount() > 1) {
                c = "地下城 第 " + (BakeMap.layer() + 1) + " 層";
            } else {
                c = "地下城";
            }
        } else if (caveY != Integer.MIN_VALUE) {
            c = info.inDungeon()
                    ? info.floor() > 0 ? "地下城 第 " + info.floor() + " 層" : "地下城"
                    : "洞穴（目前這層）";
        }
        if (c != null) {
            FpUi.box(g, x, 5, field_22793.method_1727(c) + 8, 12, -531744164, 0);
            g.method_51433(field_22793, c, x + 4, 7, FpUi.TEXT, false);
            x += field_22793.method_1727(c) + 14;
        }
        // 首領提示：伺服器給的字優先，否則迷霧中已標出首領時提示。
        String boss = BakeMap.bossHint();
        if (boss == null && BakeMap.active() && BakeMap.fogOn() && BakeMap.bossShown()) boss = "首領已標出";
        // The boss hint is dropped rather than overlapped when it would come within 150 of the
        // right edge.
        if (boss != null && x + field_22793.method_1727(boss) + 8 < field_22789 - 150) {
            FpUi.box(g, x, 5, field_22793.method_1727(boss) + 8, 12, -533062116, 0);
            g.method_51433(field_22793, boss, x + 4, 7, -1530980, false);
            x += field_22793.method_1727(boss) + 14;
        }

        // 道具追蹤：取消鈕靠右，在游標座標讀數左邊。
        String item = Waypoints.itemTrack();
        if (item != null) {
            String btn = "取消追蹤";
            int bw = field_22793.method_1727(btn) + 10;
            // Leaves room for the widest cursor readout, measured with a fixed sample text, plus
            // the 48 used by the settings button; the result never goes left of 24.
            int bx = field_22789 - 48 - field_22793.method_1727("游標 -30000, -30000") - 10 - bw;
            bx = Math.max(bx, 24);
            if (bx <= x) g.method_25294(bx - 4, 1, bx + bw, 21, -266726641); // 壓到左邊的字時補底
            ui.button(g, field_22793, bx, 3, bw, 16, btn, FpUi.BTN_CANCEL, Waypoints::stopItemTrack);
            // The tracked-item label fills the gap between the left cursor and the button,
            // right-aligned against the button, and is dropped when 30 or less remains.
            int room = bx - 6 - x;
            if (room > 30) {
                String label = MinimapHud.fit(field_22793, "◎ 追蹤 " + item, room);
                g.method_51433(field_22793, label, bx - 6 - field_22793.method_1727(label), 7, -11702, false);
            }
        }

        ui.button(g, field_22793, field_22789 - 40, 3, 36, 16, "設定", FpUi.BTN_PLAIN,
                () -> field_22787.method_1507(new SettingsScreen(this, 0)));

        // 游標座標讀數（不在面板上才顯示）
        if (!overPanel(mouseX, mouseY)) {
            // Screen to world, the inverse of sx/sy: centre + (mouse − screen middle)/zoom.
            // Example: width 400, cx 100, zoom 2, mouse x 220 gives 110.
            int wx = class_3532.method_15357(cx + (mouseX - field_22789 / 2.0) / zoom);
            int wz = class_3532.method_15357(cz + (mouseY - field_22790 / 2.0) / zoom);
            String t = "游標 " + wx + ", " + wz;
            g.method_51433(field_22793, t, field_22789 - 48 - field_22793.method_1727(t), 7, FpUi.TEXT, false);
        }
    }

    private String dimensionName() {
        if (field_22787.field_1687 == null) return "";
        // Only the three vanilla dimension paths get names; any other gives an empty title.
        return switch (field_22787.field_1687.method_27983().method_29177().method_12832()) {
            case "overworld" -> "主世界";
            case "the_nether" -> "地獄";
            case "the_end" -> "終界";
            default -> "";
        };
    }

    /** 已知類別＋目前有標記的類別，依 sortIndex 排。 */
    private List<String> layerCategories() {
        FpMapConfig cfg = FpMapClient.config();
        List<String> cats = new ArrayList<>();
        // Known kinds come first, then store markers; contains() keeps each category once, and
        // List.sort is stable, so equal sortIndex values keep that insertion order.
        for (var k : cfg.knownKinds.values()) if (!cats.contains(k.category)) cats.add(k.category);
        for (var m : FpMapClient.store().all()) if (!cats.contains(m.category())) cats.add(m.category());
        cats.sort(Comparator.comparingInt(Categories::sortIndex));
        return cats;
    }

    private void drawLayers(class_332 g) {
        // With waypoints available a tab row sits on top and the content starts 30 lower; tab 1
        // shows the list, tab 0 the dungeon legend or the layer card.
        if (Waypoints.available()) {
            int x = 6, y = TOP + 6, w = PANEL_W;
            FpUi.card(g, field_22793, x, y, w, 26, null); // 分頁列

            List<MarkerData> wps = Waypoints.markers();
            // The tab count uses the server total once state has arrived, else the personal count.
            ui.seg(g, field_22793, x + 5, y + 5, new String[]{BakeMap.active() ? "圖例" : "圖層", "路標 " + (Waypoints.gotState() ? Waypoints.count() : Waypoints.personalCount())}, tab, i -> tab = i);
            ui.block(x, y, w, 26);
            if (tab == 1) { drawWaypointList(g, x, y + 30, w, wps); return; }
            if (BakeMap.active()) { drawDungeonLegend(g, x, y + 30); return; }
            drawLayerCard(g, x, y + 30);
            return;
        }
        // Forcing tab 0 means a later return of waypoint support opens on the layer tab.
        tab = 0; // 路標不可用：沒有路標分頁
        if (BakeMap.active()) { drawDungeonLegend(g, 6, TOP + 6); return; }
        drawLayerCard(g, 6, TOP + 6);
    }

    /** 地下城圖例：只列出實際出現的項目。 */
    private void drawDungeonLegend(class_332 g, int x, int y) {
        // Counts store markers by category and kind; a row appears only when something was counted
        // or BakeMap reports that tile type as seen, and only the party row shows a number.
        int party = 0, exits = 0, barriers = 0, boss = 0;
        for (var m : FpMapClient.store().all()) {
            if ("party".equals(m.category())) party++;
            else if ("goal".equals(m.category())) {
                if ("exit".equals(m.kind())) exits++;
                else if ("barrier".equals(m.kind())) barriers++;
                else if ("boss".equals(m.kind())) boss++;
            }
        }
        // {標籤, 顏色, 形狀, 數字} 形狀 0=方塊 1=方框 2=圓點
        List<Object[]> rows = new ArrayList<>();
        if (BakeMap.bossShown() || boss > 0) rows.add(new Object[]{"首領房", -4693414, 1, null});
        if (exits > 0) rows.add(new Object[]{"出口", -7943825, 0, null});
        if (BakeMap.seen(BakeMap.ENTRY)) rows.add(new Object[]{"入口", FpUi.TEXT, 0, null});
        if (BakeMap.seen(BakeMap.DOOR)) rows.add(new Object[]{"門", -3561380, 0, null});
        if (BakeMap.seen(BakeMap.BARRIER) || barriers > 0) rows.add(new Object[]{"屏障", -1748149, 0, null});
        if (BakeMap.seen(BakeMap.PUZZLE_FRAME) || BakeMap.seen(BakeMap.PUZZLE_MARK) || BakeMap.seen(BakeMap.PUZZLE_INSIDE)) rows.add(new Object[]{"解謎房", -3561380, 1, null});
        if (party > 0) rows.add(new Object[]{"隊友", -7943825, 2, String.valueOf(party)});
        int w = PANEL_W;
        // At least one row is reserved so the empty message fits: 18 header + rows × 12 + 6.
        int h = 18 + Math.max(1, rows.size()) * 12 + 6;
        FpUi.card(g, field_22793, x, y, w, h, "圖例");
        int ry = y + 18;
        if (rows.isEmpty()) {
            g.method_51433(field_22793, "還沒探索到特別的地方", x + 8, ry + 2, FpUi.DIM, false);
        }
        for (Object[] r : rows) {
            int col = (int) r[1], shape = (int) r[2];
            int sx = x + 9, sy = ry + 2;
            if (shape == 0) g.method_25294(sx, sy, sx + 8, sy + 8, col);
            else if (shape == 1) { g.method_25294(sx, sy, sx + 8, sy + 8, col); g.method_25294(sx + 2, sy + 2, sx + 6, sy + 6, -13752778); }
            else FpUi.disc(g, sx + 4, sy + 4, 3, col);
            g.method_51433(field_22793, (String) r[0], x + 22, ry + 3, FpUi.TEXT, false);
            if (r[3] != null) {
                g.method_51433(field_22793, (String) r[3], x + w - 8 - field_22793.method_1727((String) r[3]), ry + 3, FpUi.DIM, false);
            }
            ry += 12;
        }
        ui.block(x, y, w, h);
    }

    /** 圖層面板：類別開關 + 模板 + 設定入口。 */
    private void drawLayerCard(class_332 g, int x, int y) {
        FpMapConfig cfg = FpMapClient.config();
        List<String> cats = layerCategories();
        Map<String, Integer> counts = new LinkedHashMap<>();
        // counts tallies store markers per category; categories with none are removed, so known
        // kinds with no markers are not listed.
        for (var m : FpMapClient.store().all()) counts.merge(m.category(), 1, Integer::sum);
        cats.removeIf(c -> counts.getOrDefault(c, 0) == 0); // 空類別不列

        int w = PANEL_W;
        // Rows are limited by the height left below y after the hint strip and the 78 reserved for
        // presets and the button, 12 per row, at least 1; extra categories are cut off. h then
        // adds the 18 header and 66 footer.
        int rows = Math.min(cats.size(), Math.max(1, (field_22790 - y - HINT - 78) / 12));
        int h = 18 + Math.max(1, rows) * 12 + 66;
        FpUi.card(g, field_22793, x, y, w, h, "圖層");
        int ry = y + 18;
        if (cats.isEmpty()) g.method_51433(field_22793, "這裡還沒有標記", x + 8, ry + 3, FpUi.DIM, false);
        for (int i = 0; i < rows; i++) {
            String cat = cats.get(i);
            FpMapConfig.State s = cfg.categoryState(cat);
            // Every row shows off while the global cfg.enabled switch is off, whatever its own
            // state.
            boolean off = s == FpMapConfig.State.OFF || !cfg.enabled;
            if (ui.hover(x + 4, ry, w - 8, 12)) g.method_25294(x + 4, ry, x + w - 4, ry + 12, FpUi.HOVER_BG);
            // 類別代表圖示；關閉時半透明。
            FpMapConfig.KindInfo rep = null;
            // The row icon comes from the first known kind of that category; a tiered kind is
            // drawn at tier 1.
            for (var k : cfg.knownKinds.values()) if (k.category.equals(cat)) { rep = k; break; }
            if ("waypoint".equals(cat))
                g.method_25293(class_10799.field_56883, IconFactory.texture("waypoint", Waypoints.iconPath(0, 3, false), 0, 0, 0, false, 0),
                        x + 7, ry + 1, 0, 0, 11, 11, 44, 44, 44, 44, off ? class_9848.method_61330(110, 16777215) : -1);
            else if (rep != null) {
                int t = rep.tiered ? 1 : 0;
                g.method_25293(class_10799.field_56883, IconFactory.get(rep.category, rep.iconFor(t, 0), t, 0, rep.color).texture(),
                        x + 7, ry + 1, 0, 0, 11, 11, 44, 44, 44, 44, off ? class_9848.method_61330(110, 16777215) : -1);
            }
            g.method_51433(field_22793, MinimapHud.fit(field_22793, Categories.displayName(cat), 58), x + 22, ry + 3,
                    off ? FpUi.DIM : FpUi.TEXT, false);
            String n = String.valueOf(counts.getOrDefault(cat, 0));
            g.method_51433(field_22793, n, x + w - 34 - field_22793.method_1727(n), ry + 3, FpUi.DIM, false);
            String st = s == FpMapConfig.State.ON ? "開" : s == FpMapConfig.State.PARTIAL ? "部分" : "關";
            int sc = s == FpMapConfig.State.ON ? -7943825 : s == FpMapConfig.State.PARTIAL ? -740022 : FpUi.BAD;
            g.method_51433(field_22793, st, x + w - 8 - field_22793.method_1727(st), ry + 3, sc, false);
            // The row click changes the state through cfg.clickCategory, saves the config, then
            // refreshes the backends.
            ui.hit(x + 4, ry, w - 8, 12, () -> {
                cfg.clickCategory(cat);
                cfg.save();
                FpMapClient.refreshAllBackends();
            });
            ry += 12;
        }

        // 模板列（點按套用）
        int by = y + h - 62;
        // The preset block starts 62 above the card bottom: divider, header, then up to two rows
        // of three buttons, with the settings button 18 from the bottom.
        FpUi.divider(g, x + 6, by, w - 12);
        g.method_51433(field_22793, "模板（" + FpMapClient.presetKeyName() + " 切換）", x + 8, by + 5, -740022, false);
        int active = cfg.activePreset(), px = x + 8, py = by + 17;
        for (int i = 0; i < cfg.presets.size() && i < 6; i++) {
            var p = cfg.presets.get(i);
            // Three columns: pw = (118 − 24)/3 = 31 with a gap of 4; index 3 wraps to the second
            // row, 14 lower.
            int pw = (w - 16 - 8) / 3, bx = px + (i % 3) * (pw + 4), byy = py + (i / 3) * 14;
            boolean on = i == active;
            FpUi.box(g, bx, byy, pw, 12, on ? FpUi.SEL_BG : 150994943, on ? FpUi.ACCENT : FpUi.LINE2);
            String name = MinimapHud.fit(field_22793, p.name, pw - 4);
            g.method_51433(field_22793, name, bx + (pw - field_22793.method_1727(name)) / 2, byy + 2, on ? -740022 : FpUi.MUTED, false);
            int idx = i;
            ui.hit(bx, byy, pw, 12, () -> {
                // IconFactory.clear runs only when apply reports true.
                if (cfg.apply(cfg.presets.get(idx))) IconFactory.clear();
                cfg.save();
                FpMapClient.refreshAllBackends();
            });
        }
        if (cfg.presets.isEmpty())
            g.method_51433(field_22793, "還沒有模板", px, py + 2, FpUi.DIM, false);

        // 進階設定入口
        ui.button(g, field_22793, x + 8, y + h - 18, w - 16, 13, "詳細過濾（" + FpMapClient.openKeyName() + "）", FpUi.BTN_PLAIN,
                () -> field_22787.method_1507(new SettingsScreen(this, 1)));
        ui.block(x, y, w, h);
    }

    private void drawWaypointList(class_332 g, int x, int y, int w, List<MarkerData> wps) {
        List<MarkerData> list = new ArrayList<>(wps);
        // 集合點（rally）永遠在最上，其餘依距離。
        list.sort(Comparator.<MarkerData>comparingInt(m -> "rally".equals(m.id()) ? 0 : 1)
                .thenComparingDouble(m -> Clusters.distance(m.x(), m.z())));
        String why = cannotCreate();
        if (why != null) why = MinimapHud.fit(field_22793, why, Math.min(220, field_22789 - 20));

        // 卡片底部說明：集合點說明＋建立說明（或不能建立的原因）。
        List<class_5481> foot = new ArrayList<>();
        String rallyHelp = "集合點：隊長在選單→路標設定";
        if (field_22793.method_1727(rallyHelp) <= w - 16) {
            foot.add(class_2561.method_43470(rallyHelp).method_30937());
        } else {
            foot.add(class_2561.method_43470("集合點：隊長在選單").method_30937());
            foot.add(class_2561.method_43470("\u3000→ 路標設定").method_30937());
        }
        int rallyLines = foot.size();
        // The footer is the rally help (split in two when wider than w − 16), then the create hint
        // or the block reason wrapped to w − 16; rallyLines marks where the help ends, so only the
        // lines after it turn red when blocked.
        foot.addAll(field_22793.method_1728(class_2561.method_43470(why != null
                ? "此處不能建立：" + why : "在地圖上按右鍵建立"), w - 16));
        int footH = 6 + foot.size() * 10 + 18;
        // Rows fit in the height left after the footer and hint strip, 14 each, at least 1.
        // Example: screen 300 tall, y 58, footH 64 gives (300 − 58 − 14 − 16 − 64)/14 = 10 rows.
        int rows = Math.max(1, Math.min(list.size(), (field_22790 - y - HINT - 16 - footH) / 14));
        int h = 18 + Math.max(1, Math.min(list.size(), rows)) * 14 + footH;
        FpUi.card(g, field_22793, x, y, w, h, null);

        // 標題行：路標數／上限。
        String head = Waypoints.gotState() && Waypoints.limit() > 0
                ? "路標（" + Waypoints.count() + "／" + Waypoints.limit() + "）" : "路標";
        g.method_51433(field_22793, head, x + 8, y + 7, FpUi.MUTED, false);
        int ry = y + 18;
        if (list.isEmpty()) g.method_51433(field_22793, "這張地圖還沒有路標", x + 8, ry + 3, FpUi.DIM, false);
        for (int i = 0; i < list.size() && i < rows; i++) {
            MarkerData m = list.get(i);
            Waypoints.Extra e = Waypoints.extra(m.id());
            String itemId = "fm:" + m.id();
            // selectedId holds cluster item ids, which is why the row compares with "fm:" + id.
            boolean sel = itemId.equals(selectedId), tracked = e != null && e.tracked();
            if (tracked) {
                g.method_25294(x + 4, ry, x + w - 4, ry + 13, 813687039);
                g.method_25294(x + 4, ry, x + 6, ry + 13, -8396545); // 追蹤中：整列打底＋左標
                if (sel) g.method_25294(x + 6, ry + 12, x + w - 4, ry + 13, FpUi.ACCENT);
            } else if (sel) g.method_25294(x + 4, ry, x + w - 4, ry + 13, FpUi.SEL_BG);
            else if (ui.hover(x + 4, ry, w - 8, 13)) g.method_25294(x + 4, ry, x + w - 4, ry + 13, FpUi.HOVER_BG);

            g.method_25302(class_10799.field_56883, IconFactory.texture("waypoint", m.icon(), 0, 0, 0, false, 0),
                    x + 7, ry + 1, 0, 0, 12, 12, 44, 44, 44, 44);
            String dist = (int) Clusters.distance(m.x(), m.z()) + " 格";
            int dw = field_22793.method_1727(dist);
            String name = (e != null && e.rally() ? "集合點・" : "") + (m.label() == null ? "" : m.label());
            g.method_51433(field_22793, MinimapHud.fit(field_22793, name, w - 30 - dw - 6), x + 21, ry + 3,
                    tracked ? -8396545 : FpUi.TEXT, false);
            g.method_51433(field_22793, dist, x + w - 7 - dw, ry + 3, FpUi.DIM, false);
            // A row click selects it, drops any form, calls method_41843, and moves the target
            // view to the block centre (+0.5).
            ui.hit(x + 4, ry, w - 8, 13, () -> {
                // 選取並移到該路標。
                selectedId = itemId;
                draft = null;
                method_41843();
                tcx = m.x() + 0.5; tcz = m.z() + 0.5;
            });
            ry += 14;
        }
        if (list.size() > rows) g.method_51433(field_22793, "還有 " + (list.size() - rows) + " 個（地圖上看得到）", x + 8, ry + 2, FpUi.DIM, false);

        int fy = y + h - footH;
        FpUi.divider(g, x + 6, fy, w - 12);
        fy += 5;
        for (int i = 0; i < foot.size(); i++) {
            g.method_51430(field_22793, foot.get(i), x + 8, fy,
                    i < rallyLines ? FpUi.DIM : why != null ? FpUi.BAD : FpUi.DIM, false);
            fy += 10;
        }
        // The button stays clickable while blocked and only its style changes; submitDraft
        // rechecks cannotCreate, so a form opened then cannot send.
        ui.button(g, field_22793, x + 8, y + h - 16, w - 16, 12, "＋ 在自己位置建立", why == null ? FpUi.BTN_CONFIRM : FpUi.BTN_OFF,
                () -> openCreate(field_22787.field_1724.method_23317(), field_22787.field_1724.method_31478(),
                        field_22787.field_1724.method_23321()));
        if (why != null) ui.tip(x + 8, y + h - 16, w - 16, 12, why);
        ui.block(x, y, w, h);
    }

    /**
     * Looks the id up in the current cluster list; gives null when the selected marker now sits
     * inside a cluster with another id or is no longer listed.
     */
    private MapItem selected() {
        if (selectedId == null) return null;
        for (MapItem it : items) if (it.id().equals(selectedId)) return it;
        return null;
    }

    /** 右側資訊卡：選取標記的詳細資料。 */
    private void drawInfo(class_332 g) {
        MapItem it = selected();
        if (it == null) return;
        MarkerData m = it.rep();
        // Single waypoints get their own card with edit and delete buttons.
        if (it.single() && Waypoints.isWaypoint(m.id())) {
            drawWaypointInfo(g, it, m, Waypoints.extra(m.id()));
            return;
        }
        // 單一標記才向伺服器要詳情；群組不要。
        MapAction.Detail detail = null;
        boolean loading = false;
        if (it.single() && MapAction.available()) {
            if (!m.id().equals(detailId)) { detailId = m.id(); MapAction.select(detailId); } // 換選取才要一次
            // A null detail means still loading; a reply that is not ok is treated as having no
            // detail, so the narrow card shows local data only.
            detail = MapAction.detail(m.id(), m.hashCode());
            loading = detail == null;
            if (detail != null && !detail.ok()) detail = null;
        }
        // 詳情列自帶倒數或採集權時，不再重複顯示本地的倒數與未解鎖行。
        List<MapAction.Row> rows = detail == null ? List.of() : detail.rows();
        boolean rowCountdown = rows.stream().anyMatch(MapAction.Row::countdown);
        boolean rowLock = rows.stream().anyMatch(r -> "採集權".equals(r.key()));

        int w = detail != null || loading ? CARD_W : INFO_W; // 有詳情或讀取中才用寬卡
        int x = field_22789 - w - 6, y = TOP + 6;
        List<String> lines = new ArrayList<>();
        lines.add("距離 " + (int) Clusters.distance(it.x(), it.z()) + " 格");
        lines.add("座標 " + (int) it.x() + ", " + m.y() + ", " + (int) it.z());
        if (m.label() != null && !m.label().isEmpty() && it.single()) lines.add(m.label());
        // The local countdown is skipped when a detail row carries one, and the lock line when a
        // row uses the harvest-right key.
        String cd = rowCountdown ? "" : Clusters.countdown(m);
        if (!cd.isEmpty()) lines.add(cd);
        if (it.count() > 1) lines.add("這裡有 " + it.count() + " 個（拉近可分開）");
        boolean lockLine = m.locked() && !rowLock;
        int detailH = rows.isEmpty() ? (loading ? 17 : 0) : rows.size() * 11 + 6;
        // Height: 46 header, 11 per line, 22 for buttons, 11 each for the danger and lock lines,
        // plus detail rows (11 each + 6) or 17 while loading. Example: three lines, loading, no
        // extras gives 46 + 33 + 22 + 17 = 118.
        int h = 46 + lines.size() * 11 + 22 + (m.danger() ? 11 : 0) + (lockLine ? 11 : 0) + detailH;

        FpUi.card(g, field_22793, x, y, w, h, "標記資訊");
        g.method_25302(class_10799.field_56883, IconFactory.texture(m.category(), m.icon(), m.tier(), m.rarity(), m.color(), m.danger(), 0),
                x + 8, y + 18, 0, 0, 20, 20, 44, 44, 44, 44);
        g.method_51433(field_22793, MinimapHud.fit(field_22793, Clusters.title(m), w - 40), x + 32, y + 19, FpUi.TEXT, false);
        g.method_51433(field_22793, "〔" + Categories.cardCategory(m.category(), m.kind()) + "〕", x + 32, y + 30, FpUi.MUTED, false);

        int ly = y + 44;
        FpUi.divider(g, x + 6, ly - 3, w - 12);
        if (m.danger()) { g.method_51433(field_22793, "【危險：裝備強度不足】", x + 8, ly, FpUi.BAD, false); ly += 11; }
        if (lockLine) { g.method_51433(field_22793, "採集權 T" + m.tier() + " 未解鎖", x + 8, ly, FpUi.DIM, false); ly += 11; }
        // 詳情列：鍵名靠左、值靠右；已到期的倒數改用警示色。
        if (!rows.isEmpty()) {
            long now = System.currentTimeMillis();
            for (var r : rows) {
                String k = MinimapHud.fit(field_22793, r.key(), 44);
                g.method_51433(field_22793, k, x + 8, ly, FpUi.MUTED, false);
                // The value gets what remains after the key, reserving at least 30 for the key
                // column so values align.
                int room = w - 16 - Math.max(field_22793.method_1727(k), 30) - 6;
                String v = MinimapHud.fit(field_22793, r.text(now), room);
                // Countdown rows whose time has passed use the warning color; others map their
                // tone through toneColor.
                int vc = r.countdown() && r.at() <= now ? -740022 : toneColor(r.tone());
                g.method_51433(field_22793, v, x + w - 8 - field_22793.method_1727(v), ly, vc, false);
                ly += 11;
            }
            FpUi.divider(g, x + 6, ly + 1, w - 12);
            ly += 6;
        } else if (loading) {
            g.method_51433(field_22793, "讀取詳細資料中…", x + 8, ly, FpUi.DIM, false);
            ly += 11;
            FpUi.divider(g, x + 6, ly + 1, w - 12);
            ly += 6;
        }
        for (String l : lines) {
            g.method_51433(field_22793, MinimapHud.fit(field_22793, l, w - 16), x + 8, ly, FpUi.MUTED, false);
            ly += 11;
        }

        int bw = (w - 20) / 2;
        boolean tracked = Clusters.isTracked(it);
        if (it.single()) // 群組不能追蹤
            ui.button(g, field_22793, x + 8, y + h - 18, bw, 13, tracked ? "取消追蹤" : trackLabel(), tracked ? FpUi.BTN_CANCEL : FpUi.BTN_VIEW, () -> FpMapClient.toggleTrack(it));
        ui.button(g, field_22793, x + 12 + bw, y + h - 18, bw, 13, "畫面置中", FpUi.BTN_PLAIN, () -> { tcx = it.x(); tcz = it.z(); });
        // Records the card so drawZoom and next frame's labels move out of its way; Math.max keeps
        // the lowest bottom if several cards are drawn.
        cardLeft = x; cardBottom = Math.max(cardBottom, y + h);
        ui.block(x, y, w, h);
    }

    /** 協議 tone → 顏色。 */
    private static int toneColor(MapAction.Tone t) {
        return switch (t) {
            case GOOD -> -7943825;
            case BAD -> FpUi.BAD;
            case WARN -> -740022;
            case ACCENT -> FpUi.ACCENT;
            default -> FpUi.TEXT;
        };
    }

    /**
     * The key name appears only when a track key is bound.
     */
    private static String trackLabel() {
        return FpMapClient.trackKeyBound() ? "追蹤（" + FpMapClient.trackKeyName() + "）" : "追蹤";
    }

    /** 路標資訊卡：追蹤／置中／編輯／刪除。 */
    private void drawWaypointInfo(class_332 g, MapItem it, MarkerData m, Waypoints.Extra e) {
        int w = CARD_W, x = field_22789 - w - 6, y = TOP + 6;
        boolean rally = e != null && e.rally(), tracked = e != null && e.tracked();
        // {文字, 色碼}：m=一般 a=集合點 b=唯讀 t=追蹤中
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"距離 " + (int) Clusters.distance(it.x(), it.z()) + " 格", "m"});
        // Height shows "?" when Extra marks it as unknown.
        lines.add(new String[]{"座標 " + m.x() + ", " + (e != null && e.yUnknown() ? "?" : String.valueOf(m.y())) + ", " + m.z(), "m"});
        if (rally) {
            lines.add(new String[]{e.own() ? "隊伍集合點（你設的）" : "隊伍集合點（隊長設的）", "a"});
        } else if (e != null && e.readOnly())
            lines.add(new String[]{"超出上限：唯讀，只能追蹤或刪除", "b"});
        if (tracked) lines.add(new String[]{"追蹤中：跟著光柱走", "t"});
        // Height: 46 header, 11 per line, 41 for the two button rows.
        int h = 46 + lines.size() * 11 + 41;

        FpUi.card(g, field_22793, x, y, w, h, rally ? "集合點" : "路標");
        g.method_25302(class_10799.field_56883, IconFactory.texture(m.category(), m.icon(), 0, 0, 0, false, 0),
                x + 8, y + 18, 0, 0, 20, 20, 44, 44, 44, 44);
        g.method_51433(field_22793, MinimapHud.fit(field_22793, m.label() != null && !m.label().isEmpty() ? m.label() : m.kindName(), w - 40),
                x + 32, y + 19, FpUi.TEXT, false);
        // Icon and color indexes from Extra index the name arrays directly.
        String sub = e == null ? "" : Waypoints.ICON_NAMES[e.icon()] + "・" + Waypoints.COLOR_NAMES[e.color()];
        g.method_51433(field_22793, sub, x + 32, y + 30, FpUi.MUTED, false);

        int ly = y + 44;
        FpUi.divider(g, x + 6, ly - 3, w - 12);
        for (var l : lines) {
            int col = switch (l[1]) { case "a" -> -740022; case "b" -> FpUi.BAD; case "t" -> -8396545; default -> FpUi.MUTED; };
            g.method_51433(field_22793, MinimapHud.fit(field_22793, l[0], w - 16), x + 8, ly, col, false); ly += 11;
        }

        // 第一列：追蹤／置中；第二列：編輯／刪除（或刪除確認）。
        int by = y + h - 37;
        int bw2 = (w - 16 - 6) / 2, bx2 = x + 8 + bw2 + 6;
        // can requires waypoint support and Extra data; without it the buttons are styled off,
        // though the track action stays wired.
        boolean can = Waypoints.available() && e != null;
        // Starting a track is locked during the tutorial, but an existing track can still be
        // cancelled.
        boolean trackLocked = !tracked && Waypoints.tutorialLocked();
        ui.button(g, field_22793, x + 8, by, bw2, 13, tracked ? "取消追蹤" : trackLabel(),
                can && !trackLocked ? tracked ? FpUi.BTN_CANCEL : FpUi.BTN_VIEW : FpUi.BTN_OFF, () -> FpMapClient.toggleTrack(it));
        if (trackLocked) ui.tip(x + 8, by, bw2, 13, "完成新手教學後可追蹤");
        ui.button(g, field_22793, bx2, by, bw2, 13, "畫面置中", FpUi.BTN_PLAIN, () -> { tcx = it.x(); tcz = it.z(); });
        int by2 = y + h - 18;
        // Two-step delete: the first click stores the id and time, the confirm button sends the
        // delete, and method_25394 drops a pending confirmation after 5000 ms.
        if (m.id().equals(confirmDelete)) {
            ui.button(g, field_22793, x + 8, by2, bw2, 13, "確定刪除", FpUi.BTN_DELETE, () -> {
                Waypoints.delete(e.id());
                confirmDelete = null;
                selectedId = null;
            });
            ui.button(g, field_22793, bx2, by2, bw2, 13, "不要刪", FpUi.BTN_CANCEL, () -> confirmDelete = null);
        } else {
            // Rally points and read-only waypoints are styled as not editable; read-only ones keep
            // an active delete button, rally points do not.
            boolean editable = can && !rally && !e.readOnly();
            ui.button(g, field_22793, x + 8, by2, bw2, 13, "編輯", editable ? FpUi.BTN_SETTING : FpUi.BTN_OFF, () -> openEdit(m, e));
            if (!editable && rally) ui.tip(x + 8, by2, bw2, 13, "集合點由隊長在選單→路標設定");
            ui.button(g, field_22793, bx2, by2, bw2, 13, "刪除", can && !rally ? FpUi.BTN_DELETE : FpUi.BTN_OFF, () -> {
                confirmDelete = m.id();
                confirmAt = System.currentTimeMillis();
            });
        }
        cardLeft = x; cardBottom = Math.max(cardBottom, y + h);
        ui.block(x, y, w, h);
    }

    // ---------------- 路標：建立 / 編輯表單 ----------------

    /** 不能建立路標的原因；可以建立時為 null。 */
    private static String cannotCreate() {
        if (!Waypoints.available()) return "這個伺服器還不支援路標";
        return Waypoints.blocked();
    }

    private void openCreate(double wx, Integer y, double wz) {
        // Opening the form closes the menu and clears the selection and pending delete, so the
        // right card shows only the form.
        menu = null;
        draft = new Draft();
        draft.x = wx; draft.y = y; draft.z = wz;
        draft.track = !Waypoints.tutorialLocked(); // 教學期間不能追蹤
        selectedId = null; confirmDelete = null;
        pendingName = Waypoints.PRESETS[0]; // 名稱框由 init 重建時帶入
        // method_41843 leads to the rebuild in which method_25426 sees draft set and builds the
        // name box from pendingName.
        method_41843();
    }

    private void openEdit(MarkerData m, Waypoints.Extra e) {
        draft = new Draft();
        // The waypoint id is kept; y is not copied because update sends only name, icon and color.
        draft.editId = e.id();
        draft.x = m.x(); draft.z = m.z();
        draft.icon = e.icon(); draft.color = e.color();
        draft.track = false;
        menu = null; confirmDelete = null;
        pendingName = m.label() == null ? "" : m.label();
        method_41843();
    }

    /** 重建名稱輸入框並帶入舊值。 */
    private void buildNameBox(String init) {
        // Any previous box is removed first so the form never holds two; the new box is registered
        // and focused for typing.
        if (nameBox != null) method_37066(nameBox);
        int x = field_22789 - CARD_W - 6;
        // The position here is provisional; drawDraft moves the box onto the card each frame.
        nameBox = new class_342(field_22793, x + 8, 70, 134, 16, class_2561.method_43470("路標名稱"));
        nameBox.method_1880(Waypoints.MAX_NAME); // 最多 12 字
        nameBox.method_47404(class_2561.method_43470("輸入名稱"));
        nameBox.method_1852(init == null ? "" : init);
        method_37063(nameBox);
        method_25395(nameBox);
    }

    /** 關閉編輯面板。 */
    private void closeDraft() {
        draft = null;
        if (nameBox != null) method_37066(nameBox);
        nameBox = null;
    }

    private void submitDraft() {
        // Rechecks the same conditions as the button styling, because Enter in the name box
        // reaches here without the button.
        if (draft == null || nameBox == null) return;
        // 不能建立或路標已滿時不送出。
        if (draft.editId == 0 && (cannotCreate() != null
                || Waypoints.gotState() && Waypoints.limit() > 0 && Waypoints.count() >= Waypoints.limit())) return;
        String name = nameBox.method_1882().trim();
        // A blank name falls back to the first preset.
        if (name.isEmpty()) name = Waypoints.PRESETS[0];
        // editId above 0 updates and 0 creates; tracking is checked against the tutorial lock
        // again at send time.
        if (draft.editId > 0) Waypoints.update(draft.editId, name, draft.icon, draft.color);
        else Waypoints.create(draft.x, draft.y, draft.z, name, draft.icon, draft.color, draft.track && !Waypoints.tutorialLocked());
        closeDraft();
    }

    /** 建立／編輯路標表單。 */
    private void drawDraft(class_332 g, int mouseX, int mouseY, float delta) {
        int x = field_22789 - CARD_W - 6, y = TOP + 6, w = CARD_W;
        boolean create = draft.editId == 0;
        boolean locked = Waypoints.tutorialLocked(); // 教學期間不能追蹤
        String blocked = create ? cannotCreate() : null;
        // Height: create 178, or 168 under the tutorial lock (no toggle note, 10 less), edit 154,
        // plus 11 when a block reason is shown.
        int h = (create ? locked ? 168 : 178 : 154) + (blocked != null ? 11 : 0);
        FpUi.card(g, field_22793, x, y, w, h, null);
        String head = create ? "建立路標" : "編輯路標";
        if (create && Waypoints.gotState() && Waypoints.limit() > 0)
            head += "（" + Waypoints.count() + "／" + Waypoints.limit() + "）";
        g.method_51433(field_22793, head, x + 8, y + 6, -740022, false);

        String pos = "位置 " + class_3532.method_15357(draft.x) + ", " + class_3532.method_15357(draft.z);
        g.method_51433(field_22793, MinimapHud.fit(field_22793, pos, w - 16), x + 8, y + 17, FpUi.DIM, false);
        // 名稱字數（以字元計）。
        int n = nameBox == null ? 0 : nameBox.method_1882().codePointCount(0, nameBox.method_1882().length());
        g.method_51433(field_22793, "名稱", x + 8, y + 29, FpUi.MUTED, false);
        String cnt = n + "／" + Waypoints.MAX_NAME;
        g.method_51433(field_22793, cnt, x + w - 8 - field_22793.method_1727(cnt), y + 29, n >= Waypoints.MAX_NAME ? -740022 : FpUi.DIM, false);
        // The box is moved to y + 39 every frame so it follows the card.
        if (nameBox != null) { nameBox.method_46421(x + 8); nameBox.method_46419(y + 39); nameBox.method_25394(g, mouseX, mouseY, delta); }

        // 圖示一列 8 格，置中於內容寬
        int cw = (w - 16) / 8, ox = x + 8 + ((w - 16) - cw * 8) / 2, iy = y + 59;
        // Eight columns across w − 16 = 134 give cw = 16, and the 6 left over centres the row, so
        // ox = x + 11.
        for (int i = 0; i < Waypoints.ICON_KEYS.length; i++) {
            int bx = ox + i * cw; boolean on = draft.icon == i;
            FpUi.box(g, bx, iy, cw - 1, 18, on ? FpUi.SEL_BG : ui.hover(bx, iy, cw, 18) ? FpUi.HOVER_BG : 0x10FFFFFF, 0);
            g.method_25302(class_10799.field_56883, IconFactory.texture("waypoint", Waypoints.iconPath(i, draft.color, false), 0, 0, 0, false, 0),
                    bx + (cw - 1 - 14) / 2, iy + 2, 0, 0, 14, 14, 44, 44, 44, 44);
            if (on) picked(g, bx, iy, cw - 1, 18);
            final int idx = i;
            ui.hit(bx, iy, cw, 18, () -> draft.icon = idx);
            ui.tip(bx, iy, cw, 18, "圖示：" + Waypoints.ICON_NAMES[i]);
        }

        // 顏色一列
        int cy = iy + 22;
        for (int i = 0; i < Waypoints.COLOR_RGB.length; i++) {
            int bx = ox + i * cw; boolean on = draft.color == i, hv = ui.hover(bx, cy, cw, 14);
            FpUi.round(g, bx + 1, cy, cw - 3, 14, 2, hv && !on ? -9807286 : -14016487);
            FpUi.round(g, bx + 2, cy + 1, cw - 5, 12, 2, 0xFF000000 | Waypoints.COLOR_RGB[i]);
            if (on) picked(g, bx + 1, cy, cw - 3, 14);
            final int idx = i;
            ui.hit(bx, cy, cw, 14, () -> draft.color = idx);
            ui.tip(bx, cy, cw, 14, "顏色：" + Waypoints.COLOR_NAMES[i]);
        }

        int ty = cy + 18;
        // 只有建立時問要不要立刻追蹤。
        if (create) {
            g.method_51433(field_22793, locked ? "完成新手教學後可追蹤" : "立刻追蹤", x + 8, ty + 2,
                    locked ? FpUi.DIM : FpUi.TEXT, false);
            if (!locked) {
                ui.toggle(g, x + w - 30, ty, draft.track, () -> draft.track = !draft.track);
                g.method_51433(field_22793, "會取代目前的追蹤", x + 8, ty + 13, FpUi.DIM, false);
                ty += 10;
            }
            ty += 14;
        }
        // 常用名稱：每列 4 個，按文字寬分配剩餘空間。
        int presGap = 4, presW = w - 16;
        // Four preset buttons per row: each is its text width plus an equal share of the spare
        // space, and the last also takes the remainder. Example: four 20-wide names in 134 with 12
        // of gaps leave spare 42, so widths 30, 30, 30, 32 fill exactly 134.
        for (int row = 0; row * 4 < Waypoints.PRESETS.length; row++) {
            int from = row * 4, to = Math.min(from + 4, Waypoints.PRESETS.length);
            int textSum = 0; for (int i = from; i < to; i++) textSum += field_22793.method_1727(Waypoints.PRESETS[i]);
            int spare = Math.max(0, presW - presGap * (to - from - 1) - textSum);
            int bx = x + 8;
            for (int i = from; i < to; i++) {
                String name = Waypoints.PRESETS[i];
                int bw = field_22793.method_1727(name) + spare / (to - from) + (i == to - 1 ? spare % (to - from) : 0);
                ui.button(g, field_22793, bx, ty + row * 16, bw, 12, name, FpUi.BTN_PLAIN, () -> { if (nameBox != null) nameBox.method_1852(name); });
                bx += bw + presGap;
            }
        }

        int fy = ty + 34;
        if (blocked != null) { g.method_51433(field_22793, MinimapHud.fit(field_22793, blocked, w - 16), x + 8, fy, FpUi.BAD, false); fy += 11; }
        int bw = (w - 16 - 6) / 2;
        // 路標已滿時不給建立。
        boolean full = create && Waypoints.gotState() && Waypoints.limit() > 0 && Waypoints.count() >= Waypoints.limit();
        // Full applies only to creation, so editing stays allowed at the limit; a limit of 0 or no
        // state yet means no cap.
        boolean ok = Waypoints.available() && !full && blocked == null;
        ui.button(g, field_22793, x + 8, fy, bw, 14, create ? "建立" : "儲存", ok ? FpUi.BTN_CONFIRM : FpUi.BTN_OFF, this::submitDraft);
        if (full) ui.tip(x + 8, fy, bw, 14, "路標已滿，先刪掉不用的");
        else if (blocked != null) ui.tip(x + 8, fy, bw, 14, blocked);
        ui.button(g, field_22793, x + 8 + bw + 6, fy, bw, 14, "取消", FpUi.BTN_CANCEL, this::closeDraft);
        cardLeft = x; cardBottom = Math.max(cardBottom, y + h);
        ui.block(x, y, w, h);
    }

    /** 選取格：外框 + 右上角勾。 */
    private static void picked(class_332 g, int x, int y, int w, int h) {
        int c = -740022;
        g.method_25294(x, y, x + w, y + 1, c);
        g.method_25294(x, y + h - 1, x + w, y + h, c);
        g.method_25294(x, y, x + 1, y + h, c);
        g.method_25294(x + w - 1, y, x + w, y + h, c);
        int bx = x + w - 7, by = y;
        g.method_25294(bx, by, bx + 7, by + 6, c);
        // Five single pixels forming the check mark inside the 7×6 corner box.
        int[][] px = {{1, 2}, {2, 3}, {3, 2}, {4, 1}, {5, 0}};
        for (int[] p : px) g.method_25294(bx + p[0], by + 1 + p[1], bx + p[0] + 1, by + 2 + p[1], -14019578);
    }

    /** 右鍵選單：在該處建立路標，或顯示不能建立的原因。 */
    private void drawMenu(class_332 g) {
        if (menu == null) return;
        String why = cannotCreate();
        String label = why == null ? "＋ 在這裡建立路標" : "此處不能建立路標";
        int w = Math.max(field_22793.method_1727(label), why == null ? 0 : field_22793.method_1727(why)) + 16;
        int h = why == null ? 18 : 29;
        // Keeps the menu on screen: pulled left by its width and kept above the hint strip.
        int x = (int) Math.min(menu[0], field_22789 - w - 2);
        int y = (int) Math.min(menu[1], field_22790 - HINT - h - 2);
        FpUi.window(g, x, y, w, h, -14739437);
        if (why == null) {
            if (ui.hover(x, y, w, h)) FpUi.round(g, x + 1, y + 1, w - 2, h - 2, 2, -13359072);
            g.method_51433(field_22793, label, x + 8, y + 5, FpUi.TEXT, false);
            double wx = menu[2], wz = menu[3];
            // The height comes from menu[4]; NaN (outside a dungeon) or a short array leaves it
            // null.
            Integer wy = menu.length > 4 && !Double.isNaN(menu[4]) ? Integer.valueOf((int) menu[4]) : null;
            ui.hit(x, y, w, h, () -> openCreate(wx, wy, wz));
        } else {
            g.method_51433(field_22793, label, x + 8, y + 5, FpUi.DIM, false);
            g.method_51433(field_22793, why, x + 8, y + 16, FpUi.BAD, false);
            // When creation is blocked a click only closes the menu.
            ui.hit(x, y, w, h, () -> menu = null);
        }
        ui.block(x, y, w, h);
    }

    /** 路標操作結果的提示條。 */
    private void drawToast(class_332 g) {
        String msg = Waypoints.recentMessage();
        if (msg == null || msg.isEmpty()) return;
        int w = field_22793.method_1727(msg) + 16;
        int x = (field_22789 - w) / 2, y = field_22790 - HINT - 22;
        FpUi.round(g, x, y, w, 16, 2, -266726641);
        g.method_25294(x, y, x + 2, y + 16, Waypoints.recentOk() ? -7943825 : FpUi.BAD);
        g.method_51433(field_22793, msg, x + 8, y + 4, Waypoints.recentOk() ? -7943825 : FpUi.BAD, false);
    }

    /** 縮放鈕、回到自己、比例尺。右側卡片壓到時往左讓。 */
    private void drawZoom(class_332 g) {
        int by = field_22790 - HINT - 66;
        int right = field_22789;
        // If the right card reaches within 8 of the controls' top, the controls shift to 6 left of
        // the card.
        if (cardBottom > by - 8 && cardLeft > 0) right = cardLeft - 6;
        int bx = right - 24, leftLimit = 130; // 比例尺不伸進左側面板
        FpUi.box(g, bx - 4, by - 4, 24, 60, -266726641, FpUi.LINE2);
        ui.block(bx - 4, by - 4, 24, 60);
        // The buttons zoom around the screen middle, one 1.25× step each.
        ui.button(g, field_22793, bx, by, 16, 16, "+", FpUi.BTN_PLAIN, () -> zoomAt(1.0, field_22789 / 2.0, field_22790 / 2.0));
        // One decimal at 1× and above, two below: 2.345 reads ×2.3, 0.3456 reads ×0.35.
        String z = zoom >= 1.0 ? "×" + Math.round(zoom * 10.0) / 10.0 : "×" + Math.round(zoom * 100.0) / 100.0;
        g.method_51448().pushMatrix();
        g.method_51448().translate(bx + 8, by + 22);
        g.method_51448().scale(0.7f, 0.7f);
        g.method_51433(field_22793, z, -field_22793.method_1727(z) / 2, 0, FpUi.TEXT, false);
        g.method_51448().popMatrix();
        ui.button(g, field_22793, bx, by + 36, 16, 16, "−", FpUi.BTN_PLAIN, () -> zoomAt(-1.0, field_22789 / 2.0, field_22790 / 2.0));
        String back = "回到自己";
        int w = field_22793.method_1727(back) + 14;
        ui.button(g, field_22793, bx - 10 - w, by + 36, w, 16, back, FpUi.BTN_PLAIN, () -> {
            tcx = field_22787.field_1724.method_23317();
            tcz = field_22787.field_1724.method_23321();
        });
        ui.block(bx - 10 - w, by + 36, w, 16);
        // 比例尺：取畫面上至少 40px 的最小整數格數
        int[] nice = {5, 10, 25, 50, 100, 250, 500, 1000, 2500};
        int blocks = nice[nice.length - 1];
        // Picks the first length spanning at least 40 screen units: at zoom 0.5 that is 100
        // blocks, 50 long; at zoom 3 it is 25 blocks, 75 long, since 10 × 3 = 30 is too short. If
        // none reach 40, 2500 is used.
        for (int n : nice) if (n * zoom >= 40.0) { blocks = n; break; }
        int len = (int) Math.round(blocks * zoom);
        int sx = bx - 10 - len, sy = by + 22;
        // The scale bar is skipped entirely rather than drawn into the left panel area bounded by
        // leftLimit.
        if (sx - 4 < leftLimit) return;
        FpUi.box(g, sx - 4, sy - 15, len + 8, 20, -1072033009, 0);
        g.method_25294(sx, sy, sx + len, sy + 1, FpUi.TEXT);
        g.method_25294(sx, sy - 3, sx + 1, sy + 1, FpUi.TEXT);
        g.method_25294(sx + len - 1, sy - 3, sx + len, sy + 1, FpUi.TEXT);
        String t = blocks + " 格";
        g.method_51433(field_22793, t, sx + len - field_22793.method_1727(t), sy - 12, FpUi.TEXT, false);
    }

    /** 底部操作提示；放不下時依序拿掉次要項。 */
    private void drawHint(class_332 g) {
        g.method_25294(0, field_22790 - HINT, field_22789, field_22790, -267515384);
        List<String> parts = new ArrayList<>();
        parts.add("拖曳 移動");
        parts.add("滾輪 縮放");
        parts.add("點標記 看資訊");
        String why = cannotCreate();
        if (Waypoints.available()) parts.add(why == null ? "右鍵 建立路標" : "此處不能建立路標");
        if (FpMapClient.trackKeyBound()) parts.add(FpMapClient.trackKeyName() + " 追蹤");
        boolean mapBound = OwnMap.mapKey != null && !OwnMap.mapKey.method_1415();
        parts.add(mapBound ? OwnMap.mapKeyName() + "／Esc 關閉" : "Esc 關閉");
        String[] dropOrder = {"點標記 看資訊", "拖曳 移動", "滾輪 縮放"};
        int d = 0;
        String t = String.join("\u3000", parts);
        // While the joined text is wider than the screen minus 8, items are removed in dropOrder;
        // anything still too wide after three removals is cut by MinimapHud.fit.
        while (field_22793.method_1727(t) > field_22789 - 8 && d < dropOrder.length) {
            parts.remove(dropOrder[d++]);
            t = String.join("\u3000", parts);
        }
        t = MinimapHud.fit(field_22793, t, field_22789 - 8);
        g.method_51433(field_22793, t, (field_22789 - field_22793.method_1727(t)) / 2, field_22790 - HINT + 3, FpUi.MUTED, false);
    }

    /** 頂列、底列與各面板上。 */
    private boolean overPanel(double mx, double my) {
        // The top bar and hint strip count as panel area, as does any rectangle registered with
        // ui.block.
        if (my < TOP || my > field_22790 - HINT) return true;
        return ui.blocked(mx, my);
    }

    private int tilesAt(double z) {
        // Estimated tile count at zoom z: tiles across times tiles down, each plus 2 for partial
        // tiles at both edges.
        return ((int) (field_22789 / z / TileStore.SIZE) + 2) * ((int) (field_22790 / z / TileStore.SIZE) + 2);
    }

    /** 最小縮放：地圖磚數不超過 376 張（地下城不限）。 */
    private double minZoom() {
        if (BakeMap.active()) return MIN_ZOOM;
        // Raised in 5% steps until the estimate is at most 376 or zoom reaches 1. Example with
        // 256-block tiles: 1920×1080 at 0.25 needs 32 × 18 = 576, so it climbs; 400×300 needs 8 ×
        // 6 = 48 and stays 0.25.
        double z = MIN_ZOOM;
        while (z < 1.0 && tilesAt(z) > 376) z *= 1.05;
        return z;
    }

    /** 以 (mx, my) 為中心縮放。 */
    private void zoomAt(double steps, double mx, double my) {
        // Multiplies the target zoom by 1.25 per step, e.g. 2.0 becomes 2.5 for +1 and 1.6 for −1,
        // and passes it to method_15350 with minZoom() and MAX_ZOOM.
        double nz = class_3532.method_15350(tzoom * Math.pow(1.25, steps), minZoom(), MAX_ZOOM);
        // Keeps the world point under (mx, my) fixed. Example: width 400, tcx 0, tzoom 1, mx 300
        // gives wx 100; at nz 1.25, tcx = 100 − 100/1.25 = 20, and 200 + (100 − 20) × 1.25 = 300
        // again.
        double wx = tcx + (mx - field_22789 / 2.0) / tzoom;
        double wz = tcz + (my - field_22790 / 2.0) / tzoom;
        tcx = wx - (mx - field_22789 / 2.0) / nz;
        tcz = wz - (my - field_22790 / 2.0) / nz;
        tzoom = nz;
        // Any manual zoom cancels auto-fit, so a late dungeon image does not replace the chosen
        // view.
        fitPending = false;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The right button (index 1) always consumes the event: on open map it stores the screen
        // position, the world position under the cursor and menuY(); over a panel it closes the
        // menu.
        if (event.method_74245() == 1) { // 右鍵：開選單
            if (!overPanel(event.comp_4798(), event.comp_4799())) {
                double wx = cx + (event.comp_4798() - field_22789 / 2.0) / zoom;
                double wz = cz + (event.comp_4799() - field_22790 / 2.0) / zoom;
                menu = new double[]{event.comp_4798(), event.comp_4799(), wx, wz, menuY()};
            } else menu = null;
            return true;
        }
        // Panel controls take the click first; any click closes the menu, and a click that only
        // closes it does nothing else.
        if (ui.click(event.comp_4798(), event.comp_4799())) { menu = null; return true; }
        if (menu != null) { menu = null; return true; }
        // A left press on open map starts a drag and unfocuses the name box; selection waits for
        // the release so a drag does not change it.
        if (event.method_74245() == 0 && !overPanel(event.comp_4798(), event.comp_4799())) {
            if (nameBox != null) nameBox.method_25365(false);
            dragging = true;
            fitPending = false;
            dragDist = 0;
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        if (dragging) {
            dragDist += Math.abs(dx) + Math.abs(dy);
            // Target and current shift by the same world amount, so the map tracks the cursor
            // without easing lag. Example: at zoom 2, dragging 10 right moves the centre 5 blocks
            // left.
            tcx -= dx / zoom; tcz -= dy / zoom;
            cx -= dx / zoom; cz -= dy / zoom;
            return true;
        }
        return super.method_25403(event, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (dragging) {
            dragging = false;
            if (dragDist < 3.0) { // 幾乎沒拖：當成點擊選取
                // A click on empty map, with nothing hovered, clears the selection.
                selectedId = hovered != null ? hovered.id() : null;
                confirmDelete = null;
            }
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Only the direction counts: each scroll event is one 1.25× step around the cursor.
            zoomAt(scrollY > 0 ? 1.0 : -1.0, mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // While the name box has focus, Enter submits, Esc closes only the form, and other keys go
        // to the superclass handling.
        boolean typing = nameBox != null && nameBox.method_25370();
        if (typing) {
            if (event.comp_4795() == GLFW.GLFW_KEY_ENTER || event.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) { submitDraft(); return true; }
            if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
                menu = null; confirmDelete = null;
                closeDraft();
                return true;
            }
            return super.method_25404(event);
        }
        // Esc first closes the menu, form or delete confirmation; only when none is open does it
        // reach the superclass.
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE && (menu != null || draft != null || confirmDelete != null)) {
            menu = null; confirmDelete = null;
            closeDraft();
            return true;
        }
        // The map key closes the screen, as the hint strip says.
        if (OwnMap.mapKey != null && OwnMap.mapKey.method_1417(event)) { method_25419(); return true; }
        if (FpMapClient.isTrackKey(event)) {
            // The track key acts on the hovered item, else the selected one, and is consumed even
            // when neither exists.
            MapItem it = hovered != null ? hovered : selected();
            if (it != null) FpMapClient.toggleTrack(it);
            return true;
        }
        return super.method_25404(event);
    }

    // ---------------- 測試入口 ----------------
    public void devSelect(String prefix) {
        // Selects the first single item whose marker id starts with prefix, skipping the node
        // category.
        for (MapItem it : items) if (it.single() && it.rep().id().startsWith(prefix)
                && !"node".equals(it.rep().category())) { selectedId = it.id(); return; }
    }
    public void devSelectId(String id) {
        for (var it : items) if (it.single() && it.rep().id().equals(id)) { selectedId = it.id(); return; }
    }
    public void devTrackSelected() { MapItem it = selected(); if (it != null) FpMapClient.toggleTrack(it); }
    public void devCreate(double wx, double wz) { openCreate(wx, null, wz); }
    /**
     * Same stored array as a right-click on open map at that screen point.
     */
    public void devMenu(double screenX, double screenY) { menu = new double[]{screenX, screenY,
            cx + (screenX - field_22789 / 2.0) / zoom, cz + (screenY - field_22790 / 2.0) / zoom, menuY()}; }
    /** 地下城中路標的高度；不在地下城時為 NaN。 */
    private double menuY() {
        // BakeMap.standY maps the player's method_31478() to a height; outside a dungeon, or when
        // it returns null, the result is NaN.
        Integer y = BakeMap.active() && field_22787.field_1724 != null ? BakeMap.standY(field_22787.field_1724.method_31478()) : null;
        return y == null ? Double.NaN : y;
    }
    public void devTab(int t) { tab = t; }
    /**
     * Sets the view at once, bounded by the fixed zoom range, and cancels auto-fit.
     */
    public void devView(double wx, double wz, double z) { cx = tcx = wx; cz = tcz = wz; tzoom = zoom = class_3532.method_15350(z, MIN_ZOOM, MAX_ZOOM); fitPending = false; }
    public void devMouse(double[] world) { devMouse = world; }

    // ===================== 區域 =====================

    private boolean zonesOn() { return FpMapClient.config().fmZones && !BakeMap.active() && !OwnMap.info().inDungeon(); }

    /** 主區外框、子區填色與外框，放得下時標子區名。 */
    private void drawZones(class_332 g) {
        if (!zonesOn()) return;
        List<MapZones.Zone> list = MapZones.all();
        if (list.isEmpty()) return;
        // 主區：只畫淡外框。
        for (MapZones.Zone z : list) { if (z.sub()) continue;
            // Main zones draw only a translucent outline in their tier color; a tmax below 1 uses
            // tier 1.
            int[] r = zoneScreen(z); if (r == null) continue;
            // & 0xFFFFFF drops any alpha from the tier color so a fixed alpha can be ORed in.
            int c = Categories.tierColor(Math.max(1, z.info().tmax())) & 0xFFFFFF;
            outline(g, r, 0x70_000000 | c, 1); }
        // 子區：填色＋外框，游標所在的加亮。
        for (MapZones.Zone z : list) { if (!z.sub()) continue;
            int[] r = zoneScreen(z); if (r == null) continue;
            // The sub-zone chosen by updateZoneCard in the previous frame gets a stronger fill and
            // a lightened outline 2 wide.
            boolean hot = z == hoverZone;
            int c = Categories.tierColor(Math.max(1, z.info().tmax())) & 0xFFFFFF;
            g.method_25294(r[0], r[1], r[2], r[3], (hot ? 0x34 : 0x16) << 24 | c);
            outline(g, r, hot ? MinimapHud.lighten(c) : 0xB0_000000 | c, hot ? 2 : 1); }
        // 子區名畫在最上層，放不下就不畫。
        for (MapZones.Zone z : list) { if (!z.sub()) continue;
            // Adding 1 to the far corner makes the rectangle cover the last block column and row.
            double x1 = sx(z.x1()), y1 = sy(z.z1()), x2 = sx(z.x2() + 1), y2 = sy(z.z2() + 1);
            int bw = (int) (x2 - x1), bh = (int) (y2 - y1);
            String tier = z.info().tierText();
            int capW = tier.isEmpty() ? 0 : field_22793.method_1727(tier) + 6;
            // A name is drawn only when the zone is at least 10 wider than the name or capsule and
            // at least 30 tall.
            if (bw < Math.max(field_22793.method_1727(z.name()), capW) + 10 || bh < 30) continue;
            int mx = (int) ((x1 + x2) / 2), my = (int) ((y1 + y2) / 2);
            // Labels whose centre is more than 50 sideways or 20 vertically off screen are
            // skipped.
            if (mx < -50 || mx > field_22789 + 50 || my < -20 || my > field_22790 + 20) continue;
            g.method_51433(field_22793, z.name(), mx - field_22793.method_1727(z.name()) / 2, my - (capW > 0 ? 10 : 4), FpUi.TEXT, true);
            if (capW > 0) MinimapHud.tierCapsule(g, field_22793, mx - capW / 2, my + 1, tier, z.info().tmax());
        }
    }

    /** 區域的螢幕矩形（x1, y1, x2, y2）；完全在畫面外時為 null。 */
    private int[] zoneScreen(MapZones.Zone z) {
        double x1 = sx(z.x1()), y1 = sy(z.z1()), x2 = sx(z.x2() + 1), y2 = sy(z.z2() + 1);
        // Culled against the area below the top bar; the edges then go through method_15350 with
        // −4 and the screen size + 4 as bounds.
        if (x2 < 0 || y2 < TOP || x1 > field_22789 || y1 > field_22790) return null;
        return new int[]{(int) class_3532.method_15350(x1, -4, field_22789 + 4), (int) class_3532.method_15350(y1, -4, field_22790 + 4),
                (int) class_3532.method_15350(x2, -4, field_22789 + 4), (int) class_3532.method_15350(y2, -4, field_22790 + 4)};
    }

    private static void outline(class_332 g, int[] r, int color, int t) {
        // Top and bottom strips span the full width, while the sides stop t short of each end so
        // corners are not painted twice, which would darken translucent colors.
        g.method_25294(r[0], r[1], r[2], r[1] + t, color); g.method_25294(r[0], r[3] - t, r[2], r[3], color);
        g.method_25294(r[0], r[1] + t, r[0] + t, r[3] - t, color); g.method_25294(r[2] - t, r[1] + t, r[2], r[3] - t, color);
    }

    /** 游標所在的最小子區。 */
    private MapZones.Zone zoneAt(double wx, double wz) {
        MapZones.Zone best = null;
        // The smallest area wins, so a nested sub-zone beats the one around it; equal areas keep
        // the first in MapZones.all().
        for (MapZones.Zone z : MapZones.all()) if (z.sub() && z.contains(wx, wz)
                && (best == null || z.area() < best.area())) best = z;
        return best;
    }

    /**
     * Zone whose card is showing, kept across frames; drawZones highlights it on the next frame.
     */
    private MapZones.Zone hoverZone;
    private int[] zoneCardRect; // 上次區域卡的範圍（x, y, w, h）

    /** 游標停在區域卡上時維持原區域，否則取游標所在子區。 */
    private void updateZoneCard(class_332 g, int mouseX, int mouseY) {
        MapZones.Zone hz = null;
        // A zone card appears only when zones are on and no other card, form or menu is showing.
        if (zonesOn() && cardBottom == 0 && draft == null && menu == null) {
            // While the cursor is on the card, the same zone stays so it can be read; otherwise
            // the cursor's world point picks a sub-zone, unless a marker is hovered or the cursor
            // is on a panel.
            if (zoneCardRect != null && hoverZone != null && FpUi.inside(mouseX, mouseY,
                    zoneCardRect[0], zoneCardRect[1], zoneCardRect[2], zoneCardRect[3])) hz = hoverZone;
            else if (hovered == null && !overPanel(mouseX, mouseY))
                hz = zoneAt(cx + (mouseX - field_22789 / 2.0) / zoom, cz + (mouseY - field_22790 / 2.0) / zoom);
        }
        hoverZone = hz;
        // The card rectangle is kept only while a zone is shown.
        zoneCardRect = hz == null ? null : drawZoneCard(g, hz);
    }

    /** 區域資訊卡：階級、附魔機率、資源分布（最多 5 項）。 */
    private int[] drawZoneCard(class_332 g, MapZones.Zone z) {
        ZoneInfo zi = z.info();
        int w = CARD_W, x = field_22789 - w - 6, y = TOP + 6;
        int n = Math.min(5, zi.gather().size());
        boolean hasEnch = zi.ench().length > 0;
        // Height: 57 header, 11 for the +1/+2/+3 line when present, 6 divider, 11 heading, then 23
        // per resource (11 for the empty note), 3 bottom. Example: enchant values and three
        // resources give 57 + 11 + 6 + 11 + 69 + 3 = 157.
        int h = 57 + (hasEnch ? 11 : 0) + 6 + 11 + (n == 0 ? 11 : n * 23) + 3;
        FpUi.card(g, field_22793, x, y, w, h, "區域資訊");
        String tier = zi.tierText();
        int capW = tier.isEmpty() ? 0 : field_22793.method_1727(tier) + 6;
        g.method_51433(field_22793, MinimapHud.fit(field_22793, z.name(), w - 16 - capW - 4), x + 8, y + 19, FpUi.TEXT, false);
        if (capW > 0) MinimapHud.tierCapsule(g, field_22793, x + w - 8 - capW, y + 17, tier, zi.tmax());
        String sub2 = z.parent().isEmpty() ? "" : "屬於 " + z.parent();
        // PvP label width is reserved on the right so the parent name is trimmed to fit beside it.
        int pvpW = zi.pvp() ? field_22793.method_1727("PvP 區") : 0;
        if (!sub2.isEmpty()) g.method_51433(field_22793, MinimapHud.fit(field_22793, sub2, w - 16 - pvpW - 4), x + 8, y + 30, FpUi.MUTED, false);
        if (zi.pvp()) g.method_51433(field_22793, "PvP 區", x + w - 8 - pvpW, y + 30, -1748149, false);

        // 附魔機率
        int ly = y + 44;
        FpUi.divider(g, x + 6, ly - 3, w - 12);
        g.method_51433(field_22793, "附魔機率", x + 8, ly, FpUi.MUTED, false);
        String tot = ZoneInfo.pct(zi.enchTotal());
        g.method_51433(field_22793, tot, x + w - 8 - field_22793.method_1727(tot), ly, zi.enchTotal() > 0 ? MinimapHud.ENCH_GOOD : FpUi.DIM, false);
        ly += 11;
        if (hasEnch) {
            g.method_51433(field_22793, "+1/+2/+3", x + 8, ly, FpUi.DIM, false);
            StringBuilder sb = new StringBuilder();
            // Three slots, each value divided by 100 and formatted by MinimapHud.trimNum; missing
            // slots show 0.
            for (int i = 0; i < 3; i++) { if (i > 0) sb.append(" · "); sb.append(MinimapHud.trimNum(i < zi.ench().length ? zi.ench()[i] / 100.0 : 0.0)); }
            sb.append('%');
            String s = MinimapHud.fit(field_22793, sb.toString(), w - 16 - field_22793.method_1727("+1/+2/+3") - 4);
            g.method_51433(field_22793, s, x + w - 8 - field_22793.method_1727(s), ly, FpUi.TEXT, false); ly += 11;
        }
        FpUi.divider(g, x + 6, ly + 1, w - 12);
        ly += 6;

        // 資源分布：每項一行名稱＋比例，下方一條依階級分段的長條。
        g.method_51433(field_22793, "資源分布", x + 8, ly, FpUi.MUTED, false);
        ly += 11;
        if (n == 0) g.method_51433(field_22793, "沒有採集資料", x + 8, ly, FpUi.DIM, false);
        for (int i = 0; i < n; i++) {
            ZoneInfo.Gather gt = zi.gather().get(i);
            // A main tier below 1 uses 1 for the icon and color.
            int mt = Math.max(1, gt.mainTier());
            g.method_25302(class_10799.field_56883, IconFactory.texture("node", gt.iconPath(), mt, 0, Categories.tierColor(mt), false, 0),
                    x + 8, ly + 1, 0, 0, 18, 18, 44, 44, 44, 44);
            boolean spec = zi.isSpec(gt);
            int tx = x + 30;
            String pct = gt.pct() + "%";
            // The name is trimmed to the space between the icon column and the percent, less 12
            // when the star is shown.
            String name = MinimapHud.fit(field_22793, gt.n(), w - 8 - (tx - x) - field_22793.method_1727(pct) - (spec ? 12 : 0) - 4);
            g.method_51433(field_22793, name, tx, ly, FpUi.TEXT, false);
            if (spec) g.method_51433(field_22793, "★", tx + field_22793.method_1727(name) + 2, ly, MinimapHud.SPEC_STAR, false);
            g.method_51433(field_22793, pct, x + w - 8 - field_22793.method_1727(pct), ly, -740022, false);
            int bx = tx, bw = x + w - 8 - tx, by = ly + 10;
            g.method_25294(bx, by, bx + bw, by + 10, -15593973);
            // Bar segments follow each tier's share: each edge is bw × acc / sum with integer
            // division. Example: bw 112, tiers (1, 30) and (2, 70) give bx..bx+33 and
            // bx+33..bx+112. A zero total draws nothing, and segments rounding to zero width are
            // skipped.
            int sum = 0;
            for (int[] t : gt.tiers()) sum += t[1];
            int acc = 0;
            for (int[] t : gt.tiers()) {
                if (sum <= 0) break;
                int s0 = bx + bw * acc / sum;
                acc += t[1];
                int s1 = bx + bw * acc / sum;
                if (s1 <= s0) continue;
                g.method_25294(s0, by, s1, by + 10, 0xFF000000 | Categories.tierColor(t[0]));
                if (s1 > s0 + 1) g.method_25294(s1 - 1, by, s1, by + 10, 0x60000000); // 分段線
                String lt = "T" + t[0];
                // The tier label is drawn only when the segment is at least 3 wider than the text.
                if (s1 - s0 >= field_22793.method_1727(lt) + 3)
                    g.method_51433(field_22793, lt, s0 + (s1 - s0 - field_22793.method_1727(lt)) / 2 + 1, by + 1, -15068401, false);
            }
            ly += 23;
        }

        cardLeft = x; cardBottom = Math.max(cardBottom, y + h);
        ui.block(x, y, w, h);
        // The returned rectangle lets updateZoneCard keep this zone while the cursor is over the
        // card.
        return new int[]{x, y, w, h};
    }

    @Override
    public void method_25432() {
        // Tile textures are released before the superclass handling runs.
        OwnMap.TILES.releaseTextures();
        super.method_25432();
    }

}
