/*
 * Renders an in-place HUD editor: each frame draws the durability bar and info panel at their live
 * positions with outlines, then a movable control box whose check boxes and buttons write straight
 * into FpMapConfig. Rendering rebuilds the clickable Btn list every frame, so a click only hits
 * controls from the last drawn frame. A left click tries the buttons first, then the box (where
 * only its title row starts a drag), then the panel, then the bar. Drags store HUD positions as
 * fractions of screen size, and closing saves the config before returning to the parent screen.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * 即場調整 HUD：喺實際位置拖動裝備耐久小條同資訊欄，
 * 仲可以開關、揀資訊欄大小同排資訊欄項目嘅順序。
 */
public final class HudEditScreen extends class_437 {

    private static final int GOLD = 0xFFE8C468;
    private static final int TEXT = 0xFFF0EAD8;
    private static final int MUTED = 0xFF9A9384;
    /**
     * Width of the control box, shared by drawBox and the click test; its height boxH is
     * recomputed each frame from the number of info lines.
     */
    private static final int BOX_W = 236;
    /** 資訊欄大小四檔（百分比） */
    private static final int[] SCALES = { 75, 100, 125, 150 };

    /**
     * Half-open hit rectangle: with x = 10 and w = 50, mx from 10 up to but not including 60 hits.
     */
    private record Btn(int x, int y, int w, int h, Runnable action) {
        boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    private final class_437 parent;
    /**
     * Filled while rendering by check() and button(), read by the click handler; each entry pairs
     * a rectangle with its action.
     */
    private final java.util.List<Btn> buttons = new java.util.ArrayList<>();
    /** 個開關總框 —— 可以拖走（起初置中） */
    private int boxX = -1, boxY = -1, boxH;
    /** 即場拖移 HUD：0 無、1 耐久條、2 資訊欄、3 開關總框 */
    private int dragging;
    /**
     * Offset from the cursor to the dragged element's top-left corner at press time, so the
     * element keeps its grip point instead of jumping to the cursor.
     */
    private double grabDx, grabDy;

    public HudEditScreen(class_437 parent) {
        super(class_2561.method_43470("調整 HUD"));
        this.parent = parent;
    }

    private static FpMapConfig cfg() { return FpMapClient.config(); }

    /* ---------------- 介面層 ---------------- */

    /** 空 override：唔畫背景，HUD 睇得清清楚楚。 */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) { }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Clearing first keeps only this frame's controls; without it the list would grow every
        // frame and stale rectangles would still catch clicks.
        buttons.clear();
        class_310 mc = class_310.method_1551();
        FpMapConfig c = cfg();
        int sw = this.field_22789, sh = this.field_22790;
        // 半透明黑壓暗成隻遊戲
        g.method_25294(0, 0, sw, sh, 0x30000000);

        // 冇真資料就用示範格仔
        java.util.List<InfoHud.Slot> slots = InfoHud.slotsOrSample();

        // 耐久條本體 + 框
        int[] bar = InfoHud.barRect(sw, sh, slots.size());
        // The bar rectangle is read as x, y, width, height; the outline sits 2 pixels outside it,
        // matching the 2-pixel margin that hover() and the click handler accept.
        if (c.durabilityBar) {
            InfoHud.drawBar(g, bar[0], bar[1], slots);
            outline(g, bar[0] - 2, bar[1] - 2, bar[2] + 4, bar[3] + 4,
                    dragging == 1 || hover(bar, mouseX, mouseY) ? GOLD : 0xA0FFFFFF);
            tag(g, "耐久", bar[0] - 2, bar[1] - 12);
        }

        // 資訊欄本體（以當前排序）+ 框
        int[] panel = null;
        // The panel is drawn only while mc.field_1724 is non-null, and the click handler checks
        // the same condition, so the panel can't be grabbed when it isn't drawn.
        if (c.infoPanel && mc.field_1724 != null) {
            java.util.List<String> rows = InfoHud.panelRows(mc, slots);
            // An empty row list is swapped for one placeholder row so the panel still has a size
            // and stays visible and draggable.
            if (rows.isEmpty()) rows = java.util.List.of("§7（沒有勾任何項目）");
            panel = InfoHud.panelRect(sw, sh, this.field_22793, rows);
            InfoHud.drawPanel(g, this.field_22793, panel, rows);
            outline(g, panel[0] - 1, panel[1] - 1, panel[2] + 2, panel[3] + 2,
                    dragging == 2 || hover(panel, mouseX, mouseY) ? GOLD : 0xA0FFFFFF);
            tag(g, "資訊欄", panel[0] - 1, panel[1] - 11);
        }

        // 開關總框最後畫，蓋喺 HUD 上面
        drawBox(g, mouseX, mouseY);
    }

    /**
     * Lays out the control box top-down with the running y in cy; every check and button call here
     * also registers its click area. The height is 96 + lines × 14 + 8 + 22, so with 5 line kinds
     * boxH = 196.
     */
    private void drawBox(class_332 g, int mouseX, int mouseY) {
        FpMapConfig c = cfg();
        java.util.List<InfoHud.Line> on = InfoHud.lines();
        InfoHud.Line[] all = InfoHud.Line.values();
        boxH = 96 + all.length * 14 + 8 + 22;
        // boxX starts at -1, meaning not yet placed; after the clamp below it can no longer be
        // negative, so centering happens only on the first draw.
        if (boxX < 0) {
            boxX = (this.field_22789 - BOX_W) / 2;
            boxY = Math.max(4, (this.field_22790 - boxH) / 2 - 20);
        }
        // 夾返喺畫面入面，唔好畀個框拖出畫面
        boxX = Math.max(0, Math.min(boxX, this.field_22789 - BOX_W));
        // Clamping runs every frame, so both a drag and a window resize are pulled back inside the
        // screen.
        boxY = Math.max(0, Math.min(boxY, this.field_22790 - boxH));
        int x = boxX, y = boxY;

        g.method_25294(x, y, x + BOX_W, y + boxH, 0xE0181410);
        g.method_25294(x, y, x + BOX_W, y + 18, 0xFF2A2118);
        outline(g, x, y, BOX_W, boxH, 0xFF8A6A3A);
        g.method_51433(this.field_22793, "調整 HUD", x + 8, y + 5, GOLD, false);
        String drag = "拖曳畫面上的框移動位置";
        // Right-aligned in the title row: its right edge sits 8 pixels inside the box.
        g.method_51433(this.field_22793, drag, x + BOX_W - 8 - this.field_22793.method_1727(drag), y + 5, MUTED, false);

        int cy = y + 26;
        check(g, x + 8, cy, c.durabilityBar, "裝備耐久小條", () -> c.durabilityBar = !c.durabilityBar);
        // Writes -1 to both coordinates, the same value the reset-all button uses to restore
        // default positions.
        button(g, x + BOX_W - 58, cy - 2, 50, 14, "重設位置", 0, () -> { c.durabilityBarX = -1f; c.durabilityBarY = -1f; });
        cy += 18;
        check(g, x + 8, cy, c.infoPanel, "資訊欄", () -> c.infoPanel = !c.infoPanel);
        button(g, x + BOX_W - 58, cy - 2, 50, 14, "重設位置", 0, () -> { c.infoPanelX = -1f; c.infoPanelY = -1f; });
        cy += 18;

        // 資訊欄大小
        g.method_51433(this.field_22793, "資訊欄大小", x + 16, cy + 1, MUTED, false);
        // Right-aligns four 32-wide buttons on a 36 stride: sx starts at x + 88, and the last
        // button ends at x + 228, which is BOX_W - 8.
        int sx = x + BOX_W - 8 - SCALES.length * 36 + 4;
        for (int s : SCALES) {
            boolean sel = c.infoPanelScale == s;
            // Style 1 marks the currently active scale; each lambda captures its own loop value s.
            button(g, sx, cy - 2, 32, 14, s + "%", sel ? 1 : 0, () -> c.infoPanelScale = s);
            sx += 36;
        }
        cy += 18;

        // 排序清單：已開嘅排頭，未開嘅跟尾；勾選開關，▲▼ 移位
        g.method_51433(this.field_22793, "資訊欄項目（勾選＝顯示，▲▼ 排順序）", x + 8, cy, MUTED, false);
        cy += 14;
        // Enabled lines come first in their configured order, then the remaining enum values in
        // declaration order, so the list shows the panel's actual row order.
        java.util.List<InfoHud.Line> order = new java.util.ArrayList<>(on);
        for (InfoHud.Line l : all) if (!order.contains(l)) order.add(l);
        for (InfoHud.Line l : order) {
            boolean shown = on.contains(l);
            check(g, x + 16, cy, shown, l.label, () -> toggleLine(l));
            if (shown) {
                // Arrows appear only for enabled lines; the first has no ▲ and the last has no ▼,
                // so moveLine never gets an out-of-range neighbour from here.
                int idx = on.indexOf(l);
                if (idx > 0) button(g, x + BOX_W - 44, cy - 2, 16, 12, "▲", 0, () -> moveLine(l, -1));
                if (idx < on.size() - 1) button(g, x + BOX_W - 26, cy - 2, 16, 12, "▼", 0, () -> moveLine(l, 1));
            }
            cy += 14;
        }
        cy += 6;
        button(g, x + 8, cy, 70, 16, "全部預設", 0, () -> {
            // Setting infoLines to null clears the custom line list rather than storing an
            // explicit one.
            c.infoLines = null; c.infoPanelScale = 100; c.durabilityBar = true; c.infoPanel = false;
            c.infoPanelX = -1f; c.infoPanelY = -1f;
            c.durabilityBarX = -1f; c.durabilityBarY = -1f;       // 位置都恢復預設
        });
        // Style 2 draws the green confirm button; it goes through method_25419, so the config is
        // saved.
        button(g, x + BOX_W - 78, cy, 70, 16, "完成", 2, this::method_25419);
        // When InfoHud has no real data, the bar shows sample slots, and this note says so.
        if (!InfoHud.hasData()) {
            String note = "耐久為示範資料";
            g.method_51433(this.field_22793, note, x + (BOX_W - this.field_22793.method_1727(note)) / 2, cy + 4, MUTED, false);
        }
    }

    /**
     * Rebuilds the enabled id list from the current lines: a present id is removed, while a
     * missing one is appended at the end, so a newly enabled line goes to the bottom.
     */
    private void toggleLine(InfoHud.Line l) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (InfoHud.Line x : InfoHud.lines()) ids.add(x.id);
        if (!ids.remove(l.id)) ids.add(l.id);
        cfg().infoLines = ids;
    }

    /** 上移/下移一項：同鄰居交換位置。 */
    private void moveLine(InfoHud.Line l, int delta) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (InfoHud.Line x : InfoHud.lines()) ids.add(x.id);
        // Example: ids [a, b, c] and moving c by -1 gives i = 2, j = 1, so the list becomes [a, c,
        // b]; an unknown id or a move past either end changes nothing.
        int i = ids.indexOf(l.id), j = i + delta;
        if (i < 0 || j < 0 || j >= ids.size()) return;
        ids.set(i, ids.get(j));
        ids.set(j, l.id);
        cfg().infoLines = ids;
    }

    /** 一格勾選方：撳方格或者文字都會切換。 */
    private void check(class_332 g, int x, int y, boolean on, String label, Runnable flip) {
        g.method_25294(x, y, x + 10, y + 10, 0xFF0E0C0A);
        outline(g, x, y, 10, 10, on ? 0xFF6FCF6F : 0xFF6A6050);
        if (on) g.method_25294(x + 2, y + 2, x + 8, y + 8, 0xFF58D858);
        g.method_51433(this.field_22793, label, x + 14, y + 1, on ? TEXT : MUTED, false);
        // The click area covers the square and the label, starting one pixel above the square and
        // 12 high, so clicking the text toggles too.
        buttons.add(new Btn(x, y - 1, 14 + this.field_22793.method_1727(label), 12, flip));
    }

    /**
     * Style 0 is plain, 1 is the gold selected look and 2 is the green confirm look; the label is
     * centred, and (h - 8) / 2 gives a 3-pixel top offset for a 14-high button.
     */
    private void button(class_332 g, int x, int y, int w, int h, String label, int style, Runnable action) {
        int bg = switch (style) { case 1 -> 0xFF5A4A22; case 2 -> 0xFF2F5A2F; default -> 0xFF2A2420; };
        int edge = switch (style) { case 1 -> GOLD; case 2 -> 0xFF7FD07F; default -> 0xFF6A5A44; };
        g.method_25294(x, y, x + w, y + h, bg);
        outline(g, x, y, w, h, edge);
        g.method_51433(this.field_22793, label, x + (w - this.field_22793.method_1727(label)) / 2, y + (h - 8) / 2,
                style == 0 ? TEXT : 0xFFFFFFFF, false);
        buttons.add(new Btn(x, y, w, h, action));
    }

    private void tag(class_332 g, String s, int x, int y) {
        int w = this.field_22793.method_1727(s) + 6;
        // Clamped to 0 so the tag of an element at the top edge stays on screen.
        y = Math.max(0, y);
        g.method_25294(x, y, x + w, y + 10, 0xC0201A12);
        g.method_51433(this.field_22793, s, x + 3, y + 1, GOLD, false);
    }

    /**
     * Draws four 1-pixel strips just inside the rectangle (top, bottom, left, right); the corners
     * are covered twice.
     */
    private static void outline(class_332 g, int x, int y, int w, int h, int c) {
        g.method_25294(x, y, x + w, y + 1, c);
        g.method_25294(x, y + h - 1, x + w, y + h, c);
        g.method_25294(x, y, x + 1, y + h, c);
        g.method_25294(x + w - 1, y, x + w, y + h, c);
    }

    private static boolean hover(int[] r, double mx, double my) {
        // Uses the same 2-pixel margin as the outlines; a null rectangle never hovers.
        return r != null && mx >= r[0] - 2 && mx < r[0] + r[2] + 2 && my >= r[1] - 2 && my < r[1] + r[3] + 2;
    }

    /* ---------------- 拖曳 ---------------- */

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Only button 0 (left) is handled here; any other button falls through to the superclass.
        if (event.method_74245() != 0) return super.method_25402(event, doubleClick);
        double mx = event.comp_4798(), my = event.comp_4799();
        // The first matching button runs its action and consumes the click, so buttons take
        // priority over all drag targets.
        for (Btn b : java.util.List.copyOf(buttons)) if (b.hit(mx, my)) { b.action().run(); return true; }
        // 撳中總框就食咗個 click，唔會穿過去拖到後面嘅 HUD
        if (mx >= boxX && mx < boxX + BOX_W && my >= boxY && my < boxY + boxH) {
            if (my < boxY + 18) startDrag(3, mx - boxX, my - boxY);   // 撳標題列先至拖
            return true;
        }
        class_310 mc = class_310.method_1551();
        FpMapConfig c = cfg();
        // Rebuilds the panel rectangle from the current config, the same way render does; the
        // panel is tested before the bar, so where they overlap the panel wins.
        if (c.infoPanel && mc.field_1724 != null) {
            java.util.List<String> rows = InfoHud.panelRows(mc, InfoHud.slotsOrSample());
            if (rows.isEmpty()) rows = java.util.List.of("§7（沒有勾任何項目）");
            int[] p = InfoHud.panelRect(this.field_22789, this.field_22790, this.field_22793, rows);
            if (hover(p, mx, my)) { startDrag(2, mx - p[0], my - p[1]); return true; }
        }
        if (c.durabilityBar) {
            int[] b = InfoHud.barRect(this.field_22789, this.field_22790, InfoHud.slotsOrSample().size());
            if (hover(b, mx, my)) { startDrag(1, mx - b[0], my - b[1]); return true; }
        }
        return super.method_25402(event, doubleClick);
    }

    private void startDrag(int what, double dx, double dy) { dragging = what; grabDx = dx; grabDy = dy; }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        // Moves only when a drag was started by this screen's own click handler.
        if (dragging == 0) return super.method_25403(event, dx, dy);
        // HUD 位置存做畫面佔比，唔同解像度都啱用
        double nx = event.comp_4798() - grabDx, ny = event.comp_4799() - grabDy;
        FpMapConfig c = cfg();
        switch (dragging) {
            case 1 -> { c.durabilityBarX = (float) Math.max(0, nx / this.field_22789); c.durabilityBarY = (float) Math.max(0, ny / this.field_22790); }
            case 2 -> { c.infoPanelX = (float) Math.max(0, nx / this.field_22789); c.infoPanelY = (float) Math.max(0, ny / this.field_22790); }
            // The box keeps pixel coordinates; drawBox clamps them on the next frame.
            case 3 -> { boxX = (int) nx; boxY = (int) ny; }
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Any release ends the current drag and is consumed.
        if (dragging != 0) { dragging = 0; return true; }
        return super.method_25406(event);
    }

    /**
     * The done button calls this as well, so leaving through it always saves.
     */
    @Override
    public void method_25419() {
        cfg().save();
        // 存好設定再返上一個畫面
        class_310.method_1551().method_1507(parent);
    }

    /**
     * Returning false keeps the game from pausing while this screen is open, so the HUD underneath
     * keeps updating.
     */
    @Override
    public boolean method_25421() { return false; }
}
