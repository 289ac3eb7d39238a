/*
 * Builds and runs a paged settings dialog: each frame it scales itself to fit the window, draws a
 * left navigation column and the current page, and registers clickable areas and tooltips with one
 * FpUi instance as it draws, so mouse input is later resolved against what was just painted. Four
 * pages (map, skill keys, combat, items) are lists of Row records laid out by drawRows. The marker
 * page instead draws a kind tree and a tier/rarity grid that read and edit the FpMapConfig from
 * FpMapClient.config(). Mouse and key handlers divide window positions by k to reach the dialog's
 * virtual space, send key presses to skill-key capture or preset naming first, and otherwise fall
 * back to the base screen. Closing saves the config and returns to the parent screen.
 */
package lorvirio.map.own;

import lorvirio.map.Categories;
import lorvirio.map.FpMapClient;
import lorvirio.map.FpMapConfig;
import lorvirio.map.HudEditScreen;
import lorvirio.map.HudScale;
import lorvirio.map.IconFactory;
import lorvirio.map.MarkerData;
import lorvirio.map.ScreenLinks;
import lorvirio.map.SkillKeysAccess;
import lorvirio.map.SpaCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * The client mod's own settings screen: a left nav of pages, and each page's
 * settings as rows of cards on the right.
 *
 * <p>All drawing goes through {@link FpUi}, which also hit-tests, so a control
 * is laid out in exactly one place.
 */
public final class SettingsScreen extends class_437 {

    /**
     * Pseudo-category key for the nearby-mob group; it is stored in expandedCategories like a real
     * category so the group's open state is kept, but kindsOf and the header row treat it
     * specially.
     */
    private static final String NEARBY = "@nearby";
    /**
     * PAGE_NAMES, PAGE_DESCS and PAGE_ICONS are parallel arrays indexed by page; the render switch
     * sends indices 0–3 to their own drawers and every other index to drawUiPage.
     */
    private static final String[] PAGE_NAMES = {"地圖", "標記", "按鍵", "戰鬥與動作", "物品與聊天"};
    private static final String[] PAGE_DESCS = {"小地圖與大地圖", "選擇要顯示的標記", "技能鍵與快捷鍵", "武器手感與角色動作", "物品說明與聊天"};
    private static final class_1799[] PAGE_ICONS = {
            new class_1799(class_1802.field_8204), new class_1799(class_1802.field_8586), new class_1799(class_1802.field_47315),
            new class_1799(class_1802.field_8802), new class_1799(class_1802.field_8788)};
    /**
     * Width of the left navigation column in virtual pixels; the content area starts 16 past it
     * (cx = x0 + 128) and gives up 16 on the right, hence cw = w − 144.
     */
    private static final int NAV_W = 112;
    /** Dot colour per rarity (.0 has none). */
    private static final int[] RARITY_DOT = {0, 0xFF86C96F, 0xFF6FA8DC, 0xFFB48EE0, 0xFFF4B54A};

    /**
     * Screen that is shown again when this one closes.
     */
    private final class_437 parent;
    /**
     * Per-frame hit and tooltip registry: render hands it the mouse, drawers add hits and tips in
     * virtual coordinates, and the mouse handlers query it with the same virtual coordinates.
     */
    private final FpUi ui = new FpUi();

    private int page;              // index into PAGE_NAMES
    /**
     * At most 1, so the dialog only ever shrinks; a virtual coordinate is the window coordinate
     * divided by k.
     */
    private float k = 1f;          // window → virtual coordinates
    private int vw, vh;            // virtual screen

    // ---- window geometry (virtual) ----
    private int x0, y0, w, h;      // the whole dialog
    /**
     * Derived in method_25426; when the dialog is 600 wide, cw is 456, exactly the span
     * X(128)…X(584) that the marker page's design coordinates assume.
     */
    private int cx;                // content area x
    private int cw;                // content area width
    // ---- page content area (below the title) ----
    private int bodyY, bodyH;
    // ---- scroll ----
    private int scroll, listRectX, listRectY, listRectW, listRectH, listTotal;
    // ---- marker page ----
    private String selectedKind;
    /**
     * Separate scroll state for the marker page's kind list; kindX…kindH are the last drawn
     * viewport, reused by the scroll handler, and kindTotal is the content height including 8 px
     * of padding.
     */
    private int kindScroll, kindX, kindY, kindW, kindH, kindTotal;
    /** Preset being renamed: -2 idle · -1 adding new · >=0 renaming that slot. */
    private int naming = -2;
    /**
     * Text field for a preset name; assigned only by rebuildNameBox, and non-null only on the
     * marker page while naming is not -2.
     */
    private class_342 nameBox;
    /**
     * Reset at the start of drawMarkerPage and read later in the same frame by hint, so the detail
     * card's bottom line switches to preset help while a preset is hovered.
     */
    private boolean presetHover;   // a preset button is under the mouse this frame
    // ---- buttons that need a second press ----
    /** 0 idle · 1 confirming this map · 2 confirming all maps. */
    private int confirmClear;
    /**
     * Time of the first press; the armed state expires 4000 ms later, checked each frame in
     * drawMapPage.
     */
    private long confirmAt;
    // ---- page: skill keys ----
    /** Slot currently waiting for a key press, else -1. */
    private int capturing = -1;
    /**
     * Reset to -1 at the start of drawSkillPage, so a right-click only unbinds a box hovered in
     * the most recent frame.
     */
    private int hoverKeyBox = -1;   // slot whose key box is under the mouse
    /**
     * Message shown at the bottom of the dialog until toastUntil, which flash sets to now + 4000
     * ms.
     */
    private String toast = "";
    private long toastUntil;
    // ---- the rule panel's undo: one level, only for the kind it was taken from ----
    /** The kind the undo is for. */
    private String undoKind;
    /**
     * Hidden-cell keys of undoKind captured just before applyRule overwrote a hand-made grid; null
     * when no undo is pending.
     */
    private Set<String> undoSnapshot;
    // ---- the rule panel's per-cell mode ----
    private boolean perCell;
    /**
     * Kind the perCell flag belongs to; when the selection moves to another kind, drawKindDetail
     * resets perCell to false.
     */
    private String perCellKind;

    /**
     * page is the initial index into PAGE_NAMES.
     */
    public SettingsScreen(class_437 parent, int page) {
        super(class_2561.method_43470("無職鑄途 設定"));
        this.parent = parent;
        this.page = page;
    }

    /**
     * The shared config object; every setter on these pages mutates it in place.
     */
    private static FpMapConfig cfg() { return FpMapClient.config(); }

    /**
     * Called after a user change; toggle and seg wrap their callbacks with it, other controls call
     * it themselves or not at all.
     */
    private void changed() { ScreenLinks.changed(); }

    // ---------------------------------------------------------------- layout

    /** Fit the dialog to the window, then centre it. */
    @Override
    protected void method_25426() {
        // A small window would cut the dialog off; scale the whole dialog down
        // with the window instead.
        k = Math.min(1f, Math.min(this.field_22789 / (float) DESIGN_W,
                this.field_22790 / (float) DESIGN_H));
        // Virtual size is window size divided by k. Example: a 496×356 window gives k = min(1,
        // 496/620, 356/356) = 0.8, so vw = 620 and vh = 445.
        vw = (int) (this.field_22789 / k);
        vh = (int) (this.field_22790 / k);
        // The dialog is at most 600×340 and keeps MARGIN on each side; in the example w = min(600,
        // 600) = 600 and h = min(429, 340) = 340.
        w = Math.min(vw - MARGIN * 2, 600);
        h = Math.min(vh - 16, 340);
        // Centred in virtual space: x0 = (620 − 600)/2 = 10 and y0 = (445 − 340)/2 = 52 in the
        // example.
        x0 = (vw - w) / 2;
        y0 = (vh - h) / 2;
        cx = x0 + NAV_W + 16;
        cw = w - NAV_W - 32;
        // The body starts 50 below the dialog top, below the title and its hairline at y0 + 34,
        // and runs to 10 above the bottom edge, 280 px for a 340-high dialog.
        bodyY = y0 + 50;
        bodyH = y0 + h - 10 - bodyY;
        // Skill names are requested whenever the skill page is laid out, just as drawNav does on
        // switching to page 2.
        if (page == 2) SkillKeysAccess.requestNames();
        // A new layout moves the name box, so it is recreated at the new position.
        rebuildNameBox();
    }

    /** The design rectangle (1:1). */
    private static final int DESIGN_W = 620, DESIGN_H = 356;
    /** Margin kept on each side of the dialog. */
    private static final int MARGIN = 10;

    /**
     * Maps design coordinates, in which content starts at x = 128 and the body at y = 50, onto the
     * current layout: X(128) = cx and Y(50) = bodyY.
     */
    private int X(int designX) { return cx + designX - 128; }
    private int Y(int designY) { return bodyY + designY - 50; }

    /**
     * Removes the old name box and adds a new one only on the marker page while naming; called
     * after each change to page, naming or layout so the widget list matches the current state.
     */
    private void rebuildNameBox() {
        this.method_37067();
        nameBox = null;
        if (page == 1 && naming != -2) {
            FpMapConfig c = cfg();
            // Renaming slot i starts from that preset's name; adding, or an index no longer in the
            // list, starts from 模板 plus the next number, e.g. 模板3 when two presets exist.
            String init = naming >= 0 && naming < c.presets.size()
                    ? c.presets.get(naming).name : "模板" + (c.presets.size() + 1);
            nameBox = new class_342(this.field_22793, X(154), Y(90), 342, 20, class_2561.method_43470("模板名稱"));
            nameBox.method_1880(12);
            nameBox.method_47404(class_2561.method_43470("輸入模板名稱"));
            nameBox.method_1852(init);
            this.method_37063(nameBox);
            this.method_48265(nameBox);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // no vanilla background — we draw our own window
    }

    /**
     * Draw order: shade the whole window, scale by k, convert the mouse to virtual pixels, draw
     * the window, nav, title and page, then the toast, then the base widgets, and the tooltip last
     * so it sits above everything; the matrix push and pop bracket all of it.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Dim the world ourselves instead of the vanilla background.
        g.method_25294(0, 0, this.field_22789, this.field_22790, FpUi.SHADE);
        g.method_51448().pushMatrix();
        g.method_51448().scale(k, k);
        // The mouse is divided by k so hover tests in ui match the scaled drawing; the converted
        // values are also what the base render receives.
        mouseX = (int) (mouseX / k);
        mouseY = (int) (mouseY / k);
        // Gives ui this frame's virtual mouse position before any drawer calls hover or hit.
        ui.begin(mouseX, mouseY);

        FpUi.window(g, x0, y0, w, h, FpUi.WINDOW);
        drawNav(g);
        drawTitle(g);
        switch (page) {
            case 0 -> drawMapPage(g);
            case 1 -> drawMarkerPage(g);
            case 2 -> drawSkillPage(g);
            case 3 -> drawCombatPage(g);
            default -> drawUiPage(g);
        }

        // Transient feedback, e.g. from a binding attempt.
        if (System.currentTimeMillis() < toastUntil) {
            // The toast is fitted to the content width minus 24, then centred in the content area
            // 30 px above the dialog's bottom edge.
            String t = MinimapHud.fit(field_22793, toast, cw - 24);
            int tw = field_22793.method_1727(t) + 16;
            FpUi.window(g, cx + (cw - tw) / 2, y0 + h - 30, tw, 18, 0xF52A2019);
            g.method_51433(field_22793, t, cx + (cw - tw) / 2 + 8, y0 + h - 25, FpUi.TEXT, false);
        }

        // The base render runs inside the scaled matrix, so widgets such as the name box are
        // placed in virtual coordinates.
        super.method_25394(g, mouseX, mouseY, delta);
        // The tooltip shown is the tip registered under the mouse during this frame, drawn after
        // the widgets and given the virtual screen size.
        String tip = ui.tipAt(mouseX, mouseY);
        if (tip != null) FpUi.tooltip(g, field_22793, tip, mouseX, mouseY, vw, vh);
        g.method_51448().popMatrix();
    }

    /** Map a window-space event to the dialog's virtual coordinates. */
    private class_11909 virt(class_11909 e) {
        // Divides the position by k and keeps the third component unchanged, mirroring the mouse
        // conversion in render so widgets receive virtual positions.
        return new class_11909(e.comp_4798() / k, e.comp_4799() / k, e.comp_4800());
    }

    // ------------------------------------------------------------------- nav

    private void drawNav(class_332 g) {
        // The nav fill starts 2 px in from the dialog's left edge, and a 2-px strip inset by 2 at
        // top and bottom fills that edge.
        g.method_25294(x0 + 2, y0, x0 + NAV_W, y0 + h, FpUi.NAV);
        g.method_25294(x0, y0 + 2, x0 + 2, y0 + h - 2, FpUi.NAV);

        // The close button uses method_25419, the same path as closing the screen, so clicking ✕
        // also saves the config.
        ui.button(g, field_22793, x0 + 8, y0 + 9, 16, 16, "✕", FpUi.BTN_PLAIN, this::method_25419);
        ui.tip(x0 + 8, y0 + 9, 16, 16, "關閉（Esc）");
        g.method_51433(field_22793, "無職鑄途", x0 + 30, y0 + 9, FpUi.TEXT, false);
        g.method_51433(field_22793, "客戶端設定", x0 + 30, y0 + 19, FpUi.DIM, false);

        // Page tabs are 100×24, spaced 28 apart from y0 + 42; the selected tab gets a raised fill
        // and an accent bar, the others only a hover fill.
        for (int i = 0; i < PAGE_NAMES.length; i++) {
            int bx = x0 + 6, by = y0 + 42 + i * 28, bw = 100, bh = 24;
            boolean sel = i == page;
            if (sel) {
                FpUi.round(g, bx, by, bw, bh, 2, FpUi.SURFACE_HI);
                g.method_25294(bx, by + 4, bx + 2, by + bh - 4, FpUi.ACCENT);    // the selection gets a bar
            } else if (ui.hover(bx, by, bw, bh)) FpUi.round(g, bx, by, bw, bh, 2, FpUi.ROW_HOVER);
            g.method_51427(PAGE_ICONS[i], bx + 8, by + 4);
            g.method_51433(field_22793, PAGE_NAMES[i], bx + 30, by + 8, sel ? FpUi.TEXT : FpUi.MUTED, false);
            int idx = i;
            // Switching pages resets the list scroll, aborts key capture and naming, and rebuilds
            // the name box, which removes it since naming is now -2.
            ui.hit(bx, by, bw, bh, () -> { page = idx; scroll = 0; capturing = -1; naming = -2;
                if (idx == 2) SkillKeysAccess.requestNames(); rebuildNameBox(); });
        }

        // Footer line showing the current key for opening this screen.
        g.method_51433(field_22793, "按 " + FpMapClient.openKeyName() + " 隨時打開", x0 + 10, y0 + h - 14, FpUi.DIM, false);
    }

    /** Page title, its description and the hairline under them. */
    private void drawTitle(class_332 g) {
        // The title is scaled 1.4× about its top-left corner at (cx, y0 + 12).
        g.method_51448().pushMatrix();
        g.method_51448().translate(cx, y0 + 12);
        g.method_51448().scale(1.4f, 1.4f);
        g.method_51433(field_22793, PAGE_NAMES[page], 0, 0, FpUi.TEXT, false);
        g.method_51448().popMatrix();
        // The scaled title's width is its text width × 1.4, rounded; e.g. a 40-px title puts the
        // description at cx + 56 + 10.
        int descX = cx + Math.round(field_22793.method_1727(PAGE_NAMES[page]) * 1.4f) + 10;
        // The description is cut to the space left before the content's right edge.
        g.method_51433(field_22793, MinimapHud.fit(field_22793, PAGE_DESCS[page], (cx + cw) - descX),
                descX, y0 + 15, FpUi.MUTED, false);
        // Hairline separating the title from the body that begins at y0 + 50.
        g.method_25294(cx, y0 + 34, cx + cw, y0 + 35, FpUi.SEP);
    }

    // ----------------------------------------------------------- layout maker

    /** Draws a control right-aligned at rx, vertically centred on cy. */
    private interface Draw { void draw(class_332 g, int rx, int cy); }

    /** A control: its drawn width (for label fitting) and its drawer. */
    private record Ctl(int w, Draw d) {}

    /** One line of a settings list: type 0 control row, 1 section header, 2 warning strip. */
    private record Row(int type, String label, String desc, Ctl ctl, String tip, int descColor, String suffix) {
        /**
         * Section headers carry a title and an optional description; a null description makes the
         * header 15 high instead of 26.
         */
        static Row section(String title, String desc) { return new Row(1, title, desc, null, null, 0, null); }
        /**
         * Warning strips use only the label; drawRows draws them 20 high with an amber bar on the
         * left.
         */
        static Row warn(String text) { return new Row(2, text, null, null, null, 0, null); }
    }

    /**
     * Plain control rows: descColor 0 means the default dim colour, and a null suffix draws
     * nothing.
     */
    private static Row row(String label, String desc, Ctl ctl) { return new Row(0, label, desc, ctl, null, 0, null); }
    private static Row row(String label, String desc, Ctl ctl, String tip) { return new Row(0, label, desc, ctl, tip, 0, null); }

    /** An on/off switch; marks the config changed after flipping. */
    private Ctl toggle(boolean on, Runnable flip) {
        // The reported width 20 lets drawRows shrink the label; the switch is drawn 20 left of the
        // right edge and 6 above the row centre.
        return new Ctl(20, (g, rx, cy) -> ui.toggle(g, rx - 20, cy - 6, on, () -> { flip.run(); changed(); }));
    }

    /** A segmented control; marks the config changed after a pick. */
    private Ctl seg(String[] labels, int sel, IntConsumer pick) {
        // Width is measured once when the Ctl is built, so the label's space reflects the segment
        // labels' real width.
        int sw = FpUi.segWidth(field_22793, labels);
        return new Ctl(sw, (g, rx, cy) ->
                ui.seg(g, field_22793, rx - sw, cy - 8, labels, sel, i -> { pick.accept(i); changed(); }));
    }

    private Ctl button(String label, int style, Runnable action) {
        int bw = field_22793.method_1727(label) + 16;
        return new Ctl(bw, (g, rx, cy) -> ui.button(g, field_22793, rx - bw, cy - 8, bw, 16, label, style, action));
    }

    /** A fixed-width button, so buttons in one column line up. */
    private Ctl fixedButton(String label, int style, Runnable action) {
        // Always 72 wide, so the two map-clear buttons line up even when one reads 再按一次確認.
        return new Ctl(72, (g, rx, cy) -> ui.button(g, field_22793, rx - 72, cy - 8, 72, 16, label, style, action));
    }

    /** A display-only keycap showing a bound key. */
    private Ctl keycap(String key) {
        // A keycap is text width + 8, but never narrower than 14; the key text is centred inside
        // it.
        int kw = Math.max(14, field_22793.method_1727(key) + 8);
        return new Ctl(kw, (g, rx, cy) -> {
            FpUi.round(g, rx - kw, cy - 7, kw, 14, 2, 0xFF4A3D33);
            g.method_25294(rx - kw + 1, cy - 6, rx - 1, cy + 6, FpUi.CARD);
            g.method_51433(field_22793, key, rx - kw + (kw - field_22793.method_1727(key)) / 2, cy - 3, FpUi.MUTED, false);
        });
    }

    /**
     * Heights: section 26 with a description, 15 without; warning 20; control row 30 with a
     * description, 20 without. drawRows uses these both to measure and to draw, so the two stay in
     * step.
     */
    private static int rowHeight(Row r) {
        return switch (r.type()) {
            case 1 -> r.desc() != null ? 26 : 15;   // section header
            case 2 -> 20;                            // warning strip
            default -> r.desc() != null ? 30 : 20;
        };
    }

    /**
     * Lay out and draw a list of rows as cards: each section header is followed
     * by one card holding the control rows after it. Scrolls when taller than rh.
     */
    private void drawRows(class_332 g, List<Row> rows, int x, int y, int rw, int rh) {
        int cardW = rw - 8;     // keep a gutter on the right for the scrollbar

        // First pass measures content height: every non-control row after the first adds a 12-px
        // gap, and 8 px of padding follow. Example: section with description, a row, a row with
        // description, section without description, a row → 26+20+30+12+15+20+8 = 131.
        int total = 0;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.type() != 0 && i > 0) total += 12;
            total += rowHeight(r);
        }
        total += 8;

        // Saved for method_25401, which scrolls this list only when the wheel is over this
        // rectangle and the content is taller than it.
        listRectX = x; listRectY = y; listRectW = rw; listRectH = rh; listTotal = total;
        // Clamps scroll into 0…total − rh, e.g. 0…280 for total 560 and rh 280, which also pulls
        // back a scroll left over from a longer page.
        scroll = class_3532.method_15340(scroll, 0, Math.max(0, total - rh));

        // Drawing and hit registration are both clipped to the list rectangle.
        g.method_44379(x, y, x + rw, y + rh);
        ui.clip(x, y, rw, rh);
        int cy = y - scroll;

        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // The same 12-px gap as the measuring pass; if the passes disagreed, the scroll range
            // would not match what is drawn.
            if (r.type() != 0 && i > 0) cy += 12;

            if (r.type() == 1) {
                g.method_51433(field_22793, r.label(), x, cy, FpUi.TEXT, false);
                g.method_25294(x + field_22793.method_1727(r.label()) + 8, cy + 4, x + cardW, cy + 5, FpUi.SEP);
                if (r.desc() != null)
                    g.method_51433(field_22793, MinimapHud.fit(field_22793, r.desc(), cardW), x, cy + 11,
                            r.descColor() != 0 ? r.descColor() : FpUi.DIM, false);
                cy += rowHeight(r);

                // One card behind all the control rows of this section.
                int gh = 0;
                // Card height is the sum of the control rows up to the next non-control row, so
                // one card backs the whole group; control rows with no section just before them
                // get no card.
                for (int j = i + 1; j < rows.size() && rows.get(j).type() == 0; j++) gh += rowHeight(rows.get(j));
                FpUi.round(g, x, cy, cardW, gh, 2, FpUi.CARD);
            } else if (r.type() == 2) {
                FpUi.round(g, x, cy, cardW, 20, 2, FpUi.SURFACE_HI);
                g.method_25294(x, cy + 3, x + 2, cy + 17, 0xFFF4B54A);
                g.method_51433(field_22793, MinimapHud.fit(field_22793, r.label(), cardW - 16), x + 8, cy + 6, FpUi.TEXT, false);
                cy += 20;
            } else {
                int rh2 = rowHeight(r);
                // Separators go only between control rows of the same card, never above the first.
                boolean first = i == 0 || rows.get(i - 1).type() != 0;
                if (!first) g.method_25294(x + 8, cy, x + cardW - 8, cy + 1, FpUi.SEP);
                // A long label gives way to its control rather than running under it.
                int avail = cardW - 16 - (r.ctl() == null ? 0 : r.ctl().w() + 8);
                String label = MinimapHud.fit(field_22793, r.label(), avail);
                g.method_51433(field_22793, label, x + 8, cy + 6, FpUi.TEXT, false);
                // The suffix is drawn dimmed right after the label and gets whatever width the
                // fitted label left, never less than 0.
                if (r.suffix() != null && !r.suffix().isEmpty()) {
                    int sx = x + 8 + field_22793.method_1727(label);
                    g.method_51433(field_22793, MinimapHud.fit(field_22793, r.suffix(),
                            Math.max(0, avail - field_22793.method_1727(label))), sx, cy + 6, FpUi.DIM, false);
                }
                if (r.desc() != null)
                    g.method_51433(field_22793, MinimapHud.fit(field_22793, r.desc(), avail), x + 8, cy + 17,
                            r.descColor() != 0 ? r.descColor() : FpUi.DIM, false);
                // Controls are right-aligned 8 px inside the card and vertically centred on the
                // row.
                if (r.ctl() != null) r.ctl().d().draw(g, x + cardW - 8, cy + rh2 / 2);
                // The tip covers only the label area (avail + 8 wide), not the control.
                if (r.tip() != null) ui.tip(x, cy, avail + 8, rh2, r.tip());
                cy += rh2;
            }
        }

        ui.unclip();
        g.method_44380();

        // Fade edges appear only where content is hidden: top when scrolled, bottom while scroll <
        // total − rh.
        FpUi.fade(g, x, y, rw - 6, rh, FpUi.WINDOW, scroll > 0, scroll < total - rh);
        if (total > rh) {
            // Thumb height is the visible fraction of rh, at least 14; e.g. rh 280 and total 560
            // give 140, and at scroll 280 the thumb sits at y + 140.
            int barH = Math.max(14, rh * rh / total);
            int barY = y + (rh - barH) * scroll / Math.max(1, total - rh);
            // Bright while the mouse is over the list.
            boolean hv = FpUi.inside(ui.mouseX, ui.mouseY, x, y, rw, rh);
            g.method_25294(x + rw - 4, barY, x + rw - 2, barY + barH, hv ? FpUi.DIM : FpUi.SEP);
        }
    }

    // ------------------------------------------------------------- page: map

    private void drawMapPage(class_332 g) {
        FpMapConfig c = cfg();

        // Only these five opacities can be picked; a stored value not among them shows the 90%
        // segment (default index 3) without changing the value.
        int[] op = {60, 70, 80, 90, 100};
        int opSel = 3;
        for (int i = 0; i < op.length; i++) if (op[i] == c.mmOpacity) opSel = i;

        // Starts at most one background disk read per 3 seconds; disk stays null, shown as 計算中…,
        // until the first result arrives.
        refreshDisk();
        String thisMap = disk == null ? "計算中…" : fmt(disk[0]);
        String allMaps = disk == null ? "計算中…" : fmt(disk[1]);
        // A first press on a clear button arms it for 4 seconds.
        boolean confirming = confirmClear != 0 && (System.currentTimeMillis() - confirmAt) < 4000;
        // Once the 4-second window has passed, both clear buttons go back to their normal label on
        // this frame.
        if (!confirming) confirmClear = 0;

        List<Row> rows = new ArrayList<>();
        rows.add(Row.section("小地圖外觀", "位置、大小與形狀（右邊預覽）"));
        // With another minimap mod installed ours stays hidden, so the switch is shown off and does nothing.
        if (MinimapSwitch.otherMap()) {
            // With another minimap present the switch is shown off and its flip is empty, though
            // toggle still calls changed() on a click.
            rows.add(row("顯示小地圖",
                    "已裝 " + MinimapSwitch.OTHER_MAP + "，為了不出現兩個小地圖，這個小地圖不顯示",
                    toggle(false, () -> { })));
        } else {
            // ownMinimap is compared with Boolean.TRUE, so a null value reads as off and the first
            // click sets it to true.
            rows.add(row("顯示小地圖", "關掉後還是可以按 " + OwnMap.mapKeyName() + " 開大地圖",
                    toggle(Boolean.TRUE.equals(c.ownMinimap), () -> c.ownMinimap = !Boolean.TRUE.equals(c.ownMinimap))));
        }
        rows.add(row("位置", null, seg(new String[]{"左上", "右上", "左下", "右下"}, c.mmCorner, v -> c.mmCorner = v)));
        rows.add(row("大小", "跟著畫面等比例縮放", seg(MinimapHud.SIZE_NAMES, c.mmSize, v -> c.mmSize = v)));
        // Shape and rotation are coupled: choosing square (1) turns rotation off, and choosing
        // rotate forces the circle, matching the tip that only the circle turns.
        rows.add(row("形狀", "方形看得到四個角落", seg(new String[]{"圓形", "方形"}, c.mmShape,
                v -> { c.mmShape = v; if (v == 1) c.mmRotate = false; })));
        rows.add(row("不透明度", "越低越看得到後面的畫面", seg(new String[]{"60%", "70%", "80%", "90%", "100%"}, opSel,
                v -> c.mmOpacity = op[v])));
        rows.add(row("小地圖方向", "跟著轉容易頭暈，會暈選北方朝上", seg(new String[]{"北方朝上", "跟著轉"}, c.mmRotate ? 1 : 0,
                v -> { c.mmRotate = v == 1; if (c.mmRotate) c.mmShape = 0; }),
                "跟著轉＝你面向哪裡，那邊就朝上（只有圓形能轉）"));
        rows.add(Row.section("小地圖內容", "小地圖上要顯示什麼"));
        rows.add(row("座標", null, toggle(c.mmCoords, () -> c.mmCoords = !c.mmCoords)));
        rows.add(row("地名", "目前所在的區域與子區域", toggle(c.mmRegion, () -> c.mmRegion = !c.mmRegion)));
        rows.add(row("區域資訊", "T 數、附魔率、這裡能採的資源",
                toggle(c.mmZoneInfo, () -> c.mmZoneInfo = !c.mmZoneInfo), "金星＝這裡的特產資源（伺服器有送才會出現）"));
        rows.add(Row.section("自動調整", "依所在場合自動變化"));
        rows.add(row("情境模式", "城鎮、地下城自動拉近，外框換色", toggle(c.mmContext, () -> c.mmContext = !c.mmContext)));
        rows.add(row("進洞穴自動切層", "頭上有遮蔽時改畫你這一層",
                toggle(c.mmCaveAuto, () -> c.mmCaveAuto = !c.mmCaveAuto), "地下城、地獄一律切層"));
        rows.add(row("戰鬥中自動精簡", "打怪 5 秒內小地圖只留重要標記",
                toggle(c.mmCombatSimplify, () -> c.mmCombatSimplify = !c.mmCombatSimplify),
                "只留追蹤、任務、隊友、首領、怪物"));
        rows.add(row("開選單時隱藏小地圖", null, toggle(c.mmHideOnMenu, () -> c.mmHideOnMenu = !c.mmHideOnMenu)));

        rows.add(Row.section("大地圖", "按 " + OwnMap.mapKeyName() + " 開的大地圖"));
        rows.add(row("大地圖縮放動畫", "關掉＝直接跳到新位置，會頭暈可關",
                toggle(c.mapAnimation, () -> c.mapAnimation = !c.mapAnimation)));
        rows.add(row("子區域範圍", "畫出子區域與 T 數，指著看附魔率與資源",
                toggle(c.fmZones, () -> c.fmZones = !c.fmZones)));

        rows.add(Row.section("地圖資料", "走過的地方會畫成地圖存在電腦裡；清除後無法復原"));
        rows.add(row("地圖繪製速度", "電腦較慢選省效能",
                seg(new String[]{"省效能", "標準"}, c.mapScanMode, v -> c.mapScanMode = v)));
        // The confirm label appears only on the armed button: confirmClear 1 for this map, 2 for
        // all maps.
        rows.add(row("清除這張地圖", thisMap,
                fixedButton(confirming && confirmClear == 1 ? "再按一次確認" : "清除", FpUi.BTN_CANCEL, this::clearThis),
                "要按兩次才會真的清掉"));
        rows.add(row("清除全部地圖", allMaps,
                fixedButton(confirming && confirmClear == 2 ? "再按一次確認" : "全部清除", FpUi.BTN_CANCEL, this::clearAll),
                "要按兩次才會真的清掉"));

        // The rows use a 316-wide column so the preview card fits to its right at X(452), 132
        // wide.
        drawRows(g, rows, X(128), Y(50), 316, bodyH);

        drawPreview(g, X(452), Y(50), 132);
    }

    /** This map's data: cleared on the second press. */
    private void clearThis() {
        // A second press clears and disarms, and diskAt = 0 makes refreshDisk read the sizes again
        // on the next frame; a first press, or a press while the other button is armed, arms this
        // one and restarts the 4-second window.
        if (confirmClear == 1) { OwnMap.clearCurrentMap(); confirmClear = 0; diskAt = 0; }
        else { confirmClear = 1; confirmAt = System.currentTimeMillis(); }
    }

    /** Every map's data: cleared on the second press. */
    private void clearAll() {
        if (confirmClear == 2) { OwnMap.clearAllMaps(); confirmClear = 0; diskAt = 0; }
        else { confirmClear = 2; confirmAt = System.currentTimeMillis(); }
    }

    private static String fmt(long[] v) {
        // v is {regions, bytes}; bytes are shown in MiB with one decimal, e.g. 3,145,728 → 3.0 MB.
        return "已畫好 " + v[0] + " 塊區域 · " + String.format("%.1f MB", v[1] / 1_048_576.0);
    }

    /** When the disk use was last requested; re-read at most every 3 s. */
    private long diskAt;

    private void refreshDisk() {
        long now = System.currentTimeMillis();
        // Within 3000 ms of the last request nothing happens; diskAt is set before the read
        // finishes, so a slow read is not requested again every frame.
        if (now - diskAt < 3000) return;
        diskAt = now;
        // OwnMap.diskStats runs on CompletableFuture's default executor; the result is assigned to
        // disk inside a task passed to execute rather than on the worker thread.
        CompletableFuture.supplyAsync(OwnMap::diskStats).thenAccept(r -> field_22787.execute(() -> disk = r));
    }

    /** Disk use from {@link OwnMap#diskStats}: this map and all maps, each {regions, bytes}; null until read. */
    private long[][] disk;

    /** A 16:9 mock screen with the minimap placed, sized and shaped per the
     *  current settings, plus the legend of frame colours. */
    private void drawPreview(class_332 g, int x, int y, int pw) {
        FpMapConfig c = cfg();
        // The mock screen is 16:9 inside the card's 8-px padding; for pw 132, sw = 116 and sh =
        // 116 × 9 / 16 = 65.
        int sw = pw - 16;
        int sh = sw * 9 / 16;
        Object[][] legend = {
                {MinimapHud.ACCENT, "一般野外"}, {MinimapHud.TOWN, "城鎮"}, {MinimapHud.PVP, "PvP 區"},
                {MinimapHud.DUNGEON, "地下城"}, {MinimapHud.CORRIDOR, "通道・地堡"},
        };
        // Card height sums the title band, mock screen, legend header, 12 px per legend entry and
        // one more line when context mode is off; with pw 132 and context on it is
        // 25+65+12+9+8+60+4 = 183.
        int ph = 25 + sh + 12 + 9 + 8 + legend.length * 12 + (c.mmContext ? 0 : 12) + 4;
        FpUi.round(g, x, y, pw, ph, 2, FpUi.CARD);
        g.method_51433(field_22793, "預覽", x + 8, y + 8, FpUi.MUTED, false);

        int sx = x + 8, sy = y + 25;
        FpUi.round(g, sx, sy, sw, sh, 1, 0xFF5E7380);
        g.method_25294(sx, sy + sh * 55 / 100, sx + sw, sy + sh - 1, 0xFF46573A);
        g.method_25294(sx + sw / 2 - 14, sy + sh - 5, sx + sw / 2 + 14, sy + sh - 2, 0xC0222229);

        if (Boolean.TRUE.equals(c.ownMinimap) && !MinimapSwitch.otherMap()) {
            // Same size table as the real HUD, scaled to the mock screen.
            int mm = Math.max(8, Math.round(MinimapHud.SIZES[class_3532.method_15340(c.mmSize, 0, MinimapHud.SIZES.length - 1)] * sh / 340f));
            // Corners 0–3 follow the 位置 segment order (top-left, top-right, bottom-left,
            // bottom-right); bottom placement keeps 4 extra px clear of the mock hotbar strip.
            boolean left = c.mmCorner == 0 || c.mmCorner == 2, top = c.mmCorner <= 1;
            int mx = left ? sx + 3 : sx + sw - 3 - mm, my = top ? sy + 3 : sy + sh - 3 - mm - 4;
            // Opacity is clamped to 40–100 and turned into an alpha byte, e.g. 90 → 229, which
            // goes in the top byte of the fill colour.
            int alpha = class_3532.method_15340(c.mmOpacity, 40, 100) * 255 / 100;
            int frame = MinimapHud.frameColor();
            if (c.mmShape == 0) {
                disc(g, mx, my, mm, frame);
                disc(g, mx + 1, my + 1, mm - 2, (alpha << 24) | 0x6F8F4E);
            } else {
                g.method_25294(mx, my, mx + mm, my + mm, frame);
                g.method_25294(mx + 1, my + 1, mx + mm - 1, my + mm - 1, (alpha << 24) | 0x6F8F4E);
            }
            // A 2×2 dot at the minimap's centre marks the player.
            g.method_25294(mx + mm / 2 - 1, my + mm / 2 - 1, mx + mm / 2 + 1, my + mm / 2 + 1, FpUi.TEXT);
        } else {
            // Say so, rather than showing an empty mock screen.
            String off = "小地圖關閉中";
            g.method_51433(field_22793, off, sx + (sw - field_22793.method_1727(off)) / 2, sy + sh / 2 - 4, FpUi.TEXT, true);
        }

        int ly = sy + sh + 12;
        g.method_51433(field_22793, "外框代表的區域", x + 8, ly, FpUi.MUTED, false);
        ly += 17;
        for (Object[] l : legend) {
            FpUi.round(g, x + 8, ly + 1, 7, 7, 1, (int) l[0]);
            g.method_51433(field_22793, (String) l[1], x + 20, ly, FpUi.DIM, false);
            ly += 12;
        }
        // With context mode off, the legend is followed by a note that the frame is always orange.
        if (!c.mmContext) g.method_51433(field_22793, MinimapHud.fit(field_22793, "情境模式關閉：一律橘色", pw - 16), x + 8, ly, FpUi.DIM, false);
    }

    /** A filled circle, drawn one scanline at a time. */
    private static void disc(class_332 g, int x, int y, int d, int color) {
        // Each scanline j spans the circle's chord at its centre height: for d = 10 (r = 5), row 0
        // has dy = −4.5 and half = round(√4.75) = 2, giving x+3…x+7, while row 4 has half = 5 and
        // covers x…x+10.
        double r = d / 2.0;
        for (int j = 0; j < d; j++) {
            double dy = j + 0.5 - r;
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            g.method_25294((int) Math.round(x + r - half), y + j, (int) Math.round(x + r + half), y + j + 1, color);
        }
    }

    // ----------------------------------------------------- page: markers

    /** A line of the kind tree: type 0 group header, 1 kind, 2 divider, 3 placeholder text. */
    private record KRow(int type, String category, String kindKey, String name, int height) {}

    /** Mob and boss markers currently in the store, counted per kind. */
    private static Map<String, Integer> nearbyCounts() {
        // A TreeMap keeps kind keys sorted; only mob and boss markers are counted, so the nearby
        // group lists no other categories.
        Map<String, Integer> m = new TreeMap<>();
        for (MarkerData d : FpMapClient.store().all()) {
            if (!"mob".equals(d.category()) && !"boss".equals(d.category())) continue;
            m.merge(d.kindKey(), 1, Integer::sum);
        }
        return m;
    }

    /** Categories that have at least one known kind, in category sort order. */
    private List<String> categories() {
        List<String> cats = new ArrayList<>();
        // Distinct categories in first-seen order, then sorted by Categories.sortIndex.
        for (FpMapConfig.KindInfo k : cfg().knownKinds.values())
            if (!cats.contains(k.category)) cats.add(k.category);
        cats.sort(Comparator.comparingInt(Categories::sortIndex));
        return cats;
    }

    /** Kinds of one category, sorted by name. */
    private List<String> kindsOf(String category) {
        FpMapConfig c = cfg();
        if (NEARBY.equals(category)) {
            // Nearby kinds must also be in knownKinds, since their names are looked up there; both
            // branches sort by display name.
            return nearbyCounts().keySet().stream().filter(c.knownKinds::containsKey)
                    .sorted(Comparator.comparing(k -> c.knownKinds.get(k).name)).toList();
        }
        return c.knownKinds.entrySet().stream().filter(e -> e.getValue().category.equals(category))
                .sorted(Comparator.comparing(e -> e.getValue().name)).map(Map.Entry::getKey).toList();
    }

    /** The visible kind list as rows, built fresh each frame so expanding stays live. */
    private List<KRow> buildKindRows() {
        FpMapConfig c = cfg();
        List<KRow> rows = new ArrayList<>();
        // No known kinds yields an empty list, which drawKindList turns into its placeholder text.
        if (c.knownKinds.isEmpty()) return rows;

        Map<String, Integer> nearby = nearbyCounts();
        // The nearby group always leads the tree, followed by an 8-px divider (type 2) before the
        // real categories; when it is open but empty it shows a type-3 placeholder.
        rows.add(new KRow(0, NEARBY, null, "目前附近的怪物", 16));
        if (c.expandedCategories.contains(NEARBY)) {
            List<String> keys = kindsOf(NEARBY);
            if (keys.isEmpty()) rows.add(new KRow(3, NEARBY, null, "（目前沒有）", 14));
            // Nearby kind rows keep their real category, so their tri-state acts as it would
            // inside that category; the name shows the live count, e.g. ×3.
            for (String k : keys)
                rows.add(new KRow(1, c.knownKinds.get(k).category, k,
                        c.knownKinds.get(k).name + " ×" + nearby.get(k), 14));
        }
        rows.add(new KRow(2, null, null, null, 8));

        for (String cat : categories()) {
            rows.add(new KRow(0, cat, null, Categories.displayName(cat), 16));
            // Collapsed categories contribute only their header.
            if (!c.expandedCategories.contains(cat)) continue;
            for (String k : kindsOf(cat))
                rows.add(new KRow(1, cat, k, c.knownKinds.get(k).name, 14));
        }
        return rows;
    }

    /** The nearby-mob group's tri-state is the visibility of every mob currently nearby. */
    private FpMapConfig.State nearbyState() {
        FpMapConfig c = cfg();
        boolean anyOn = false, anyOff = false;
        // A kind counts as off when its category is hidden or its own state is OFF; a PARTIAL kind
        // counts as on and also sets anyOff. Example: two ON and one PARTIAL → PARTIAL; all hidden
        // → OFF.
        for (String k : nearbyCounts().keySet()) {
            FpMapConfig.KindInfo info = c.knownKinds.get(k);
            // Markers whose kind is not in knownKinds are skipped.
            if (info == null) continue;
            boolean off = c.hiddenCategories.contains(info.category) || c.kindState(k) == FpMapConfig.State.OFF;
            if (off) anyOff = true; else anyOn = true;
            if (c.kindState(k) == FpMapConfig.State.PARTIAL) anyOff = true;
        }
        return !anyOn ? FpMapConfig.State.OFF : (anyOff ? FpMapConfig.State.PARTIAL : FpMapConfig.State.ON);
    }

    /** Toggling nearby mobs acts on the live kinds, not on a category. */
    private void clickNearby() {
        FpMapConfig c = cfg();
        // If every nearby kind is fully on, a click hides each one; otherwise it unhides each
        // kind's category and calls clickKind for each kind not yet ON.
        boolean allOn = nearbyState() == FpMapConfig.State.ON;
        for (String k : nearbyCounts().keySet()) {
            FpMapConfig.KindInfo info = c.knownKinds.get(k);
            if (info == null) continue;
            if (allOn) c.hiddenKinds.add(k);
            else {
                c.hiddenCategories.remove(info.category);
                if (c.kindState(k) != FpMapConfig.State.ON) c.clickKind(k);
            }
        }
    }

    /**
     * Maps the three states to the value FpUi.tri draws: OFF 0, PARTIAL 1, ON 2.
     */
    private static int tri(FpMapConfig.State s) {
        return s == FpMapConfig.State.ON ? 2 : (s == FpMapConfig.State.PARTIAL ? 1 : 0);
    }

    /** Display switches, presets, then the kind list with the selected kind's detail. */
    private void drawMarkerPage(class_332 g) {
        // Must be cleared before drawPresets sets it and before drawKindDetail reads it through
        // hint later in this frame.
        presetHover = false;

        drawMarkerDisplay(g);
        drawPresets(g);

        // Both panels span Y(118) to Y(330), 212 px; the kind list is 168 wide and the detail card
        // 280 wide, with an 8-px gap, ending at X(584).
        drawKindList(g, X(128), Y(118), 168, Y(330) - Y(118));
        drawKindDetail(g, X(304), Y(118), 280, Y(330) - Y(118));

        // With the master switch off the filters below don't matter, so grey them out.
        if (!cfg().enabled) {
            // Drawn after both panels so the veil covers presets, list and detail from Y(88) down
            // to Y(330).
            g.method_25294(X(128), Y(88), X(584), Y(330), 0xC0120E0B);
            centered(g, "標記已全部關閉", X(128), 456, Y(196), FpUi.TEXT);
            centered(g, "打開上面的「顯示地圖標記」，下面的過濾才會生效", X(128), 456, Y(210), FpUi.MUTED);
        }
    }

    /** The master switch, icon size and always-show-labels row. */
    private void drawMarkerDisplay(class_332 g) {
        FpMapConfig c = cfg();
        g.method_51433(field_22793, "標記顯示", X(128), Y(50), FpUi.TEXT, false);
        g.method_25294(X(128) + field_22793.method_1727("標記顯示") + 8, Y(54), X(584), Y(55), FpUi.SEP);

        int y = Y(62);
        FpUi.round(g, X(128), y, 456, 20, 2, FpUi.CARD);
        // col splits the 456-wide card into three parts, 0–128, 128–328 and 328–456, with a
        // divider at each inner boundary.
        int col = 128;   // the dividers sit this far in from both ends
        int x = X(128) + 8;
        g.method_51433(field_22793, "顯示地圖標記", x, y + 6, FpUi.TEXT, false);
        // The master switch sits just left of the first divider, at x + col − 28.
        ui.toggle(g, X(128) + col - 28, y + 4, c.enabled, () -> { c.enabled = !c.enabled; changed(); });
        ui.tip(x, y, col - 8, 20, "所有標記的總開關\n關掉後，下面的過濾都不生效");
        g.method_25294(X(128) + col, y + 4, X(128) + col + 1, y + 16, FpUi.SEP);

        x = X(128) + col + 8;
        g.method_51433(field_22793, "圖示大小", x, y + 6, FpUi.TEXT, false);
        String[] sizes = {"小", "中", "大", "特大"};
        int[] sizeVals = {28, 34, 40, 48};
        int sel = 1;
        // Stored sizes are 28, 34, 40 and 48; any other value shows 中 selected until one is
        // picked.
        for (int i = 0; i < sizeVals.length; i++) if (sizeVals[i] == c.iconSize) sel = i;
        int sw = FpUi.segWidth(field_22793, sizes);
        // The segment is right-aligned 8 px before the second divider at 456 − col.
        ui.seg(g, field_22793, X(128) + (456 - col) - 8 - sw, y + 2, sizes, sel, v -> {
            c.iconSize = sizeVals[v];
            IconFactory.clear();    // icons are cached at the old size
            changed();
        });
        ui.tip(x, y, field_22793.method_1727("圖示大小"), 20, "地圖上標記圖示的大小");

        g.method_25294(X(128) + (456 - col), y + 4, X(128) + (456 - col) + 1, y + 16, FpUi.SEP);

        x = X(128) + (456 - col) + 8;
        g.method_51433(field_22793, "一直顯示名稱", x, y + 6, FpUi.TEXT, false);
        ui.toggle(g, X(584) - 28, y + 4, c.showLabels, () -> { c.showLabels = !c.showLabels; changed(); });
        ui.tip(x, y, col - 8, 20, "大地圖上一直顯示標記名稱\n關掉時，滑鼠指著標記才顯示");
    }

    /** The preset buttons plus the add button; while naming, save and cancel instead. */
    private void drawPresets(class_332 g) {
        FpMapConfig c = cfg();
        int y = Y(90);
        // While naming, the preset strip is replaced by the label, the name box that
        // rebuildNameBox places at X(154), and save and cancel buttons; cancel returns to idle and
        // removes the box.
        if (naming != -2) {
            g.method_51433(field_22793, "模板", X(128), Y(96), FpUi.MUTED, false);
            ui.button(g, field_22793, X(500), y, 40, 20, "儲存", FpUi.BTN_PLAIN, this::finishNaming);
            ui.button(g, field_22793, X(544), y, 40, 20, "取消", FpUi.BTN_PLAIN, () -> { naming = -2; rebuildNameBox(); });
            return;
        }

        g.method_51433(field_22793, "模板", X(128), Y(96), FpUi.MUTED, false);
        if (c.presets.isEmpty())
            g.method_51433(field_22793, "還沒有模板：把下面的勾選存起來，按 " + FpMapClient.presetKeyName() + " 輪流切換",
                    X(154), Y(96), FpUi.DIM, false);

        // active is the loaded preset, marked with an accent bar; the three modifier flags are
        // read once per frame for the hover labels.
        int active = c.activePreset();
        boolean shift = field_22787.method_74187();
        boolean alt = field_22787.method_74189();
        boolean ctrl = field_22787.method_74188();
        // Only the first six presets get buttons, each 57 wide on a 61 step, so the sixth ends at
        // X(516), before the add button at X(524).
        for (int i = 0; i < c.presets.size() && i < 6; i++) {
            int sx = X(154) + i * 61;
            boolean hv = ui.hover(sx, y, 57, 20);
            if (hv) presetHover = true;
            // The hovered button shows what a click with the held modifier will do.
            String label = c.presets.get(i).name;
            int color = FpUi.TEXT;
            int fill = hv ? FpUi.HOVER_HI : FpUi.SURFACE_HI;
            // Label precedence on the hovered button is delete, then rename, then overwrite, the
            // same order pressPreset checks the modifiers in.
            if (hv && ctrl) { label = "刪除"; color = FpUi.BAD; fill = 0xFF2A1A17; }
            else if (hv && alt) label = "改名";
            else if (hv && shift) label = "覆蓋";
            FpUi.round(g, sx, y, 57, 20, 2, fill);
            if (i == active) g.method_25294(sx, y + 4, sx + 2, y + 16, FpUi.ACCENT);   // the loaded one gets a bar
            label = MinimapHud.fit(field_22793, label, 51);
            g.method_51433(field_22793, label, sx + (57 - field_22793.method_1727(label)) / 2, y + 6, color, false);
            int idx = i;
            ui.hit(sx, y, 57, 20, () -> pressPreset(idx));
        }
        boolean full = c.presets.size() >= 6;
        // With six presets the add button takes the BTN_OFF style; finishNaming adds a preset only
        // while fewer than six exist.
        ui.button(g, field_22793, X(524), y, 60, 20, "＋ 存成模板", full ? FpUi.BTN_OFF : FpUi.BTN_PLAIN,
                () -> { naming = -1; rebuildNameBox(); });
    }

    /** The kind tree: the nearby-mob group, then every category with its kinds. */
    private void drawKindList(class_332 g, int x, int y, int lw, int lh) {
        cfg();
        FpUi.round(g, x, y, lw, lh, 2, FpUi.CARD);
        // The scrolling viewport is inset 4 px at top and bottom inside the card; for lh 212,
        // kindH is 204.
        kindX = x; kindY = y + 4; kindW = lw; kindH = lh - 8;

        List<KRow> rows = buildKindRows();
        // Content height starts at 8 for padding, then adds 16 per header, 14 per kind or
        // placeholder and 8 per divider.
        int total = 8;
        for (KRow r : rows) total += r.height();
        kindTotal = total;
        // Clamped every frame, since the tree shrinks when groups collapse or nearby mobs leave.
        kindScroll = class_3532.method_15340(kindScroll, 0, Math.max(0, total - kindH));

        g.method_44379(kindX, kindY, kindX + kindW, kindY + kindH);
        ui.clip(kindX, kindY, kindW, kindH);
        int ry = kindY - kindScroll;
        for (KRow r : rows) {
            // Rows wholly outside the viewport are skipped, so their hits are not registered
            // either.
            if (ry + r.height() > kindY && ry < kindY + kindH) drawKindRow(g, r, x, ry);
            ry += r.height();
        }
        ui.unclip();
        g.method_44380();

        // The fade spans 160 px, leaving the scrollbar track at x + 162…164 unfaded.
        FpUi.fade(g, x, kindY, 160, kindH, FpUi.CARD, kindScroll > 0, kindScroll < total - kindH);
        if (total > kindH) {
            // The thumb is at least 12 high; e.g. kindH 204 and total 408 give 102.
            int barH = Math.max(12, kindH * kindH / total);
            int barY = kindY + (kindH - barH) * kindScroll / Math.max(1, total - kindH);
            boolean hv = FpUi.inside(ui.mouseX, ui.mouseY, x, y, lw, lh);
            g.method_25294(x + 162, barY, x + 164, barY + barH, hv ? FpUi.DIM : FpUi.SEP);
        }
        if (rows.isEmpty()) {
            g.method_51433(field_22793, MinimapHud.fit(field_22793, "靠近資源或怪物後", lw - 16), x + 8, y + 10, FpUi.DIM, false);
            g.method_51433(field_22793, MinimapHud.fit(field_22793, "就會出現在這裡", lw - 16), x + 8, y + 22, FpUi.DIM, false);
        }
    }

    private void drawKindRow(class_332 g, KRow r, int px, int y) {
        FpMapConfig c = cfg();
        switch (r.type()) {
            // Dividers and placeholders draw and return, with no hover or hit areas.
            case 2 -> { g.method_25294(px + 6, y + 4, px + 158, y + 5, FpUi.SEP); return; }
            case 3 -> { g.method_51433(field_22793, r.name(), px + 32, y + 3, FpUi.DIM, false); return; }
        }
        boolean head = r.type() == 0;
        // The box hover zone is the last 24 px of the 168-wide row, where the tri-state is drawn
        // at px + 148.
        boolean hvRow = ui.hover(px, y, 168, r.height());
        boolean hvBox = ui.hover(px + 142, y, 24, r.height());

        if (head) {
            boolean nearby = NEARBY.equals(r.category());
            // The nearby group uses its computed live state; real categories ask the config.
            FpMapConfig.State s = nearby ? nearbyState() : c.categoryState(r.category());
            if (hvRow) g.method_25294(px, y, px + 168, y + 16, FpUi.ROW_HOVER);
            boolean open = c.expandedCategories.contains(r.category());
            g.method_51433(field_22793, open ? "▾" : "▸", px + 6, y + 4, FpUi.DIM, false);
            // A partial category says how many of its kinds are fully on.
            int nameMax = s == FpMapConfig.State.PARTIAL && !nearby ? 70 : 120;
            g.method_51433(field_22793, MinimapHud.fit(field_22793, r.name(), nameMax), px + 16, y + 4,
                    s == FpMapConfig.State.OFF ? FpUi.DIM : FpUi.TEXT, false);
            if (s == FpMapConfig.State.PARTIAL && !nearby) {
                List<String> kinds = kindsOf(r.category());
                // Counts kinds whose own state is ON, e.g. 3/7 全開 when three of seven are ON.
                long on = kinds.stream().filter(k -> c.kindState(k) == FpMapConfig.State.ON).count();
                String n = on + "/" + kinds.size() + " 全開";
                g.method_51433(field_22793, n, px + 142 - field_22793.method_1727(n), y + 4, FpUi.DIM, false);
                ui.tip(px + 142 - field_22793.method_1727(n), y, field_22793.method_1727(n), 16,
                        on + " 種全部顯示，其他的只顯示一部分或隱藏");
            }
            FpUi.tri(g, px + 148, y + 3, tri(s), hvBox);   // tristate toggle for the whole category
            // The header is split: clicks left of px + 142 toggle expansion, clicks on the last 26
            // px toggle visibility.
            ui.hit(px, y, 142, 16, () -> {
                // remove returning false means the group was closed, so it opens; opening also
                // selects its first kind for the detail card. Expansion is saved directly, without
                // changed().
                if (!c.expandedCategories.remove(r.category())) {
                    c.expandedCategories.add(r.category());
                    List<String> kinds = kindsOf(r.category());
                    if (!kinds.isEmpty()) selectedKind = kinds.get(0);    // opening a group selects its first kind
                }
                c.save();
            });
            ui.hit(px + 142, y, 26, 16, () -> {
                if (nearby) clickNearby(); else c.clickCategory(r.category());
                changed();
            });
            ui.tip(px + 142, y, 26, 16, "點一下：整類" + (s == FpMapConfig.State.ON ? "隱藏" : "顯示"));
            return;
        }

        // A kind shows OFF whenever its category is hidden, whatever its own setting.
        boolean sel = r.kindKey().equals(selectedKind);
        boolean catOff = c.hiddenCategories.contains(r.category());
        FpMapConfig.State s = catOff ? FpMapConfig.State.OFF : c.kindState(r.kindKey());
        if (sel) {
            g.method_25294(px, y, px + 168, y + 14, FpUi.SURFACE_HI);
            g.method_25294(px, y, px + 2, y + 14, FpUi.ACCENT);
        } else if (hvRow) {
            g.method_25294(px, y, px + 168, y + 14, FpUi.ROW_HOVER);
        }

        FpMapConfig.KindInfo info = c.knownKinds.get(r.kindKey());
        if (info != null) {
            int t = info.tiered ? 1 : 0;   // tiered kinds show their tier 1 icon
            // Tiered kinds show their tier-1 icon; the 44×44 texture is drawn scaled into a 10×10
            // box.
            g.method_25302(class_10799.field_56883, IconFactory.get(info.category, info.iconFor(t, 0), t, 0, info.color).texture(),
                    px + 18, y + 2, 0, 0, 10, 10, 44, 44, 44, 44);
        }
        // Name colour: selected is bright, OFF is dim, anything else muted.
        int nameColor = sel ? FpUi.TEXT : (s == FpMapConfig.State.OFF ? FpUi.DIM : FpUi.MUTED);
        g.method_51433(field_22793, MinimapHud.fit(field_22793, r.name(), 96), px + 32, y + 3, nameColor, false);

        FpUi.tri(g, px + 148, y + 2, tri(s), hvBox);
        // The left part selects the kind for the detail card; the right part toggles it.
        ui.hit(px, y, 142, 14, () -> selectedKind = r.kindKey());
        ui.hit(px + 142, y, 26, 14, () -> {
            if (catOff) c.hiddenCategories.remove(r.category());   // toggling a kind inside a hidden category un-hides the category
            c.clickKind(r.kindKey());
            changed();
        });
    }

    private void drawKindDetail(class_332 g, int x, int y, int dw, int dh) {
        FpMapConfig c = cfg();
        FpUi.round(g, x, y, dw, dh, 2, FpUi.CARD);
        // Detail content uses 8-px padding; cwid is the inner width, 264 for dw 280.
        int px = x + 8, py = y + 8, cwid = dw - 16;

        FpMapConfig.KindInfo kind = selectedKind == null ? null : c.knownKinds.get(selectedKind);
        if (kind == null) {
            centered(g, "從左邊選一個種類", x, dw, py + 86, FpUi.MUTED);
            centered(g, "點右邊的方框可以整類開關", x, dw, py + 98, FpUi.DIM);
            hint(g, px, py, cwid, null);
            return;
        }

        // Header — icon box, name and category, kind visibility.
        FpUi.round(g, px, py, 20, 20, 2, FpUi.SURFACE_HI);
        int t0 = kind.tiered ? 1 : 0;
        g.method_25302(class_10799.field_56883, IconFactory.get(kind.category, kind.iconFor(t0, 0), t0, 0, kind.color).texture(),
                px + 1, py + 1, 0, 0, 18, 18, 44, 44, 44, 44);

        String catName = Categories.displayName(kind.category);
        // Effective visibility: the master switch and the category both override the kind's own
        // flag.
        boolean catOff = !c.enabled || c.hiddenCategories.contains(kind.category);
        boolean kindOff = catOff || c.hiddenKinds.contains(selectedKind);
        // Kinds elsewhere in the tree with the same name are set separately; say where they are.
        List<String> same = new ArrayList<>();
        // Collects the display names of categories holding another kind with the same name, for
        // the sub-line and its tip.
        for (Map.Entry<String, FpMapConfig.KindInfo> e : c.knownKinds.entrySet()) {
            if (!e.getKey().equals(selectedKind) && e.getValue().name.equals(kind.name))
                same.add(Categories.displayName(e.getValue().category));
        }
        // The category name is left out when it equals the kind name; twins elsewhere are appended
        // after a full-width space.
        String sub = catName.equals(kind.name) ? "" : catName;
        if (!same.isEmpty()) sub += (sub.isEmpty() ? "" : "　") + "「" + String.join("」「", same) + "」也有，分開設定";
        // With no sub-line the name is centred against the 20-px icon box (py + 6); otherwise name
        // and sub-line are stacked.
        if (sub.isEmpty()) {
            g.method_51433(field_22793, MinimapHud.fit(field_22793, kind.name, 180), px + 24, py + 6, FpUi.TEXT, false);
        } else {
            g.method_51433(field_22793, MinimapHud.fit(field_22793, kind.name, 180), px + 24, py, FpUi.TEXT, false);
            g.method_51433(field_22793, MinimapHud.fit(field_22793, sub, 170), px + 24, py + 11, FpUi.MUTED, false);
            if (!same.isEmpty())
                ui.tip(px + 24, py + 10, 180, 10, "「" + kind.name + "」在「" + String.join("」「", same)
                        + "」也有\n那邊的開關要另外設定");
        }
        g.method_51433(field_22793, "顯示", px + 212, py + 5, FpUi.MUTED, false);
        // Turning on clears every cause of being hidden: the kind flag, its category and the
        // master switch; turning off only hides the kind.
        ui.toggle(g, px + 240, py + 3, !kindOff, () -> {
            if (kindOff) { c.hiddenKinds.remove(selectedKind); c.hiddenCategories.remove(kind.category); c.enabled = true; }
            else c.hiddenKinds.add(selectedKind);
            changed();
        });

        // Kinds with no tier/rarity grid get only the switch above, plus a look at the icon.
        if (!kind.tiered) {
            g.method_51433(field_22793, "這個種類沒有階級與稀有度，用右上的開關控制", px, py + 32, FpUi.DIM, false);
            int cy0 = py + 56;
            g.method_51433(field_22793, "在地圖上長這樣", px, cy0, FpUi.MUTED, false);
            FpUi.round(g, px, cy0 + 14, cwid, 72, 2, FpUi.DEEP);
            // The 36×36 preview is drawn at reduced alpha while the kind is hidden.
            g.method_25293(class_10799.field_56883, IconFactory.get(kind.category, kind.iconFor(0, 0), 0, 0, kind.color).texture(),
                    px + cwid / 2 - 18, cy0 + 22, 0, 0, 36, 36, 44, 44, 44, 44, kindOff ? 0x60FFFFFF : 0xFFFFFFFF);
            centered(g, kindOff ? "（目前隱藏）" : kind.name, px, cwid, cy0 + 62, kindOff ? FpUi.DIM : FpUi.TEXT);
            // An empty priority makes hint draw nothing unless a preset is hovered.
            hint(g, px, py, cwid, "");
            return;
        }

        // ---- range rule ----
        if (!selectedKind.equals(perCellKind)) { perCellKind = selectedKind; perCell = false; }
        // rule is {tMin, tMax, rMin, isRange, visibleCount} as returned by readRule.
        int[] rule = readRule();
        // A grid that is not a range forces per-cell mode on; a range leaves the user's choice as
        // it is.
        boolean range = rule[3] == 1;

        // A grid that is not a plain range can only be shown cell by cell.
        if (!range) perCell = true;

        // The range controls are dimmed while the grid is not a plain range.
        int tMin = rule[0], tMax = rule[1], rMin = rule[2];
        // dimAll is 0 while the range controls are live, otherwise the dim colour that overrides
        // every label below.
        int dimAll = !kindOff && range ? 0 : FpUi.DIM;
        String[] pn = {"全部", "T6 以上", "有稀有度", "高稀有"};
        // Quick rules as {tMin, tMax, rMin}, parallel to pn and ptip.
        int[][] pv = {{1,8,0},{6,8,0},{4,8,1},{6,8,3}};
        String[] ptip = {"全部 T 階、全部稀有度", "只看 T6～T8（全部稀有度）",
                "只看 .1 以上（T4～T8 有稀有度的）", "只看 T6.3～T8.4"};
        g.method_51433(field_22793, "快速", px, py + 28, FpUi.MUTED, false);
        for (int i = 0; i < pn.length; i++) {
            int bx = px + 24 + i * 61, by0 = py + 24;
            // A quick rule is marked current only on a live range; with a rarity floor tMin is
            // compared as at least 4, matching the tip that T1–T3 have only .0. Example: {4, 8, 1}
            // matches 有稀有度.
            boolean cur = range && !kindOff
                    && pv[i][0] == ((rMin >= 1) ? Math.max(4, tMin) : tMin)
                    && pv[i][1] == tMax && pv[i][2] == rMin;
            boolean hv = ui.hover(bx, by0, 57, 16);
            FpUi.round(g, bx, by0, 57, 16, 2, !cur && !hv ? FpUi.SURFACE_HI : FpUi.HOVER_HI);
            if (cur) g.method_25294(bx + 4, by0 + 13, bx + 53, by0 + 15, FpUi.ACCENT);   // the current rule gets a bar
            g.method_51433(field_22793, pn[i], bx + (57 - field_22793.method_1727(pn[i])) / 2, by0 + 4, kindOff ? FpUi.DIM : FpUi.TEXT, false);
            int[] v = pv[i];
            // A quick rule always rewrites the grid as a range through applyRule, which may first
            // save an undo snapshot.
            ui.hit(bx, by0, 57, 16, () -> applyRule(v[0], v[1], v[2]));
            ui.tip(bx, by0, 57, 16, ptip[i] + (range ? "" : "\n會用範圍取代目前的逐格設定"));
        }

        field_22787.method_74187();
        // Row 0 (從) sets the low tier and row 1 (到) the high tier; each has eight 30-wide cells
        // across a 240-px track.
        for (int rowIdx = 0; rowIdx < 2; rowIdx++) {
            int ry = py + (rowIdx == 0 ? 44 : 62);
            g.method_51433(field_22793, rowIdx == 0 ? "從" : "到", px, ry + 4, FpUi.MUTED, false);
            FpUi.round(g, px + 24, ry, 240, 16, 2, FpUi.DEEP);
            for (int t = 1; t <= 8; t++) {
                int sx = px + 24 + (t - 1) * 30;
                // A tier is in range when it lies within tMin…tMax and is not below 4 while a
                // rarity floor is set.
                boolean inRange = t >= tMin && t <= tMax && !(rMin >= 1 && t < 4);
                // The 從 row highlights the effective low tier, raised to 4 when rMin ≥ 1; the 到
                // row highlights tMax; neither highlights while the grid is not a range.
                boolean sel = range && t == (rowIdx == 0 ? Math.max(tMin, rMin>=1?4:1) : tMax);
                boolean hv = ui.hover(sx, ry, 30, 16);
                if (sel) FpUi.round(g, sx + 1, ry + 1, 28, 14, 1, FpUi.HOVER_HI);
                else if (hv) FpUi.round(g, sx + 1, ry + 1, 28, 14, 1, FpUi.ROW_HOVER);
                if (t > 1) g.method_25294(sx, ry + 3, sx + 1, ry + 13, FpUi.SEP);
                if (sel) g.method_25294(sx + 4, ry + 13, sx + 26, ry + 15, FpUi.ACCENT);
                String tl = "T" + t;
                int color = dimAll != 0 ? dimAll : (inRange ? FpUi.TEXT : FpUi.DIM);
                g.method_51433(field_22793, tl, sx + (30 - field_22793.method_1727(tl)) / 2, ry + 4, color, false);
                int tt = t, ri = rowIdx;
                // clickTier re-reads the rule when clicked rather than using this frame's tMin and
                // tMax.
                ui.hit(sx, ry, 30, 16, () -> clickTier(ri, tt));
                String tip = (ri == 0 ? "從 T" + tt + " 開始顯示" : "顯示到 T" + tt + " 為止") + "\nShift＋點：只看 T" + tt;
                // T1～T3 only have .0, so a rarity floor above .0 hides them.
                if (rMin >= 1 && tt < 4) tip += "\nT1～T3 只有 .0，選了 .1 以上就不會顯示";
                if (!range) tip += "\n會用範圍取代目前的逐格設定";
                ui.tip(sx, ry, 30, 16, tip);
            }
        }

        // Rarity floor row.
        int ry = py + 80;
        g.method_51433(field_22793, "稀有", px, ry + 4, FpUi.MUTED, false);
        ui.tip(px, ry, 24, 16, ".0＝原版（沒有稀有度）\n.1～.4＝稀有度 1～4");
        FpUi.round(g, px + 24, ry, 240, 16, 2, FpUi.DEEP);
        String[] rl = {".0 以上", ".1 以上", ".2 以上", ".3 以上", ".4 以上"};
        // Five rarity floors, each 48 wide, fill the same 240 px as the tier cells.
        for (int r = 0; r <= 4; r++) {
            int sx = px + 24 + r * 48;
            boolean sel = range && r == rMin;
            boolean hv = ui.hover(sx, ry, 48, 16);
            if (sel) FpUi.round(g, sx + 1, ry + 1, 46, 14, 1, FpUi.HOVER_HI);
            else if (hv) FpUi.round(g, sx + 1, ry + 1, 46, 14, 1, FpUi.ROW_HOVER);
            if (r > 0) g.method_25294(sx, ry + 3, sx + 1, ry + 13, FpUi.SEP);
            if (sel) g.method_25294(sx + 4, ry + 13, sx + 44, ry + 15, FpUi.ACCENT);
            String lbl = rl[r];
            int color = dimAll != 0 ? dimAll : (r >= rMin ? FpUi.TEXT : FpUi.DIM);
            // Rarities above .0 get their colour dot in front of the label.
            int lw = field_22793.method_1727(lbl) + (r > 0 ? 7 : 0), lx = sx + (48 - lw) / 2;
            // The colour dot takes 5 px plus a 2-px gap, which is why lw grows by 7 and the text
            // shifts by 7.
            if (r > 0) {
                // Active dots use full colour; dimmed ones keep the RGB and drop alpha to 0x70.
                g.method_25294(lx, ry + 5, lx + 5, ry + 10, (dimAll == 0 && r >= rMin) ? RARITY_DOT[r] : (RARITY_DOT[r] & 0x00FFFFFF) | 0x70000000);
                lx += 7;
            }
            g.method_51433(field_22793, lbl, lx, ry + 4, color, false);
            int rr = r;
            // Keeps the current tier span, with a low end of at least 1, and replaces only the
            // rarity floor.
            ui.hit(sx, ry, 48, 16, () -> applyRule(Math.max(1, rule[0]), rule[1], rr));
            String tip = r == 0 ? ".0 以上＝全部，含原版（T1～T3 只有 .0）"
                    : r == 4 ? ".4 以上＝只有稀有度 4"
                    : "." + r + " 以上＝稀有度 " + r + " 以上（.0 原版不顯示）";
            if (!range) tip += "\n會用範圍取代目前的逐格設定";
            ui.tip(sx, ry, 48, 16, tip);
        }

        // ---- the grid: a preview, or clickable cell by cell ----
        g.method_25294(px, py + 99, px + cwid, py + 100, FpUi.SEP);
        g.method_51433(field_22793, perCell ? "逐格調整：點格子開關" : "結果預覽", px, py + 106,
                perCell ? FpUi.TEXT : FpUi.MUTED, false);

        // One level of undo, offered only for the kind it was taken from.
        if (selectedKind.equals(undoKind)) {
            // The undo button appears only while undoKind equals the selected kind; applying a
            // range to another kind drops it in applyRule.
            ui.button(g, field_22793, px + 128, py + 103, 52, 14, "復原逐格", FpUi.BTN_PLAIN, this::undoCells);
            ui.tip(px + 128, py + 103, 52, 14, "改回套用範圍之前的逐格設定");
        }
        g.method_51433(field_22793, "逐格", px + 212, py + 106, FpUi.MUTED, false);
        // Per-cell mode is view state only: flipping it neither saves nor calls changed().
        ui.toggle(g, px + 240, py + 104, perCell, () -> perCell = !perCell);
        ui.tip(px + 210, py + 103, 54, 14, perCell
                ? "逐格調整中：直接點下面的格子開關"
                : "打開後可以單獨開關下面每一格");

        String[] rowNames = {".4", ".3", ".2", ".1", ".0"};
        for (int j = 0; j < 5; j++) {
            // Rows run from .4 at the top to .0 at the bottom, 11 px apart, with r = 4 − j.
            int r = 4 - j, cy = py + 122 + j * 11;
            if (r > 0) g.method_25294(px, cy + 3, px + 5, cy + 8, RARITY_DOT[r]);
            g.method_51433(field_22793, rowNames[j], px + 8, cy + 2, FpUi.DIM, false);
            for (int t = 1; t <= 8; t++) {
                int cx0 = px + 24 + (t - 1) * 30;
                // Cells that Categories.cellExists rejects get a small dot and no hit area.
                if (!Categories.cellExists(t, r)) {
                    // No such cell — a small mark so the absence reads as absence.
                    g.method_25294(cx0 + 14, cy + 5, cx0 + 16, cy + 7, FpUi.SEP);
                    continue;
                }
                // A cell shows on only when the kind is effectively visible and its key is not in
                // hiddenCells.
                boolean on = !kindOff && !c.hiddenCells.contains(MarkerData.cellKey(selectedKind, t, r));
                // Hover and hits exist only in per-cell mode; otherwise the grid is a read-only
                // preview.
                boolean hv = perCell && ui.hover(cx0, cy, 30, 11);
                if (hv) g.method_25294(cx0, cy, cx0 + 30, cy + 11, FpUi.HOVER_HI);
                int bx = cx0 + 4, by = cy + 2;
                if (on) g.method_25294(bx, by, bx + 22, by + 7, 0xFF86C96F);
                else {
                    g.method_25294(bx, by, bx + 22, by + 7, FpUi.SEP);
                    g.method_25294(bx + 1, by + 1, bx + 21, by + 6, FpUi.DEEP);
                }
                if (perCell) {
                    int tt = t, rr = r;
                    ui.hit(cx0, cy, 30, 11, () -> {
                        // A cell click also unhides the kind itself; Set.remove returning false
                        // means the key was absent, so it is added, toggling the cell.
                        c.hiddenKinds.remove(selectedKind);
                        String key = MarkerData.cellKey(selectedKind, tt, rr);
                        if (!c.hiddenCells.remove(key)) c.hiddenCells.add(key);
                        changed();
                    });
                    ui.tip(cx0, cy, 30, 11, "T" + tt + "." + rr + "（" + Categories.rarityName(rr) + "）：" + (on ? "顯示" : "隱藏") + "\n點一下切換");
                }
            }
        }

        // The fixed total of 28 equals three tiers with only .0 plus five tiers with five rarities
        // each (3 + 25), as the tips describe.
        int total = 28;
        String result;
        // The first matching reason wins: master switch, hidden category, hidden kind, empty grid,
        // hand-made grid, then a wording of the range.
        if (!c.enabled) result = "所有標記的總開關關著（地圖頁）";
        else if (catOff) result = "整個「" + catName + "」隱藏中";
        else if (c.hiddenKinds.contains(selectedKind)) result = "此種類已隱藏，打開右上開關才會顯示";
        else if (rule[4] == 0) result = "目前沒有任何格子會顯示";
        else if (!range) result = "自訂（逐格）" + rule[4] + "／" + total + "：點範圍或快速會改回範圍";
        else {
            // Example: tMin 6, tMax 8, rMin 3 with 6 visible cells reads 顯示 T6.3～T8.4（6／28）.
            int from = (rMin >= 1) ? Math.max(4, tMin) : tMin;
            String n = "（" + rule[4] + "／" + total + "）";
            if (from == 1 && tMax == 8 && rMin == 0) result = "顯示全部 T1～T8" + n;
            else if (rMin == 0) result = (from == tMax ? "只顯示 T" + from : "顯示 T" + from + "～T" + tMax) + "，全部稀有度" + n;
            else if (rMin == 4) result = (from == tMax ? "只顯示 T" + from + ".4" : "顯示 T" + from + ".4～T" + tMax + ".4") + n;
            else result = (from == tMax ? "只顯示 T" + from + "." + rMin + "～T" + from + ".4" : "顯示 T" + from + "." + rMin + "～T" + tMax + ".4") + n;
        }
        g.method_51433(field_22793, MinimapHud.fit(field_22793, result, cwid), px, py + 184, kindOff ? FpUi.DIM : FpUi.TEXT, false);
        // Drawn last so the preset help replaces the bottom hint while a preset is hovered.
        if (presetHover) hint(g, px, py, cwid, null);
    }

    /** Restores the kind's per-cell settings from before the last range was applied. */
    private void undoCells() {
        // Nothing to restore without a pending snapshot.
        if (undoKind == null || undoSnapshot == null) return;
        FpMapConfig c = cfg();
        String prefix = undoKind + ":";
        // Every hidden-cell key starting with the kind and a colon is replaced by the snapshot;
        // the snapshot is then consumed, so undo works once, and per-cell mode opens to show the
        // restored grid.
        c.hiddenCells.removeIf(k -> k.startsWith(prefix));
        c.hiddenCells.addAll(undoSnapshot);
        undoKind = null; undoSnapshot = null; perCell = true;
        changed();
    }

    /** Reads the selected kind's visible cells as {tMin, tMax, rMin, isRange, cellCount}.
     *  isRange is 0 when the visible cells are not exactly a tier/rarity range;
     *  with nothing visible the result is {1, 8, 0, 0, 0}. */
    private int[] readRule() {
        FpMapConfig c = cfg();
        // Sentinels 9, 0 and 5 lie outside the real ranges, so the first visible cell replaces
        // them.
        int tMin = 9, tMax = 0, rMin = 5, count = 0;
        for (int t = 1; t <= 8; t++) {
            for (int r = 0; r <= 4; r++) {
                if (!Categories.cellExists(t, r)) continue;
                if (c.hiddenCells.contains(MarkerData.cellKey(selectedKind, t, r))) continue;
                count++;
                tMin = Math.min(tMin, t); tMax = Math.max(tMax, t); rMin = Math.min(rMin, r);
            }
        }
        if (count == 0) return new int[] {1, 8, 0, 0, 0};
        boolean same = true;
        // Second pass: the grid is a range only if every existing cell is visible exactly when it
        // lies inside the bounds. Example: T6–T8 with rarity ≥ 3 visible except T7.4 gives bounds
        // {6, 8, 3} but isRange 0.
        for (int t = 1; t <= 8 && same; t++) for (int r = 0; r <= 4; r++) {
            if (!Categories.cellExists(t, r)) continue;
            boolean want = t >= tMin && t <= tMax && r >= rMin;
            boolean vis = !c.hiddenCells.contains(MarkerData.cellKey(selectedKind, t, r));
            if (want != vis) { same = false; break; }
        }
        return new int[] {tMin, tMax, rMin, same ? 1 : 0, count};
    }

    /** Sets every cell of the selected kind to the given range. */
    private void applyRule(int tMin, int tMax, int rMin) {
        FpMapConfig c = cfg();

        // Snapshot hand-made per-cell settings before they are overwritten.
        int[] before = readRule();
        // A snapshot is taken only when the current grid is hand-made and shows something;
        // otherwise an undo kept for another kind is dropped, while one for this kind stays.
        if (before[3] == 0 && before[4] > 0) {
            String prefix = selectedKind + ":";
            undoKind = selectedKind; undoSnapshot = new HashSet<>();
            for (String k : c.hiddenCells) if (k.startsWith(prefix)) undoSnapshot.add(k);
        } else if (!selectedKind.equals(undoKind)) {
            undoKind = null;
        }

        // Rewrites every existing cell of the kind: cells inside the range become visible, all
        // others hidden. Example: (6, 8, 3) leaves 6 of 28 visible.
        for (int t = 1; t <= 8; t++) for (int r = 0; r <= 4; r++) {
            if (!Categories.cellExists(t, r)) continue;
            String k = MarkerData.cellKey(selectedKind, t, r);
            if (t >= tMin && t <= tMax && r >= rMin) c.hiddenCells.remove(k);
            else c.hiddenCells.add(k);
        }
        // Leaves per-cell mode, since the grid is now a range.
        perCell = false;
        changed();
    }

    /** Shift+click shows only that tier; otherwise the 從 row sets the low end and
     *  the 到 row the high end, moving the other end along if needed. */
    private void clickTier(int row, int t) {
        int[] rule = readRule();
        int tMin = rule[0], tMax = rule[1];
        // Keep the lowest visible rarity.
        int rMin = rule[3] == 1 ? rule[2] : rule[2];
        // Example: with tMin 3 and tMax 5, T7 in the 從 row gives 7…7, T2 in the 到 row gives 2…2,
        // and T4 in the 到 row gives 3…4.
        if (field_22787.method_74187()) { tMin = t; tMax = t; }
        else if (row == 0) { tMin = t; if (tMax < t) tMax = t; }
        else { tMax = t; if (tMin > t) tMin = t; }
        // The rarity floor is kept as read, whether or not the grid was a range.
        applyRule(tMin, tMax, rMin);
    }

    /** The hint line at the bottom of the detail card; an empty hint draws nothing. */
    private void hint(class_332 g, int px, int py, int cwid, String priority) {
        // Priority: preset help while a preset is hovered, then the caller's text, then the
        // default Shift+click help when priority is null.
        String t = presetHover ? "點：套用　Shift：覆蓋　Alt：改名　Ctrl：刪除"
                : (priority != null ? priority : "Shift＋點「從／到」的 T＝只看該階");
        if (t.isEmpty()) return;
        // Caller-supplied text is muted; the default and preset help are dimmed.
        g.method_51433(field_22793, MinimapHud.fit(field_22793, t, cwid), px, py + 186,
                priority != null && !presetHover ? FpUi.MUTED : FpUi.DIM, false);
    }

    private void centered(class_332 g, String s, int x, int w, int y, int color) {
        g.method_51433(field_22793, s, x + (w - field_22793.method_1727(s)) / 2, y, color, false);
    }

    /** Press apply / Shift+press overwrite / Alt+press rename / Ctrl+press delete. */
    private void pressPreset(int idx) {
        FpMapConfig c = cfg();
        // Guards against an index that went stale between drawing and the click.
        if (idx < 0 || idx >= c.presets.size()) return;
        FpMapConfig.Preset p = c.presets.get(idx);
        if (field_22787.method_74188()) {
            c.presets.remove(idx);
        } else if (field_22787.method_74189()) {
            // Rename returns early: it only opens the name box in rename mode, and nothing changes
            // until finishNaming.
            naming = idx; rebuildNameBox(); return;
        } else if (field_22787.method_74187()) {
            c.presets.set(idx, c.capture(p.name));
        } else {
            // The icon cache is cleared only when apply reports true.
            if (c.apply(p)) IconFactory.clear();
        }
        changed();
    }

    private void finishNaming() {
        FpMapConfig c = cfg();
        // Blank names fall back to 模板 plus the next number; a valid index renames, otherwise a new
        // preset is captured, but only while fewer than six exist.
        String name = nameBox == null ? "" : nameBox.method_1882().trim();
        if (name.isEmpty()) name = "模板" + (c.presets.size() + 1);
        if (naming >= 0 && naming < c.presets.size()) c.presets.get(naming).name = name;
        else if (c.presets.size() < 6) c.presets.add(c.capture(name));
        naming = -2;
        rebuildNameBox();
        changed();
    }

    private void flash(String msg) {
        // Null or empty messages are ignored, leaving any current toast in place.
        if (msg == null || msg.isEmpty()) return;
        toast = msg;
        toastUntil = System.currentTimeMillis() + 4000;
    }

    // ------------------------------------------------------- page: skill keys

    /** Skill key bindings, plus a read-only list of the mod's other hotkeys. */
    private void drawSkillPage(class_332 g) {
        hoverKeyBox = -1;
        // bank is true in the 5 鍵＋F mode, shown as segment 0.
        boolean bank = SkillKeysAccess.bankMode();

        List<Row> rows = new ArrayList<>();
        // Bindings are still saved when the server can't use them yet; the header says so.
        boolean sup = SkillKeysAccess.serverSupports();
        // Without server support, the header's description uses the amber warning colour through
        // descColor.
        rows.add(sup
                ? Row.section("技能按鍵設定", "哪一格放哪個技能，在伺服器的技能欄畫面改")
                : new Row(1, "技能按鍵設定", "⚠ 伺服器還不支援自訂技能按鍵：設定先存著，支援後自動生效", null, null, 0xFFF4B54A, null));
        boolean on = SkillKeysAccess.enabled();
        // The switch updates SkillKeysAccess directly, without changed(), and also aborts a
        // running capture.
        rows.add(row("自訂技能按鍵", "關掉＝照原版切快捷欄施放",
                new Ctl(20, (gfx, rx, cy) -> ui.toggle(gfx, rx - 20, cy - 6, on,
                        () -> { SkillKeysAccess.setEnabled(!on); capturing = -1; }))));

        rows.add(row("按鍵配置組", "可存多套隨時切換", profileCtl()));

        String[] modes = {"5 鍵＋F 換排", "10 格各一鍵"};
        int msw = FpUi.segWidth(field_22793, modes);
        rows.add(row("按鍵模式",
                "5 鍵＋F：放目前那排、F 換排，可另加上排鍵／10 格：每格自己一個鍵",
                new Ctl(msw, (gfx, rx, cy) -> ui.seg(gfx, field_22793, rx - msw, cy - 8, modes,
                        bank ? 0 : 1, v -> { SkillKeysAccess.setBankMode(v == 0); capturing = -1; }))));

        rows.add(Row.section("每格技能的按鍵", "點右邊的框再按想要的鍵（可加 Shift／Ctrl／Alt）；按「✕」或右鍵點框＝取消綁定"));
        // In bank mode the second half of the slots is the optional upper-row key set, under its
        // own header. Example: 10 slots → bankKeys 5, and slot 7 serves column 2, naming skills 2
        // and 7.
        int n = SkillKeysAccess.slotCount();
        int bankKeys = n / 2;
        for (int i = 0; i < n; i++) {
            if (bank && i == bankKeys)
                rows.add(Row.section("上排技能鍵（選填）", "不用按 F 切排，直接放上排那一排的技能"));
            String warn = SkillKeysAccess.warning(i);

            // In bank mode a key serves one column of both rows, so name both skills.
            String names;
            if (bank) {
                int col = i % bankKeys;
                String a = SkillKeysAccess.skillName(col);
                String b = SkillKeysAccess.skillName(col + bankKeys);
                // Names read ・A ／ B, with － for an empty side, and nothing when both are empty.
                names = a.isEmpty() && b.isEmpty() ? ""
                        : "・" + (a.isEmpty() ? "－" : a) + " ／ " + (b.isEmpty() ? "－" : b);
            } else {
                String a = SkillKeysAccess.skillName(i);
                names = a.isEmpty() ? "" : "・" + a;
            }
            // In 10-slot mode labels count rows of five: index 7 is shown as 第 2 排第 8 格.
            String label = bank ? SkillKeysAccess.slotName(i)
                    : (i < 5 ? "第 1 排第 " : "第 2 排第 ") + (i + 1) + " 格";

            // A warning becomes the description in BAD colour; the skill names follow the label as
            // the dimmed suffix.
            rows.add(new Row(0, label, warn.isEmpty() ? null : ("⚠ " + warn), keyBox(i), null, FpUi.BAD, names));
        }
        // Resetting also aborts capture; the description states the defaults the reset brings
        // back.
        rows.add(row("恢復預設", "這套改回 1～5 鍵、F 切排", button("恢復預設", FpUi.BTN_PLAIN, () -> { SkillKeysAccess.resetDefault(); capturing = -1; })));

        // ---- the mod's other hotkeys, display only ----
        String emoteKey = ScreenLinks.emoteKeyName();
        rows.add(Row.section("快捷鍵一覽", "只能查看；要改：選項 › 控制 › 按鍵綁定"));
        rows.add(row("大地圖", null, keycap(OwnMap.mapKeyName())));
        rows.add(row("小地圖拉近", null, keycap(keyName(OwnMap.zoomInKey))));
        rows.add(row("小地圖拉遠", null, keycap(keyName(OwnMap.zoomOutKey))));
        rows.add(row("追蹤標記", "在大地圖上滑鼠指著標記時按", keycap(FpMapClient.trackKeyName())));
        rows.add(row("切換標記模板", null, keycap(FpMapClient.presetKeyName())));
        // The emote row appears only when emoteKeyName is not null.
        if (emoteKey != null) rows.add(row("動作輪盤", null, keycap(emoteKey)));
        rows.add(row("開啟這個設定", null, keycap(FpMapClient.openKeyName())));

        drawRows(g, rows, X(128), Y(50), cw, bodyH);
    }

    /** Profile picker, with add (copy) and delete buttons when allowed. */
    private Ctl profileCtl() {
        // Profile names are cut to 50 px each before measuring, keeping each segment's width
        // bounded.
        String[] labels = SkillKeysAccess.profileNames().stream()
                .map(s -> MinimapHud.fit(field_22793, s, 50)).toArray(String[]::new);
        int sw = FpUi.segWidth(field_22793, labels);
        int addW = SkillKeysAccess.canAdd() ? 16 : 0;
        int delW = SkillKeysAccess.canDelete() ? field_22793.method_1727("刪除") + 12 : 0;
        // The total adds each optional button plus a 4-px gap, so drawRows can fit the label
        // beside the whole group.
        int total = sw + (addW > 0 ? addW + 4 : 0) + (delW > 0 ? delW + 4 : 0);

        return new Ctl(total, (g, rx, cy) -> {
            int x = rx - total;
            // Every profile action also clears capturing.
            ui.seg(g, field_22793, x, cy - 8, labels, SkillKeysAccess.active(),
                    i -> { SkillKeysAccess.setActive(i); capturing = -1; });
            x += sw + 4;
            if (addW > 0) {
                ui.button(g, field_22793, x, cy - 8, addW, 16, "＋", FpUi.BTN_PLAIN, () -> {
                    SkillKeysAccess.addProfile(); capturing = -1;
                    flash("已複製目前這套，改好後可以用「切換技能按鍵配置」鍵輪流切");
                });
                ui.tip(x, cy - 8, addW, 16, "複製目前這套成新的一套");
                x += addW + 4;
            }
            if (delW > 0) {
                ui.button(g, field_22793, x, cy - 8, delW, 16, "刪除", FpUi.BTN_CANCEL, () -> {
                    SkillKeysAccess.deleteActive(); capturing = -1;
                });
                ui.tip(x, cy - 8, delW, 16, "刪除目前這套配置");
            }
        });
    }

    private Ctl keyBox(int idx) {
        int bw = 56;
        // The reported width includes 18 px left of the box for the ✕ button, so the label is
        // fitted clear of it.
        return new Ctl(bw + 18, (g, rx, cy) -> {
            boolean cap = capturing == idx;
            int x = rx - bw, y = cy - 7;

            // The ✕ clears the binding; a right-click on the box does the same.
            if (!cap && SkillKeysAccess.bound(idx)) {
                ui.button(g, field_22793, x - 18, y, 14, 14, "✕", FpUi.BTN_CANCEL, () -> unbind(idx));
                ui.tip(x - 18, y, 14, 14, "取消綁定（這格不用任何鍵）");
            }

            boolean hv = ui.hover(x, y, bw, 14);
            if (hv) hoverKeyBox = idx;
            // While capturing, the box gets an accent outline and amber text; unbound slots show
            // dimmed text.
            if (cap) FpUi.round(g, x - 1, y - 1, bw + 2, 16, 2, FpUi.ACCENT);
            FpUi.round(g, x, y, bw, 14, 2, cap ? 0xFF3A2A1C : (hv ? FpUi.DEEP_HOVER : FpUi.DEEP));
            String full = cap ? "按下按鍵…" : SkillKeysAccess.keyName(idx);
            String t = MinimapHud.fit(field_22793, full, bw - 8);
            int color = cap ? 0xFFF4B54A : (SkillKeysAccess.bound(idx) ? FpUi.TEXT : FpUi.DIM);
            int tx = x + (bw - field_22793.method_1727(t)) / 2;
            g.method_51433(field_22793, t, tx, y + 3, color, false);

            // A blinking caret while waiting for a key.
            if (cap && (System.currentTimeMillis() / 500) % 2 == 0)
                g.method_25294(tx + field_22793.method_1727(t) + 1, y + 2, tx + field_22793.method_1727(t) + 2, y + 12, FpUi.ACCENT);

            // Clicking the box toggles capture for this slot; starting capture here replaces
            // capture on any other slot.
            ui.hit(x, y, bw, 14, () -> capturing = capturing == idx ? -1 : idx);
            // Show the full key name when it had to be shortened.
            if (!t.equals(full)) ui.tip(x, y, bw, 14, full);
        });
    }

    private void unbind(int idx) {
        // Shared by the ✕ button and right-click; ends any capture and confirms with a toast.
        capturing = -1;
        SkillKeysAccess.clear(idx);
        flash(SkillKeysAccess.slotName(idx) + "已取消綁定");
    }

    /** GLFW shift, ctrl, alt and super keys, left and right; they only modify the next key. */
    private static boolean isModifierKey(int k) {
        // Capture skips these so that holding a modifier before the real key keeps waiting; the
        // modifier state reaches assign through the event instead.
        return k == GLFW.GLFW_KEY_LEFT_SHIFT || k == GLFW.GLFW_KEY_RIGHT_SHIFT
                || k == GLFW.GLFW_KEY_LEFT_CONTROL || k == GLFW.GLFW_KEY_RIGHT_CONTROL
                || k == GLFW.GLFW_KEY_LEFT_ALT || k == GLFW.GLFW_KEY_RIGHT_ALT
                || k == GLFW.GLFW_KEY_LEFT_SUPER || k == GLFW.GLFW_KEY_RIGHT_SUPER;
    }

    // ------------------------------------------------------- page: combat

    /** Character motion and weapon feel; without the animation library only a warning is shown. */
    private void drawCombatPage(class_332 g) {
        FpMapConfig c = cfg();
        List<Row> rows = new ArrayList<>();

        // Every row on this page depends on emoteKeyName not being null; otherwise only the
        // warning strip is shown.
        if (ScreenLinks.emoteKeyName() != null) {
            String emoteKey = ScreenLinks.emoteKeyName();

            rows.add(Row.section("角色動作", "走路、戰鬥姿勢與表情動作"));
            rows.add(row("自訂走路與戰鬥動作", "關掉＝原版走路與姿勢，會頭暈可關",
                    toggle(c.smoothMovement, () -> c.smoothMovement = !c.smoothMovement),
                    "只影響你畫面上看到的所有人"));
            rows.add(row("武器手持版（登入器版）", "玩家親手握劍揮砍（目前霜王巨劍）",
                    toggle(c.weaponHandheld, () -> c.weaponHandheld = !c.weaponHandheld),
                    "關掉＝改回浮空劍，第一、第三人稱都是"));
            rows.add(row("沉浸式進食", "吃料理、檢視大紅時的第一人稱雙手動作",
                    toggle(c.immersiveEating, () -> c.immersiveEating = !c.immersiveEating),
                    "關掉＝原版吃東西動作（咬痕照樣有）"));
            // This row appears only when SpaCompat.detected() is true, and its description follows
            // the current value.
            if (SpaCompat.detected()) rows.add(row("偵測到 SmoothPlayerAnimations",
                    c.spaYield ? "已讓給它（我們的走路動作關閉）" : "兩邊一起用（可能打架）",
                    toggle(c.spaYield, () -> c.spaYield = !c.spaYield),
                    "開＝讓給 SmoothPlayerAnimations"));
            rows.add(row("動作輪盤", "按 " + emoteKey + " 開啟", new Ctl(52,
                    (gfx, rx, cy) -> ui.button(gfx, field_22793, rx - 52, cy - 8, 52, 16, "編輯", FpUi.BTN_PLAIN, () -> {
                // emoteEditor may return null, in which case the button does nothing.
                class_437 s = ScreenLinks.emoteEditor(this);
                if (s != null) field_22787.method_1507(s);
            }))));

            rows.add(Row.section("武器打擊感", "目前只有霜王巨劍支援（第一人稱）"));
            rows.add(row("命中停頓", "打中時劍頓一下",
                    toggle(c.frostHitStop, () -> c.frostHitStop = !c.frostHitStop)));
            rows.add(row("第一人稱額外音效", "握柄聲＋命中悶響，只有自己聽得到（揮擊、命中聲由伺服器播，不受這個開關影響）",
                    toggle(c.frostHitSound, () -> c.frostHitSound = !c.frostHitSound)));
            rows.add(row("命中畫面提示", "打中時準心四角閃一下",
                    toggle(c.frostHitMarker, () -> c.frostHitMarker = !c.frostHitMarker)));

            rows.add(Row.section("出招提示", "幫你看出招打不打得到；目前只有霜王巨劍支援"));
            rows.add(row("揮擊範圍扇形", "出招時腳下扇形（匕首、拳套、劍、斧、錘…）",
                    toggle(c.frostTelegraph, () -> c.frostTelegraph = !c.frostTelegraph)));
            rows.add(row("重擊落點圈", "第三刀／砸地前地上畫出落點圈",
                    toggle(c.frostSlamTelegraph, () -> c.frostSlamTelegraph = !c.frostSlamTelegraph)));
            rows.add(row("準心範圍小三角", "準心右下小三角亮＝有敵人在範圍內",
                    toggle(c.rangeCrosshair, () -> c.rangeCrosshair = !c.rangeCrosshair)));
            // Three-way choice stored as 0, 1 or 2 in frostPips.
            rows.add(row("可命中目標標示", "範圍內的怪腳下短弧、畫面外的箭頭",
                    seg(new String[]{"出招時", "一直", "關"}, c.frostPips, v -> c.frostPips = v)));
            rows.add(row("準心在範圍內提示", "準心兩側弧：冰藍＝打得到、灰虛線＝再靠近",
                    toggle(c.frostReach, () -> c.frostReach = !c.frostReach)));
            rows.add(row("第一人稱刀光", "揮劍時畫面上的冰藍刀光",
                    toggle(c.frostFpTrail, () -> c.frostFpTrail = !c.frostFpTrail)));
            rows.add(row("轉視角手臂延遲", "甩視角時手和劍慢半拍跟上",
                    toggle(c.frostFpViewLag, () -> c.frostFpViewLag = !c.frostFpViewLag)));
        } else {
            rows.add(Row.warn("沒有裝 Player Animation Library，動作與武器手感設定不會生效"));
        }

        drawRows(g, rows, X(128), Y(50), cw, bodyH);
    }


    // ------------------------------------------------------- page: items and chat

    /** Item tooltips, chat images and HUD options. */
    private void drawUiPage(class_332 g) {
        FpMapConfig c = cfg();
        ScreenLinks.emoteKeyName();
        List<Row> rows = new ArrayList<>();

        rows.add(Row.section("物品說明", "滑鼠指著物品時的說明框"));
        rows.add(row("精簡物品說明", "屬性排成兩欄；按住 Shift 看完整的",
                toggle(c.compactTooltip, () -> c.compactTooltip = !c.compactTooltip)));

        rows.add(Row.section("聊天", null));
        rows.add(row("聊天顯示圖片", "Discord 的圖片、GIF 直接顯示在聊天框",
                toggle(c.chatImages, () -> c.chatImages = !c.chatImages)));
        int[] imgLines = {5, 8, 12};
        // Stored line counts are 5, 8 and 12; any stored value maps to a band: up to 6 → 小, up to
        // 10 → 中, else 大.
        int imgSel = c.chatImageLines <= 6 ? 0 : c.chatImageLines <= 10 ? 1 : 2;
        rows.add(row("聊天圖片大小", "公告、Discord 圖片在聊天框的高度（新收到的圖才會套用）", seg(new String[]{"小", "中", "大"}, imgSel,
                v -> { c.chatImageLines = imgLines[v]; })));

        rows.add(Row.section("HUD", "裝備耐久小條、資訊欄（座標、FPS、延遲…）"));
        rows.add(row("裝備耐久小條", "快捷列上方每件裝備一格色條：綠＝正常、黃橘紅＝屬性下降、閃紅＝失效",
                toggle(c.durabilityBar, () -> c.durabilityBar = !c.durabilityBar)));
        rows.add(row("資訊欄", "要顯示哪些項目、放哪裡，在「調整 HUD」裡改",
                toggle(c.infoPanel, () -> c.infoPanel = !c.infoPanel)));
        // Opens the HUD editor with this screen as its parent.
        rows.add(row("調整 HUD", "直接拖曳位置、勾選項目、排順序、換大小",
                new Ctl(52, (gfx, rx, cy) -> ui.button(gfx, field_22793, rx - 52, cy - 8, 52, 16, "調整", FpUi.BTN_PLAIN,
                        () -> field_22787.method_1507(new HudEditScreen(this))))));

        drawRows(g, rows, X(128), Y(50), cw, bodyH);
    }

    // ------------------------------------------------------------- helpers

    private static String keyName(class_304 km) {
        // A null mapping gives ?, and one for which method_1415 is true gives 未設定.
        return km == null ? "?" : (km.method_1415() ? "未設定"
                : km.method_16007().getString());
    }

    // ----------------------------------------------------------- input routing

    @Override
    public boolean method_25402(class_11909 e0, boolean doubleClick) {
        // Positions are converted to virtual coordinates first, matching the hits ui registered
        // during render.
        class_11909 e = virt(e0);
        // Right-click on a key box clears that binding.
        if (page == 2 && capturing < 0 && e.method_74245() == 1 && hoverKeyBox >= 0) {
            // Only when not capturing and button 1 lands on a box hovered in the last frame.
            unbind(hoverKeyBox);
            return true;
        }
        if (page == 2 && capturing >= 0) {
            int button = e.method_74245();
            // Keeps the low three modifier bits; in GLFW's flags those are Shift, Control and Alt.
            int mods = e.comp_4797() & 7;
            // Plain left/right clicks stay the weapon's basic attacks; they need a modifier to become a skill key.
            if ((button != 0 && button != 1) || mods != 0) {
                // Any button other than 0 or 1, or any click with a modifier, binds that mouse
                // button to the slot and ends capture; the text assign returns is shown as a
                // toast.
                int idx = capturing;
                capturing = -1;
                flash(SkillKeysAccess.assign(idx, button, true, mods));
                return true;
            }
            // A plain left click on a registered hit is handled normally, so other controls stay
            // usable during capture; any other plain click only explains the rule.
            if (button == 0 && ui.click(e.comp_4798(), e.comp_4799())) return true;
            flash("左鍵／右鍵是武器普攻，要搭配 Shift／Ctrl／Alt 才能當技能鍵");
            return true;
        }
        // Base widgets such as the name box get the click first, then ui hits, and those only for
        // button 0.
        if (super.method_25402(e, doubleClick)) return true;
        return e.method_74245() == 0 && ui.click(e.comp_4798(), e.comp_4799());
    }

    @Override
    public boolean method_25403(class_11909 e, double dx, double dy) {
        // Drag deltas are divided by k along with the position.
        return super.method_25403(virt(e), dx / k, dy / k);
    }

    @Override
    public boolean method_25406(class_11909 e) {
        return super.method_25406(virt(e));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX /= k;
        mouseY /= k;
        // Each wheel step moves the kind list 32 px or the settings list 20 px; only the sign of
        // scrollY is used.
        if (page == 1 && FpUi.inside(mouseX, mouseY, kindX, kindY, kindW, kindH)) {
            kindScroll = class_3532.method_15340(kindScroll - (int) Math.signum(scrollY) * 32,
                    0, Math.max(0, kindTotal - kindH));
            return true;
        }
        // The settings list scrolls only off page 1 and only when its content overflows, so the
        // clamp's upper bound is positive.
        if (page != 1 && FpUi.inside(mouseX, mouseY, listRectX, listRectY, listRectW, listRectH)
                && listTotal > listRectH) {
            scroll = class_3532.method_15340(scroll - (int) Math.signum(scrollY) * 20, 0, listTotal - listRectH);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(class_11908 e) {
        // While capturing, every key is consumed; modifier keys and keys reported as -1 leave
        // capture waiting.
        if (page == 2 && capturing >= 0) {
            int key = e.comp_4795();
            int idx = capturing;
            if (key == GLFW.GLFW_KEY_ESCAPE) {     // esc cancels the capture, not the screen
                capturing = -1;
            } else if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) { // backspace / delete clears the slot
                capturing = -1;
                // Backspace and Delete clear the slot without a toast.
                SkillKeysAccess.clear(idx);
            } else if (!isModifierKey(key) && key != -1) {
                capturing = -1;
                // The event's modifiers are passed along, so a key pressed with Shift binds as
                // that combination.
                flash(SkillKeysAccess.assign(idx, key, false, e.comp_4797()));
            }
            return true;
        }
        // Enter and keypad enter save the name; escape cancels naming instead of
        // reaching the screen.
        if (nameBox != null && nameBox.method_25370()) {
            if (e.comp_4795() == GLFW.GLFW_KEY_ENTER || e.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) { finishNaming(); return true; }
            if (e.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { naming = -2; rebuildNameBox(); return true; }
        }
        return super.method_25404(e);
    }

    @Override
    public void method_25419() {
        // Saving here covers every close that goes through method_25419, including the ✕ button.
        cfg().save();
        field_22787.method_1507(parent);
        // HudScale.refreshAvoid runs after the parent screen has been set.
        HudScale.refreshAvoid();
    }

    /** Dev-launch deep link: open a specific page and kind. */
    public void devPage(int p, String kind) {
        // Jumps straight to a page; a given kind is selected and its category expanded so its row
        // shows in the tree.
        page = p;
        scroll = 0;
        if (kind != null) {
            selectedKind = kind;
            FpMapConfig.KindInfo info = cfg().knownKinds.get(kind);
            if (info != null) cfg().expandedCategories.add(info.category);
        }
        rebuildNameBox();
    }

    /**
     * Sets the list scroll directly; drawRows clamps it on the next frame.
     */
    public void devScroll(int px) { scroll = px; }

    /**
     * Starts key capture on slot idx as if its box had been clicked.
     */
    public void devCapture(int idx) { capturing = idx; }
}
