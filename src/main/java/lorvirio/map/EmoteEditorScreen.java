/*
 * Screen for arranging the emote wheel: the left side shows one page of slots as a wheel preview
 * plus a two-column slot grid, and the right side shows a filterable, scrollable grid of every
 * emote not in the hidden category. All clickable areas are Btn records built only by layout().
 * layout() runs again after every page, slot, tab, scroll or assignment change, so fills and
 * labels match the current state. The render method draws the panels and then those buttons, and
 * the click handler runs the first button hit. Slot edits go into the list from Emotes.slots()
 * through index(), and save() follows each edit and the close.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * 玩家自訂動作輪盤:左 = 各頁的輪盤畫面(8 個方向)與格子、
 * 右 = 動作列表(分類分頁 + 滾輪捲動)。點左邊格子 = 選定要指派的方向;
 * 點右邊動作 = 填進那個方向(同一頁裡相同動作自動互換,不會放重)。
 * 同一個動作可以放在多個頁。
 */
final class EmoteEditorScreen extends class_437 {

    private static final int TEXT = 0xFFF4E9D8, MUTED = 0xFFB5A089, DIM = 0xFF7D6A57;
    private static final int GOLD = 0xFFF4B54A;
    private static final int PANEL = 0xEA1A130F, LINE = 0xFF3D2C20, LINE2 = 0xFF5A3F2A;
    private static final int BOX = 0x8C0E0A08;
    private static final int GRAY = 0xFF3A3530, GRAY_H = 0xFF4A443D;
    private static final int GREEN = 0xFF3F7D3A, GREEN_H = 0xFF4F9A48;
    private static final int RED = 0xFF8A3A33, RED_H = 0xFFA5473E;
    private static final int ORANGE = 0xFFE8862F, ORANGE_H = 0xFFF09440;

    /* 右側動作列表分類分頁:key "" = 全部 */
    private static final String[][] TABS = {
            {"", "全部"}, {"greet", "招呼"}, {"mood", "情緒"}, {"pose", "姿勢"},
            {"dance", "舞蹈"}, {"parkour", "跑酷"}, {"meme", "迷因"}, {"pair", "雙人"},
    };
    private static final int LOCKED_BG = 0x14000000; // 鎖住的動作:壓暗

    /**
     * Screen that method_25419 switches back to after saving.
     */
    private final class_437 parent;
    /**
     * page picks which block of slots is shown; slot is the selected direction on that page, and
     * it drives both the wheel highlight's rotation and where assign() writes.
     */
    private int page, slot;
    /**
     * Holds a TABS key; the empty key matches every category except hidden.
     */
    private String tab = "";
    /**
     * scroll counts whole rows of the emote grid, not pixels; layout() recomputes maxScroll and
     * clamps scroll into 0..maxScroll.
     */
    private int scroll, maxScroll;
    private int gridLeft, gridRight, gridTop, gridBottom; // 右側動作格的範圍(滾輪捲動用)

    /**
     * Button hit box plus its draw style and click action; hover is the fill used while the
     * pointer is inside, and outline picks a full border instead of a top highlight line.
     */
    private record Btn(int x, int y, int w, int h, int color, int hover, String label, int labelColor,
            boolean outline, Runnable action) {
        /**
         * Half-open test: the right and bottom edges count as outside, so buttons that touch never
         * both report a hit.
         */
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Geometry filled in by layout() and read again by the render method.
     */
    private int px, py, pw, ph, bodyTop, bodyBottom, leftW, wheelSize, wheelX, wheelY;

    EmoteEditorScreen(class_437 parent, int page) {
        super(class_2561.method_43470("動作輪盤設定"));
        this.parent = parent;
        this.page = page;
    }

    @Override
    protected void method_25426() {
        layout();
    }

    /** 所有頁的格子(每頁 8 格) */
    private List<String> slots() {
        return Emotes.slots();
    }

    /**
     * Maps a slot of the current page to its position in the flat list; with 8 slots per page,
     * page 2 slot 3 is index 19.
     */
    private int index(int s) {
        return page * Emotes.SLOTS_PER_PAGE + s;
    }

    private void layout() {
        buttons.clear();
        // Width is capped at 470 and the panel's right edge sits at 80% of the screen width; a
        // 600-wide screen gives pw = min(480 - 12, 470) = 468 and px = max(8, 480 - 468) = 12.
        pw = Math.min((int) (field_22789 * 0.80F) - 12, 470);
        // Height is capped at 270 and centred; a 300-high screen gives ph = 270 and py = 15.
        ph = Math.min(field_22790 - 16, 270);
        px = Math.max(8, (int) (field_22789 * 0.80F) - pw);
        py = (field_22790 - ph) / 2;
        bodyTop = py + 24;
        bodyBottom = py + ph - 28;

        add(px + 6, py + 5, 46, 14, GRAY, GRAY_H, "← 關閉", TEXT, false, this::method_25419);

        /* --- 左:頁籤 + 輪盤 + 格子 --- */
        leftW = (int) (pw * 0.42F);
        int lx = px + 8, lw = leftW - 8;
        int pageY = bodyTop + 6;
        // Every page button takes the width of one sample label, so all page buttons are the same
        // size.
        int pbw = field_22793.method_1727("第 2 頁") + 8;
        for (int p = 0; p < Emotes.PAGES; p++) { // 四頁
            int pp = p;
            boolean on = p == page;
            // Switching page keeps slot, so the same direction stays selected on the new page.
            add(lx + 6 + p * (pbw + 4), pageY + 12, pbw, 12, on ? ORANGE : GRAY, on ? ORANGE_H : GRAY_H,
                    "第 " + (p + 1) + " 頁", on ? 0xFF2A1406 : MUTED, false, () -> {
                        page = pp;
                        layout();
                    });
        }

        // 動作格排成兩欄,輪盤大小依剩下的高度決定
        int slotCols = 2;
        // Ceiling division; 8 slots in 2 columns give 4 rows, i.e. 4 * 17 - 3 = 65 pixels of slot
        // grid.
        int slotRows = (Emotes.SLOTS_PER_PAGE + slotCols - 1) / slotCols;
        int slotH = 14, slotGap = 3;
        int slotsH = slotRows * (slotH + slotGap) - slotGap;
        int avail = bodyBottom - 6 - (pageY + 30) - slotsH - 8;
        // The wheel gets the height left between the page buttons and the slot grid, capped by the
        // column width minus 12 and clamped to 48..120.
        wheelSize = Math.max(48, Math.min(Math.min(lw - 12, avail), 120));
        wheelX = lx + (lw - wheelSize) / 2;
        wheelY = pageY + 30;
        int sy = wheelY + wheelSize + 6;
        int sw = (lw - 12 - (slotCols - 1) * slotGap) / slotCols;
        List<String> s = slots();
        for (int i = 0; i < Emotes.SLOTS_PER_PAGE; i++) {
            int ii = i;
            int bx = lx + 6 + (i % slotCols) * (sw + slotGap);
            int by = sy + (i / slotCols) * (slotH + slotGap);
            String id = s.get(index(i));
            String label = (i + 1) + " " + (id.isEmpty() ? "－" : Emotes.nameOf(id));
            // The selected slot gets the orange tint; clicking a slot only selects it, and its
            // content changes through assign().
            add(bx, by, sw, slotH, i == slot ? 0x33E8862F : 0x08FFFFFF, 0x22FFFFFF,
                    label, id.isEmpty() ? DIM : TEXT, true, () -> {
                        slot = ii;
                        layout();
                    });
        }

        /* --- 右:動作列表(分類分頁 + 網格;滑鼠滾輪捲整排) --- */
        int rx = px + leftW + 6, rw = pw - leftW - 14;
        int tx = rx + 6, ty = bodyTop + 18;
        // 分頁按鈕的 pad 依可用寬度收放(4~10)
        int textW = 0;
        for (String[] t : TABS) {
            textW += field_22793.method_1727(t[1]);
        }
        // pad is the spare width per tab after all label widths and the 3-pixel gaps, clamped to
        // 4..10.
        int pad = Math.max(4, Math.min(10, (rw - 12 - textW - (TABS.length - 1) * 3) / TABS.length));
        for (String[] t : TABS) {
            int tw = field_22793.method_1727(t[1]) + pad;
            boolean on = t[0].equals(tab);
            add(tx, ty, tw, 13, on ? ORANGE : GRAY, on ? ORANGE_H : GRAY_H, t[1],
                    on ? 0xFF2A1406 : MUTED, false, () -> {
                        tab = t[0];
                        // Reset because a different filter has a different number of rows.
                        scroll = 0;
                        layout();
                    });
            tx += tw + 3;
        }
        int gx = rx + 6, gy = ty + 18;
        int cols = 4, gap = 4;
        int cw = (rw - 12 - gap * (cols - 1)) / cols;
        int chh = 20;
        // Stored for the wheel handler, which scrolls only while the pointer is over this region
        // of the right panel.
        gridLeft = rx;
        gridRight = rx + rw;
        gridTop = gy;
        gridBottom = bodyBottom - 14;
        // Number of rows that fit, at least 1; 100 pixels of grid height gives (100 + 4) / 24 = 4
        // rows.
        int rows = Math.max(1, (gridBottom - gy + gap) / (chh + gap));
        List<Emotes.Emote> list = new ArrayList<>();
        for (Emotes.Emote e : Emotes.ALL.values()) {
            if ("hidden".equals(e.category())) {
                continue; // 藏起來的不放進編輯器
            }
            if (tab.isEmpty() || tab.equals(e.category())) {
                list.add(e);
            }
        }
        // Total rows minus visible rows; 18 emotes in 4 columns make 5 rows, so with 4 visible
        // maxScroll is 1. The clamp covers a list or window that shrank since the last layout.
        maxScroll = Math.max(0, (list.size() + cols - 1) / cols - rows);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // Only emotes in the visible row window get buttons; kk is the position inside that
        // window, so the first visible row is drawn at gy.
        for (int k = scroll * cols; k < list.size() && k < (scroll + rows) * cols; k++) {
            Emotes.Emote e = list.get(k);
            int kk = k - scroll * cols;
            int bx = gx + (kk % cols) * (cw + gap);
            int by = gy + (kk / cols) * (chh + gap);
            boolean inWheel = inThisPage(e.id());
            // 鎖住的:底色壓暗,名稱後面加上解鎖提示
            boolean lock = Emotes.isLocked(e.id());
            String label = lock ? e.name() + " " + Emotes.lockShort(e.id())
                    : (Emotes.isPair(e.id()) ? "雙人·" : "") + e.name();
            // The green tint for emotes already on this page wins over the locked dimming, and
            // render draws the green outline by matching this exact colour; locked emotes can
            // still be clicked and assigned.
            add(bx, by, cw, chh, inWheel ? 0x223F7D3A : lock ? LOCKED_BG : 0x08FFFFFF, 0x22E8862F,
                    label, lock ? DIM : TEXT, true, () -> assign(e.id()));
        }

        /* --- 底部 --- */
        int fy = py + ph - 22;
        // Goes through assign(""), which skips the swap and does not advance the selection.
        add(px + 8, fy, 56, 15, RED, RED_H, "清空這格", TEXT, false, () -> assign(""));
        // Replaces the whole slot list, every page, with the defaults, not just the current page.
        add(px + 68, fy, 56, 15, GRAY, GRAY_H, "恢復預設", TEXT, false, () -> {
            List<String> l = slots();
            l.clear();
            l.addAll(Emotes.DEFAULT_SLOTS);
            save();
            layout();
        });
        add(px + pw - 54, fy, 46, 15, GREEN, GREEN_H, "完成", TEXT, false, this::method_25419);
    }

    /** 這個動作在「現在看的這一頁」的 8 格裡有沒有——決定右邊列表那格要不要亮綠框 */
    private boolean inThisPage(String id) {
        List<String> s = slots();
        for (int i = 0; i < Emotes.SLOTS_PER_PAGE; i++) {
            if (s.get(index(i)).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** 把點到的動作填進選定的方向,依序跳到下一格 */
    private void assign(String id) {
        List<String> s = slots();
        if (!id.isEmpty()) {
            // Any other slot on this page holding the same id receives what the selected slot
            // held, so the two swap: slot 0 = A, slot 3 = B, assigning B to slot 0 leaves slot 3 =
            // A. Other pages are not checked, so one emote can sit on several pages.
            for (int i = 0; i < Emotes.SLOTS_PER_PAGE; i++) {
                if (i != slot && s.get(index(i)).equals(id)) {
                    s.set(index(i), s.get(index(slot))); // 互換,不放重
                }
            }
        }
        s.set(index(slot), id);
        // Advances only after a non-empty assignment and stops at direction 7, so clearing keeps
        // the same slot selected.
        if (slot < 7 && !id.isEmpty()) {
            slot++;
        }
        save();
        layout();
    }

    private void save() {
        FpMapClient.config().save();
    }

    private void add(int x, int y, int w, int h, int color, int hover, String label,
            int labelColor, boolean outline, Runnable action) {
        buttons.add(new Btn(x, y, w, h, color, hover, label, labelColor, outline, action));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);

        g.method_25294(px, py, px + pw, py + ph, PANEL);
        border(g, px, py, pw, ph, LINE2);
        corners(g, px, py, pw, ph);
        g.method_25294(px + 1, py + 1, px + pw - 1, py + 23, 0x990C0907);
        g.method_25294(px + 1, py + 23, px + pw - 1, py + 24, LINE);
        g.method_51433(field_22793, "動作輪盤設定", px + 58, py + 8, TEXT, false);
        // 標題右邊一條漸淡的金色線
        int ornX = px + 58 + field_22793.method_1727("動作輪盤設定") + 8;
        // The line fades by 3 alpha steps per pixel: i = 0 is opaque, i = 79 has alpha 18. It
        // stops after 80 pixels or 10 pixels before the panel's right edge.
        for (int i = 0; i < 80 && ornX + i < px + pw - 10; i++) {
            g.method_25294(ornX + i, py + 12, ornX + i + 1, py + 13,
                    (0xF4B54A | (((255 - i * 3) << 24)) & 0xFF000000));
        }

        // 兩個內凹面板
        int rx = px + leftW + 6, rw = pw - leftW - 14;
        g.method_25294(px + 8, bodyTop + 2, px + leftW, bodyBottom, BOX);
        border(g, px + 8, bodyTop + 2, leftW - 8, bodyBottom - bodyTop - 2, LINE);
        g.method_25294(rx, bodyTop + 2, rx + rw, bodyBottom, BOX);
        border(g, rx, bodyTop + 2, rw, bodyBottom - bodyTop - 2, LINE);

        g.method_51433(field_22793, "我的輪盤", px + 14, bodyTop + 7, GOLD, false);
        g.method_51433(field_22793, "全部動作", rx + 6, bodyTop + 7, GOLD, false);

        // 左邊:這頁的輪盤樣子(跟動作輪盤同一套貼圖,選定的格子發亮)
        g.method_25302(class_10799.field_56883, EmoteWheelScreen.BASE, wheelX, wheelY, 0.0F, 0.0F,
                wheelSize, wheelSize, 256, 256, 256, 256);
        // The highlight texture is rotated around the wheel centre by slot * 45 degrees, so 8
        // slots cover the full circle; push and pop keep the rotation off later draws.
        g.method_51448().pushMatrix();
        g.method_51448().translate(wheelX + wheelSize / 2.0F, wheelY + wheelSize / 2.0F);
        g.method_51448().rotate((float) Math.toRadians(slot * 45)); // 亮光轉到選定的方向
        g.method_25302(class_10799.field_56883, EmoteWheelScreen.HOT,
                -wheelSize / 2, -wheelSize / 2, 0.0F, 0.0F, wheelSize, wheelSize, 256, 256, 256, 256);
        g.method_51448().popMatrix();
        // Drawn after the rotated highlight so the centre sits on top, unrotated.
        g.method_25302(class_10799.field_56883, EmoteWheelScreen.CENTER, wheelX, wheelY, 0.0F, 0.0F,
                wheelSize, wheelSize, 256, 256, 256, 256);
        // 中央標選定號碼
        String centerName = String.valueOf(slot + 1);
        g.method_51433(field_22793, centerName, wheelX + wheelSize / 2 - field_22793.method_1727(centerName) / 2,
                wheelY + wheelSize / 2 - 4, GOLD, false);

        // 按鈕
        for (Btn b : buttons) {
            boolean hover = b.hit(mouseX, mouseY);
            g.method_25294(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(),
                    hover ? b.hover() : b.color());
            if (b.outline()) {
                // A green outline appears only when the fill equals the tint layout() gives emotes
                // already on this page.
                border(g, b.x(), b.y(), b.w(), b.h(),
                        hover ? GOLD : b.color() == 0x223F7D3A ? GREEN : LINE);
            } else {
                g.method_25294(b.x(), b.y(), b.x() + b.w(), b.y() + 1, 0x30FFFFFF);
            }
            String label = b.label();
            int maxW = b.w() - 4;
            // Drops one character at a time until the label fits the width minus 4; at least one
            // character is kept even when it still overflows.
            while (field_22793.method_1727(label) > maxW && label.length() > 1) {
                label = label.substring(0, label.length() - 1);
            }
            g.method_51433(field_22793, label, b.x() + (b.w() - field_22793.method_1727(label)) / 2,
                    b.y() + (b.h() - 8) / 2, b.labelColor(), false);
        }

        // 底部按鈕之間的按鍵提示,放不下就不畫
        String keyName = FpMapClient.emoteKey == null ? "B"
                : FpMapClient.emoteKey.method_16007().getString();
        String hint = "開輪盤：" + keyName + "（選項 → 控制 可改）";
        // The hint starts just right of the restore button, which ends at px + 124, and must end 6
        // pixels before the Done button at px + pw - 54.
        int hintX = px + 8 + 122;
        int hintMax = (px + pw - 60) - hintX;
        if (field_22793.method_1727(hint) <= hintMax) {
            g.method_51433(field_22793, hint, hintX, py + ph - 18, MUTED, false);
        }
        String legend = "§a綠框§7＝這頁已放入　灰字＝玩越久解鎖"
                + (maxScroll > 0 ? "　滾輪捲動 " + (scroll + 1) + "/" + (maxScroll + 1) : "");
        while (field_22793.method_1727(legend) > rw - 12 && legend.length() > 1) {
            legend = legend.substring(0, legend.length() - 1);
        }
        g.method_51433(field_22793, legend, rx + 6, bodyBottom - 11, MUTED, false);

    }

    /**
     * Four 1-pixel strips drawn inside the w by h box; the corners are painted twice.
     */
    private static void border(class_332 g, int x, int y, int w, int h, int c) {
        g.method_25294(x, y, x + w, y + 1, c);
        g.method_25294(x, y + h - 1, x + w, y + h, c);
        g.method_25294(x, y, x + 1, y + h, c);
        g.method_25294(x + w - 1, y, x + w, y + h, c);
    }

    // 四角各截一小段金色
    private static void corners(class_332 g, int x, int y, int w, int h) {
        int a = 12, c = GOLD;
        g.method_25294(x, y, x + a, y + 1, c);
        g.method_25294(x, y, x + 1, y + a, c);
        g.method_25294(x + w - a, y, x + w, y + 1, c);
        g.method_25294(x + w - 1, y, x + w, y + a, c);
        g.method_25294(x, y + h - 1, x + a, y + h, c);
        g.method_25294(x, y + h - a, x + 1, y + h, c);
        g.method_25294(x + w - a, y + h - 1, x + w, y + h, c);
        g.method_25294(x + w - 1, y + h - a, x + w, y + h, c);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Only button 0 triggers buttons; every other button falls through to the superclass.
        if (event.method_74245() == 0) {
            // Iterates a copy because each action calls layout(), which clears and refills buttons
            // mid-loop; where buttons overlap, the one added first wins.
            for (Btn b : List.copyOf(buttons)) {
                if (b.hit(event.comp_4798(), event.comp_4799())) {
                    b.action().run();
                    return true;
                }
            }
        }
        return super.method_25402(event, doubleClick);
    }

    // 滑鼠滾輪捲動右側動作列表
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll > 0 && mouseX >= gridLeft && mouseX < gridRight
                && mouseY >= gridTop && mouseY < gridBottom && scrollY != 0) {
            // One row per wheel event whatever its size; negative scrollY moves down the list.
            scroll = Math.max(0, Math.min(maxScroll, scroll + (scrollY < 0 ? 1 : -1)));
            layout();
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25419() {
        // Both the Close and Done buttons route here, so leaving through either one saves.
        save();
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
