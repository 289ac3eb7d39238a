/*
 * Builds a settings panel for ten skill key slots across up to MAX_PROFILES profiles, as a list of
 * Btn records plus Row positions that layout() rebuilds from SkillKeys state after each change.
 * Clicking a key box stores its slot in capturing; the next key or mouse press then goes through
 * assign, which writes the Bind into the active profile, clears that bind from other slots, saves
 * and lays out again. The render pass reads the geometry that layout() cached, so layout() has to
 * run before the first draw. The bottom hint line shows a timed toast first, then a hover warning,
 * then fixed instructions.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * 技能按鍵設定：10 個技能格各自設鍵，或切成「1~5 鍵＋F 切排」模式（可另設上排鍵）；
 * 最多 4 套配置，可新增（複製目前的）、刪除、恢復預設。
 */
final class SkillKeysScreen extends class_437 {

    /**
     * Colours are packed ARGB with alpha in the top byte, so PANEL, BOX and the hover tints below
     * are partly transparent.
     */
    private static final int TEXT = 0xFFF4E9D8;
    private static final int MUTED = 0xFFB5A089;
    private static final int DIM = 0xFF7D6A57;
    private static final int GOLD = 0xFFF4B54A;
    private static final int WARN = 0xFFFF7A66;

    private static final int PANEL = 0xEA1A130F;
    private static final int LINE = 0xFF3D2C20;
    private static final int LINE2 = 0xFF5A3F2A;
    private static final int BOX = 0x8C0E0A08;
    private static final int GRAY = 0xFF3A3530;
    private static final int GRAY_H = 0xFF4A443D;
    private static final int GREEN = 0xFF3F7D3A;
    private static final int GREEN_H = 0xFF4F9A48;
    private static final int RED = 0xFF8A3A33;
    private static final int RED_H = 0xFFA5473E;
    private static final int ORANGE = 0xFFE8862F;
    private static final int ORANGE_H = 0xFFF09440;
    private static final int TEAL = 0xFF2E6B66;
    private static final int TEAL_H = 0xFF3A847E;

    /**
     * Clickable rectangle drawn by the render loop; action runs on a left click, and outline picks
     * the bordered key-box style instead of a filled button with a top highlight.
     */
    private record Btn(int x, int y, int w, int h, int color, int hover, String label, int labelColor,
                       boolean outline, Runnable action) {
        boolean hit(double mx, double my) {
            // Half-open bounds: a point exactly at x + w or y + h misses, so boxes that touch
            // never both match.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Screen position of one slot row; index is the slot, card 0 holding 0 to 4 and card 1 holding
     * 5 to 9, and the render pass draws the number, names and warning from it.
     */
    private record Row(int index, int x, int y, int w) {}

    private final class_437 parent;
    private final List<Btn> buttons = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * Recomputed by layout(); it also decides through twoLine() whether warnings get their own
     * line.
     */
    private int rowH = 27;

    /**
     * Slot index waiting for a key, or -1 when idle; any value of 0 or more makes the key and
     * mouse handlers consume input.
     */
    private int capturing = -1;
    private String toast = "";
    /**
     * Deadline in System.currentTimeMillis milliseconds; the toast text shows until then.
     */
    private long toastUntil;

    /**
     * Panel geometry cached by layout() for the render pass and the hover tests.
     */
    private int px, py, pw, ph, bodyTop, bodyBottom, listTop;

    SkillKeysScreen(class_437 parent) {
        super(class_2561.method_43470("技能按鍵設定"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // nameAt returns an empty string for missing or null entries, so drawing does not depend
        // on names already being present.
        SkillKeys.requestNames();
        layout();
    }

    /**
     * Rebuilds every button and row from scratch, clearing both lists first so nothing is
     * duplicated; the lambdas capture the data and profile read here, which is why each edit ends
     * with another layout().
     */
    private void layout() {
        buttons.clear();
        rows.clear();
        var data = SkillKeys.data();
        var prof = SkillKeys.profile();

        // 面板靠在畫面 80% 寬度處的左側
        pw = Math.min((int) (field_22789 * 0.8f) - 12, 470);
        ph = Math.min(field_22790 - 16, 262);
        px = Math.max(8, (int) (field_22789 * 0.8f) - pw);
        py = (field_22790 - ph) / 2;
        bodyTop = py + 24;
        bodyBottom = py + ph - 28;

        add(px + 6, py + 5, 46, 14, GRAY, GRAY_H, "← 關閉", TEXT, false, this::method_25419);

        // 配置分頁列（＋新增會複製目前的配置）
        int x = px + 10;
        int y = bodyTop + 6;
        for (int i = 0; i < data.profiles.size(); i++) {
            // Copy of i for the lambda, because the loop variable is not effectively final.
            int ii = i;
            boolean on = i == data.active;
            String name = data.profiles.get(i).name;
            int w = Math.min(70, field_22793.method_1727(name) + 12);
            add(x, y, w, 13, on ? ORANGE : GRAY, on ? ORANGE_H : GRAY_H, name, on ? 0xFF2A1406 : MUTED, false, () -> {
                data.active = ii;
                // Switching profile cancels any capture so a key is not written into a slot of the
                // newly active profile.
                capturing = -1;
                changed();
            });
            x += w + 4;
        }
        if (data.profiles.size() < SkillKeys.MAX_PROFILES) {
            add(x, y, 40, 13, GREEN, GREEN_H, "＋新增", TEXT, false, () -> {
                // The name uses the size before adding: with 2 profiles the copy is called 配置 3,
                // and the next line makes it active.
                data.profiles.add(prof.copy("配置 " + (data.profiles.size() + 1)));
                data.active = data.profiles.size() - 1;
                changed();
                flash("已複製目前配置，改好後可用「切換技能按鍵配置」鍵輪流切");
            });
            x += 44;
        }
        // Delete only appears with more than one profile, so at least one always remains.
        if (data.profiles.size() > 1) {
            add(x, y, 52, 13, RED, RED_H, "刪除這套", TEXT, false, () -> {
                data.profiles.remove(data.active);
                // Removing index 2 of 3 leaves active at 1; removing index 0 keeps 0, which now
                // holds the former second profile.
                data.active = Math.max(0, data.active - 1);
                changed();
            });
        }

        // 總開關與模式開關（同一排）
        int y2 = y + 18;
        add(px + 10, y2, 96, 13, TEAL, TEAL_H, data.enabled ? "自訂按鍵：開" : "自訂按鍵：關", TEXT, false, () -> {
            // The master switch lives on data and covers every profile, while bankMode below
            // belongs to the current profile only.
            data.enabled = !data.enabled;
            capturing = -1;
            changed();
        });
        add(px + 110, y2, 132, 13, TEAL, TEAL_H, prof.bankMode ? "模式：1~5 鍵＋F 切排" : "模式：10 格各自一鍵", TEXT, false, () -> {
            prof.bankMode = !prof.bankMode;
            capturing = -1;
            changed();
            flash(prof.bankMode ? "1~5 鍵放「目前那排」、F 切換兩排；右邊可另設上排鍵，不用切排"
                    : "10 格每格自己一個鍵，不用再按 F 切排");
        });

        // 列表區：兩張卡片各 5 列，列高依剩餘空間在 14~27 之間縮放
        listTop = y2 + 20;
        // With ph = 262, listTop is py + 68 and bodyBottom py + 234, giving (234 - 4 - 68 - 16) /
        // 5 = 29, clamped to 27; with ph = 184 it gives 68 / 5 = 13, raised to 14.
        rowH = Math.max(14, Math.min(27, (bodyBottom - 4 - listTop - 16) / 5));
        int cards = 2;
        int gap = 6;
        // Two equal cards across the panel minus 10 px margins and one 6 px gap: pw 470 gives (470
        // - 20 - 6) / 2 = 222. The render pass repeats this formula, so both must change together.
        int cw = (pw - 20 - gap * (cards - 1)) / cards;
        for (int c = 0; c < cards; c++) {
            int cx = px + 10 + c * (cw + gap);
            for (int r = 0; r < 5; r++) {
                int index = c * 5 + r;
                int ry = listTop + 14 + r * rowH;
                rows.add(new Row(index, cx, ry, cw));
                var b = prof.slots[index];
                boolean cap = capturing == index;
                String label = cap ? "按下想要的鍵…" : SkillKeys.displayName(b);
                int bw = keyBoxW(cw);
                // The warning colour is used only in single-line rows, because with twoLine() the
                // warning is printed under the row; otherwise bound keys use TEXT and unbound ones
                // DIM.
                int labelColor = cap ? GOLD : !twoLine() && !warning(prof, index).isEmpty() ? WARN : b.bound() ? TEXT : DIM;
                // Box height is capped at 13 and kept at least one pixel under rowH.
                add(cx + cw - bw - 6, ry + 1, bw, Math.min(13, rowH - 1),
                        cap ? 0x55E8862F : 0x08FFFFFF, 0x22E8862F, label, labelColor, true, () -> {
                            // Clicking the capturing box again cancels; clicking another box moves
                            // the capture to it.
                            capturing = capturing == index ? -1 : index;
                            layout();
                        });
            }
        }

        int fy = py + ph - 22;
        add(px + 8, fy, 56, 15, GRAY, GRAY_H, "恢復預設", TEXT, false, () -> {
            // Only bankMode and slots are reset; the profile keeps its name and its place in the
            // list.
            var d = SkillKeys.defaultProfile(prof.name);
            prof.bankMode = d.bankMode;
            prof.slots = d.slots;
            capturing = -1;
            changed();
        });
        add(px + pw - 54, fy, 46, 15, GREEN, GREEN_H, "完成", TEXT, false, this::method_25419);
    }

    private static int keyBoxW(int cardW) {
        // Two fifths of the card, at most 96: a 222-wide card gives 88.
        return Math.min(96, cardW * 2 / 5);
    }

    private boolean twoLine() {
        // Rows of 22 to 27 px have room for a second line; at 14 to 21 warnings move to the hover
        // hint.
        return rowH >= 22;
    }

    /** 這格的衝突警告：跟其他格同鍵，或會擋掉既有的按鍵；沒有衝突回空字串。 */
    private static String warning(SkillKeys.Profile prof, int index) {
        int dup = SkillKeys.duplicateOf(prof, index);
        // duplicateOf yields a one-based slot number with 0 meaning none, hence dup - 1 for the
        // name.
        if (dup > 0) {
            return "跟" + SkillKeys.slotName(prof, dup - 1) + "同鍵";
        }
        var b = prof.slots[index];
        var blocked = SkillKeys.blocked(b);
        if (blocked.isEmpty()) {
            return "";
        }
        // The modifier note is appended only when the bind carries modifiers.
        return "會擋掉：" + String.join("、", blocked)
                + (b.mods != 0 ? "（按住組合鍵時）" : "");
    }

    /**
     * Starts a capture directly; index must be -1 or a valid slot, since assign indexes prof.slots
     * with it.
     */
    void devCapture(int index) {
        capturing = index;
        layout();
    }

    /**
     * Every edit saves before laying out again, so labels always reflect the stored state.
     */
    private void changed() {
        SkillKeys.save();
        layout();
    }

    private void flash(String msg) {
        toast = msg;
        // A newer flash replaces the text and restarts the 4000 ms timer.
        toastUntil = System.currentTimeMillis() + 4000;
    }

    private void add(int x, int y, int w, int h, int color, int hover, String label, int labelColor,
                     boolean outline, Runnable action) {
        buttons.add(new Btn(x, y, w, h, color, hover, label, labelColor, outline, action));
    }

    private void assign(SkillKeys.Bind bind) {
        var prof = SkillKeys.profile();
        int index = capturing;
        // Capture is switched off before the guard, so any call leaves capturing at -1.
        capturing = -1;
        if (index < 0) {
            return;
        }
        // 同一個鍵只留給新設的這格，其他格用到的一律清掉
        for (int i = 0; i < SkillKeys.SLOTS; i++) {
            // When several slots held the key, each is cleared and only the last flash stays
            // visible.
            if (i != index && prof.slots[i].same(bind)) {
                prof.slots[i] = new SkillKeys.Bind();
                flash(SkillKeys.slotName(prof, i) + "原本也用這個鍵，已清掉");
            }
        }
        prof.slots[index] = bind;
        changed();
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // While capturing, every key press is consumed and returns true, so nothing reaches super.
        if (capturing >= 0) {
            int key = event.comp_4795();
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                capturing = -1;
                layout();
            } else if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) {
                assign(new SkillKeys.Bind());
            } else if (!isModifierKey(key) && key != GLFW.GLFW_KEY_UNKNOWN) {
                assign(new SkillKeys.Bind(key, false, event.comp_4797()));
            }
            return true;
        }
        return super.method_25404(event);
    }

    private static boolean isModifierKey(int k) {
        return k == GLFW.GLFW_KEY_LEFT_SHIFT || k == GLFW.GLFW_KEY_RIGHT_SHIFT
                || k == GLFW.GLFW_KEY_LEFT_CONTROL || k == GLFW.GLFW_KEY_RIGHT_CONTROL
                || k == GLFW.GLFW_KEY_LEFT_ALT || k == GLFW.GLFW_KEY_RIGHT_ALT
                || k == GLFW.GLFW_KEY_LEFT_SUPER || k == GLFW.GLFW_KEY_RIGHT_SUPER;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (capturing >= 0) {
            int button = event.method_74245();
            // Only the Shift, Ctrl and Alt bits are kept for mouse binds; other modifier bits are
            // dropped.
            int mods = event.comp_4797() & (GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT);
            // 不帶修飾鍵的左／右鍵不能當技能鍵
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT || button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                if (mods == 0) {
                    // 裸左鍵點在按鈕上照常執行按鈕
                    if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                        // Iterates a copy because the action calls layout(), which clears buttons
                        // and would otherwise break the loop.
                        for (Btn b : List.copyOf(buttons)) {
                            if (b.hit(event.comp_4798(), event.comp_4799())) {
                                b.action().run();
                                return true;
                            }
                        }
                    }
                    // Bare left clicks off any button and bare right clicks end here, and the
                    // capture stays active.
                    flash("左鍵／右鍵是武器普攻，要搭配 Shift／Ctrl／Alt 才能當技能鍵");
                    return true;
                }
                // 帶修飾鍵的左／右鍵可以綁定
            }
            // Middle and side buttons bind with or without modifiers; the true flag sets this Bind
            // apart from the keyboard one built with false.
            assign(new SkillKeys.Bind(button, true, mods));
            return true;
        }
        // Outside capture only the left button triggers panel buttons; other clicks and misses go
        // to super.
        if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            for (Btn b : List.copyOf(buttons)) {
                if (b.hit(event.comp_4798(), event.comp_4799())) {
                    b.action().run();
                    return true;
                }
            }
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        var data = SkillKeys.data();
        var prof = SkillKeys.profile();

        // 面板
        g.method_25294(px, py, px + pw, py + ph, PANEL);
        border(g, px, py, pw, ph, LINE2);
        corners(g, px, py, pw, ph);
        g.method_25294(px + 1, py + 1, px + pw - 1, py + 23, 0x990C0907);
        g.method_25294(px + 1, py + 23, px + pw - 1, py + 24, LINE);
        g.method_51433(field_22793, "技能按鍵設定", px + 58, py + 8, TEXT, false);
        // 標題旁的漸褪金線
        int ornX = px + 58 + field_22793.method_1727("技能按鍵設定") + 8;
        for (int i = 0; i < 80 && ornX + i < px + pw - 10; i++) {
            // Alpha falls by 3 per pixel, from 255 down to 18 at the 80th pixel, and the line
            // stops 10 px before the panel edge.
            g.method_25294(ornX + i, py + 12, ornX + i + 1, py + 13, 0xF4B54A | (255 - i * 3) << 24);
        }
        if (!SkillKeys.serverSupports()) {
            String s = "這個伺服器不支援，按鍵設定先存著";
            g.method_51433(field_22793, s, px + pw - 10 - field_22793.method_1727(s), py + 8, WARN, false);
        }

        // 兩張卡片的底框與標題
        int cards = 2;
        int gap = 6;
        int cw = (pw - 20 - gap * (cards - 1)) / cards;
        for (int c = 0; c < cards; c++) {
            int cx = px + 10 + c * (cw + gap);
            // Matches the layout: a 14 px title, five rows and 2 px of padding.
            int ch = 14 + 5 * rowH + 2;
            g.method_25294(cx, listTop, cx + cw, listTop + ch, BOX);
            border(g, cx, listTop, cw, ch, LINE);
            String title = prof.bankMode ? (c == 0 ? "◆ 第 1~5 鍵（目前那排）" : "◆ 上排鍵（不用切排，選填）")
                    : (c == 0 ? "◆ 第 1 排（第 1~5 格）" : "◆ 第 2 排（第 6~10 格）");
            g.method_51433(field_22793, clip(title, cw - 10), cx + 6, listTop + 4, GOLD, false);
        }
        String hoverWarn = null; // 列太矮印不下的警告，滑鼠停在該列時改顯示在底部提示
        for (Row r : rows) {
            int color = data.enabled ? TEXT : DIM;
            // In bank mode both cards number 1 to BANK_KEYS through the modulo; otherwise rows
            // show 1 to 10.
            String idx = String.valueOf(prof.bankMode ? (r.index() % SkillKeys.BANK_KEYS) + 1 : r.index() + 1);
            g.method_51433(field_22793, idx, r.x() + 7, r.y() + 4,
                    data.enabled ? GOLD : DIM, false);
            // 名字欄扣掉按鍵框的寬度後截斷
            int nameMax = r.w() - keyBoxW(r.w()) - 30;
            String name;
            if (prof.bankMode) {
                int col = r.index() % SkillKeys.BANK_KEYS;
                // Bank mode shows the two slots sharing this column, col and col + BANK_KEYS, with
                // － for an empty name.
                String a = nameAt(col), b = nameAt(col + SkillKeys.BANK_KEYS);
                name = (a.isEmpty() ? "－" : a) + " ／ " + (b.isEmpty() ? "－" : b);
            } else {
                name = nameAt(r.index());
                if (name.isEmpty()) {
                    name = "（沒綁技能）";
                }
            }
            g.method_51433(field_22793, clip(name, nameMax), r.x() + 20, r.y() + 4, color, false);
            // 列夠高就印在第二行，否則留給 hover 提示
            String warn = warning(prof, r.index());
            if (warn.isEmpty()) {
                continue;
            }
            if (twoLine()) {
                g.method_51433(field_22793, clip(warn, r.w() - 26), r.x() + 20, r.y() + 15, WARN, false);
            } else if (mouseX >= r.x() && mouseX < r.x() + r.w() && mouseY >= r.y() && mouseY < r.y() + rowH) {
                hoverWarn = warn;
            }
        }

        for (Btn b : buttons) {
            boolean hover = b.hit(mouseX, mouseY);
            g.method_25294(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), hover ? b.hover() : b.color());
            if (b.outline()) {
                border(g, b.x(), b.y(), b.w(), b.h(), hover ? GOLD : LINE2);
            } else {
                // Filled buttons get a faint 1 px strip along the top instead of a border.
                g.method_25294(b.x(), b.y(), b.x() + b.w(), b.y() + 1, 0x30FFFFFF);
            }
            String label = clip(b.label(), b.w() - 4);
            // The label is centred on its width from method_1727 and on an 8 px text height.
            g.method_51433(field_22793, label, b.x() + (b.w() - field_22793.method_1727(label)) / 2,
                    b.y() + (b.h() - 8) / 2, b.labelColor(), false);
        }

        // Priority: an unexpired toast, then a hover warning, then capture instructions, then the
        // default tip.
        String hint = System.currentTimeMillis() < toastUntil ? toast
                : hoverWarn != null ? hoverWarn
                : capturing >= 0
                ? "按下鍵盤鍵或滑鼠側鍵（可加 Shift／Ctrl／Alt）；Esc 取消、Backspace 清除"
                : "點按鍵框再按想要的鍵；哪格放哪個技能在伺服器的技能欄畫面改";
        int hintX = px + 70;
        // The hint runs from px + 70 to 60 px before the right edge, between the reset and done
        // buttons.
        int hintMax = px + pw - 60 - hintX;
        int hintColor = System.currentTimeMillis() < toastUntil ? GOLD : hoverWarn != null ? WARN : MUTED;
        g.method_51433(field_22793, clip(hint, hintMax), hintX, py + ph - 18, hintColor, false);
    }

    private static String nameAt(int index) {
        String[] n = SkillKeys.names;
        // Returns an empty string past the end of names or for a null entry.
        return index < n.length && n[index] != null ? n[index] : "";
    }

    private String clip(String s, int maxW) {
        if (field_22793.method_1727(s) <= maxW) {
            return s;
        }
        // Drops one character at a time until the text plus … fits, always keeping at least one
        // character.
        while (s.length() > 1 && field_22793.method_1727(s + "…") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    private static void border(class_332 g, int x, int y, int w, int h, int c) {
        // Four 1 px strips drawn inside the rectangle, so the border adds no size.
        g.method_25294(x, y, x + w, y + 1, c);
        g.method_25294(x, y + h - 1, x + w, y + h, c);
        g.method_25294(x, y, x + 1, y + h, c);
        g.method_25294(x + w - 1, y, x + w, y + h, c);
    }

    /** 四角的金色角線。 */
    private static void corners(class_332 g, int x, int y, int w, int h) {
        // Each corner gets a 12 px horizontal and a 12 px vertical stroke inside the rectangle.
        int a = 12;
        int c = GOLD;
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
    public void method_25419() {
        // Both the close and done buttons end here, passing the stored parent to method_1507.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
