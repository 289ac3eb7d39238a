/*
 * Adds a keyword search box above the top-right corner of container screens and shades each slot
 * by whether its item matches the query. Typing calls setQuery, which stores the raw text and
 * parses it into static OR groups of AND terms. renderOverlay then tests every slot's stack
 * against those groups, using per-stack Info that is read once from the item's custom data and
 * cached. Two dropdowns (Filters) rewrite the query text with a category or tier, and ColorPicker
 * saves the highlight colour to the client config. register attaches all of this to each container
 * screen as it opens, with mouse clicks offered to the picker first, then the filters, then the
 * box.
 */
package lorvirio.map;

import lorvirio.map.mixin.ContainerScreenAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;
import org.lwjgl.glfw.GLFW;

/**
 * 物品欄關鍵字搜尋。在容器界面上方右側畫一個搜尋框，
 * 符合的格子以選定顏色高亮、其餘暗化。
 *
 * 查詢語法：
 *   {@code T4}  等級過濾  {@code T4.2} 等級＋強化等級
 *   逗號／頓號／「跟」「和」「或」分隔為 OR，空白分隔為 AND。
 *   其餘詞比對物品名（含中文同義詞與類型詞），純 ASCII 詞另比對英文 id／路徑。
 *   空白查詢＝不顯示高亮。
 */
public final class ItemSearch {

    /**
     * There are no instances, and all state is static, so one query is shared by every screen it
     * attaches to and persists after a screen closes.
     */
    private ItemSearch() {}

    /**
     * BOX_W is the outer frame width, so the text area itself is BOX_W - 8 wide. BOX_H equals the
     * framed height, 8 + 4.
     */
    private static final int BOX_W = 120;
    private static final int BOX_H = 12;

    /**
     * Each new box is seeded from this value, and Filters reads it back to find the current
     * category and tier.
     */
    private static String query = "";
    /** 解析後的查詢：OR(逗號/頓號) × AND(空白)。每個項目是 T 等級(>0)、強化(0~4，-1＝不限)或文字。 */
    private record Term(int tier, int enchant, String text) {}

    /**
     * Keys are read as NS + name inside the PDC compound, e.g. NS + "item_id".
     */
    private static final String PDC = "PublicBukkitValues";
    private static final String NS = "esplayerdata:";

    /**
     * tier is 0 when no leading T1-T8 is found, enchant defaults to 0 and type to an empty string,
     * so a plain item can never satisfy a tier term.
     */
    private record Info(String name, List<String> words, String path, int tier, int enchant, String type) {}
    /**
     * An empty list means no active query, and renderOverlay then draws nothing. setQuery replaces
     * the list whole rather than editing it.
     */
    private static List<List<Term>> parsed = List.of();
    /**
     * Keys are held weakly, so cached entries do not keep stacks alive. An Info is built on the
     * first match and reused on later frames.
     */
    private static final Map<class_1799, Info> CACHE = new WeakHashMap<>();
    /**
     * Example: "木頭跟木板" splits into "木頭" and "木板", which are matched as alternatives.
     */
    private static final Pattern OR_SPLIT = Pattern.compile("[,，|、]|跟|和|或");
    /**
     * Runs on lowercased tokens. "t4.2" gives tier 4 and enchant 2, and "t2wood" gives tier 2 with
     * "wood" as a leftover. "t9" or "t4.7" fail the whole pattern and stay plain text.
     */
    private static final Pattern TIER = Pattern.compile("^t([1-8])(?:\\.([0-4]))?(.*)$");
    /**
     * Anchored at the start and used with find, so only a leading tier counts:
     * "t4_one_handed_broadsword" gives 4.
     */
    private static final Pattern NAME_TIER = Pattern.compile("^t([1-8])(?:\\.([0-4]))?");

    /** 中文詞 → 物品名中的同義片段。 */
    private static final Map<String, List<String>> ZH_ALIAS = Map.ofEntries(
            Map.entry("木頭", List.of("木材", "原木")),
            Map.entry("原木", List.of("木材")),
            Map.entry("木料", List.of("木材")),
            Map.entry("礦", List.of("礦石")),
            Map.entry("金屬", List.of("錠")),
            Map.entry("金屬錠", List.of("錠")),
            Map.entry("皮", List.of("獸皮", "皮革")),
            Map.entry("布", List.of("織布")),
            Map.entry("石", List.of("石頭", "石磚")),
            Map.entry("棉", List.of("棉花")),
            Map.entry("劍", List.of("闊劍")),
            Map.entry("杖", List.of("法杖", "權杖")),
            Map.entry("刀", List.of("匕首", "剝皮刀")),
            Map.entry("盔甲", List.of("頭盔", "胸甲", "脛甲", "戰靴", "護腿", "靴")),
            Map.entry("食物", List.of("料理")),
            Map.entry("武器", List.of("闊劍", "法杖", "匕首", "權杖")));

    /** 類型詞（中文）→ 物品 pdc item_type。 */
    private static final Map<String, List<String>> ZH_TYPE = Map.ofEntries(
            Map.entry("素材", List.of("material")),
            Map.entry("材料", List.of("material")),
            Map.entry("武器", List.of("main_weapon")),
            Map.entry("防具", List.of("helmet", "chestplate", "leggings", "boots")),
            Map.entry("裝備", List.of("main_weapon", "helmet", "chestplate", "leggings", "boots", "cloak")),
            Map.entry("工具", List.of("gathering_tool", "fishing_rod")),
            Map.entry("坐騎", List.of("mount")),
            Map.entry("披風", List.of("cloak")),
            Map.entry("作物", List.of("crop")),
            Map.entry("香草", List.of("herb")),
            Map.entry("魚", List.of("fish")),
            Map.entry("肉", List.of("meat")),
            Map.entry("背包", List.of("backpack")));

    /** 英文詞 → id／類型／路徑中要比對的英文字首 */
    private static final Map<String, List<String>> EN_ALIAS = Map.ofEntries(
            Map.entry("log", List.of("wood", "log")),
            Map.entry("timber", List.of("wood")),
            Map.entry("bar", List.of("ingots", "ingot")),
            Map.entry("metal", List.of("metal", "ingots")),
            Map.entry("skin", List.of("hide")),
            Map.entry("fiber", List.of("cotton")),
            Map.entry("fabric", List.of("cloth")),
            Map.entry("rock", List.of("stone")),
            Map.entry("sword", List.of("broadsword", "sword")),
            Map.entry("knife", List.of("dagger", "knife")),
            Map.entry("staff", List.of("staff", "scepter")),
            Map.entry("weapon", List.of("weapon", "broadsword", "staff", "dagger", "scepter")),
            Map.entry("armor", List.of("helmet", "chestplate", "leggings", "boots")),
            Map.entry("food", List.of("dish", "food")));

    /**
     * Runs after every screen init. The class_481 screen is excluded here and again in
     * renderOverlay.
     */
    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // 只掛在容器界面（class_465）上，class_481 除外
            if (!(screen instanceof class_465<?>) || screen instanceof class_481) return;
            attach(client, screen);
        });
    }

    /**
     * Builds the box, then hooks this screen's render, key and mouse events. Every hook closes
     * over the same box, filters and picker, so their state stays consistent within one screen.
     */
    private static void attach(class_310 client, class_437 screen) {
        // The overridden render draws a frame 4 px wider on each side and 2 px taller at top and
        // bottom, so the outer size is BOX_W by 8 + 4 = BOX_H.
        class_342 box = new class_342(client.field_1772, 0, 0, BOX_W - 8, 8, class_2561.method_43470("搜尋物品")) {
            @Override
            public void method_48579(class_332 g, int mx, int my, float d) {
                // These offsets undo the +4/+2 that place adds, so the frame lands exactly where
                // place computed it.
                int x = method_46426() - 4, y = method_46427() - 2;
                int w = method_25368() + 8, h = method_25364() + 4;
                g.method_25294(x, y, x + w, y + h, 0xE0101018);   // 收起後仍看得到邊界
                g.method_73198(x, y, w, h, method_25370() ? 0xFFFFC83D : 0xFF8A6A2A); // 焦點金框
                super.method_48579(g, mx, my, d);
            }
        };
        box.method_1858(false);
        box.method_1880(40);
        box.method_47404(
                class_2561.method_43470("搜尋：T1、木材、wood").method_54663(0xFF8A8A8A));
        // Restores the last query, so reopening a container keeps its highlight.
        box.method_1852(query);
        // Each text change goes through setQuery, including text written by Filters.apply and the
        // right-click clear.
        box.method_1863(ItemSearch::setQuery);

        place(screen, box);
        Screens.getButtons(screen).add(box);   // 只讓它畫出來；鍵盤/點擊自己管（聚焦時管全部）
        Filters filters = new Filters(client, box);
        // Only the most recently attached Filters and picker are kept, for devTick to open.
        if (DEV) devFilters = filters;
        ColorPicker picker = new ColorPicker(client, box);
        if (DEV) devPicker = picker;

        // Positions are recomputed every frame rather than once, so the widgets follow the
        // container if its position changes after init.
        ScreenEvents.beforeRender(screen).register((s, g, mx, my, d) -> {
            place(s, box);
            filters.place();
        });
        // Popups are drawn after the screen so they cover slots and the box, matching the click
        // order below where they are hit-tested first.
        ScreenEvents.afterRender(screen).register((s, g, mx, my, d) -> {
            filters.render(g, mx, my);
            picker.render(g, mx, my);
        });
        // 聚焦時搶走全部鍵盤：字母鍵不會再變 E 關背包
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, key) -> {
            // Returning false consumes the key and true passes it to the screen. While unfocused,
            // only Ctrl+F is taken.
            if (!box.method_25370()) {
                if (key.comp_4795() == GLFW.GLFW_KEY_F && key.method_74240()) { s.method_25395(box); return false; }  // Ctrl+F 聚焦
                return true;
            }
            // Escape still reaches the screen, so it can close even while typing.
            if (key.comp_4795() == GLFW.GLFW_KEY_ESCAPE) return true;   // 放行 Esc
            if (key.comp_4795() == GLFW.GLFW_KEY_ENTER || key.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) { unfocus(s, box); return false; } // 回車＝收起
            // Every other key goes straight to the box and is consumed, so inventory shortcuts do
            // not fire while typing.
            box.method_25404(key);
            return false;
        });
        // 點框外收起；右鍵點框清空
        ScreenMouseEvents.allowMouseClick(screen).register((s, e) -> {
            // picker/filters 先吃：高亮色選單展開時會蓋在搜尋框上，點色格不能被搜尋框吃掉
            if (picker.click(e.comp_4798(), e.comp_4799(), e.method_74245())) {
                // A click handled by the picker also drops focus from the box, so typing does not
                // stay captured.
                if (box.method_25370()) unfocus(s, box);
                return false;
            }
            if (filters.click(e.comp_4798(), e.comp_4799(), e.method_74245())) {
                // 選完類型/T 度 → 收起，不留著搶焦點
                if (box.method_25370()) unfocus(s, box);
                return false;
            }
            // The hit test uses the text area, not the wider drawn frame.
            boolean inside = box.method_25405(e.comp_4798(), e.comp_4799());
            if (inside && e.method_74245() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) { box.method_1852(""); s.method_25395(box); return false; } // 右鍵＝清空
            if (!inside && box.method_25370()) { unfocus(s, box); }   // 點框外：收起搜尋框、不吃這次點擊（否則框外仍在搜尋態 → 點格子被吃掉必須再點一次）
            return true;
        });
    }

    /**
     * Screen focus is cleared only if the box holds it, so another focused element is left
     * untouched.
     */
    private static void unfocus(class_437 s, class_342 box) { box.method_25365(false); if (s.method_25399() == box) s.method_25395(null); }      // 收起（事件仍傳下給背包格子）

    /**
     * The frame's right edge aligns with the container's right edge, 3 px above its top. Example:
     * left 100, width 176, top 50 gives frame x 156 and y 35. With top 10, y would be -5, so the
     * frame moves inside to y 13.
     */
    private static void place(class_437 screen, class_342 box) {
        ContainerScreenAccessor a = (ContainerScreenAccessor) screen;
        int x = a.fp$leftPos() + a.fp$imageWidth() - BOX_W, y = a.fp$topPos() - BOX_H - 3;
        if (y < 2) y = a.fp$topPos() + 3;   // 上方沒空間（視窗過高等）→ 收到界面內頂端
        box.method_46421(x + 4);
        box.method_46419(y + 2);
    }

    /**
     * query and parsed are always updated together here, so the overlay and the dropdown labels
     * see the same text.
     */
    private static void setQuery(String q) {
        query = q;
        parsed = parse(q);
    }

    // ======================= 分類／T 度 篩選下拉 =======================

    private static final List<String> TIERS = List.of("全部", "T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8");
    /**
     * Every name except "全部" is a ZH_TYPE key, so choosing one becomes a type term. Row 0 is the
     * clear row in both lists.
     */
    private static final List<String> CATEGORIES = List.of("全部", "素材", "武器", "防具", "裝備", "工具",
            "作物", "香草", "魚", "肉", "坐騎", "披風", "背包");
    /**
     * Whole-token and case-insensitive: "t4" and "T4.2" count as the tier axis, but "t4wood" does
     * not, unlike TIER in parse.
     */
    private static final Pattern TIER_TOKEN = Pattern.compile("(?i)^t[1-8](?:\\.[0-4])?$");

    /** 兩個下拉鈕（分類 / T 度），選的值寫進查詢框。 */
    private static final int BTN_H = 12, ROW_H = 11, DEFAULT_COLOR = 0x45E6FF;

    /**
     * The class holds no selection of its own: current reads it back from query, so typed text and
     * button labels always agree. bx and by are refreshed by place each frame.
     */
    private static final class Filters {
        private final class_310 client;
        private final class_342 box;
        /**
         * These widths are fixed for the buttons, but popups can be wider, as popupW shows.
         */
        private final int[] bx = new int[2], by = new int[2], bw = {46, 36};   // 0=分類 1=T度
        private int open = -1;   // 展開的下拉(0/1)，-1 收合

        Filters(class_310 client, class_342 box) { this.client = client; this.box = box; }

        /** 兩鈕由右而左排在搜尋框左側、與框外框同高 */
        void place() { int right = box.method_46426() - 4 - 3; for (int i = 1; i >= 0; i--) { bx[i] = right - bw[i]; by[i] = box.method_46427() - 2; right = bx[i] - 2; } }

        /**
         * Index 0 is the category axis and 1 is the tier axis, everywhere in this class.
         */
        private List<String> options(int i) { return i == 0 ? CATEGORIES : TIERS; }

        /** 查詢框中第 i 軸目前的值，沒有則 null。i=0 分類 / i=1 T度 */
        private String current(int i) {
            // Returns the first matching token, OR separators counting as spaces. The tier pattern
            // is case-insensitive and the result is uppercased only for the label.
            for (String tok : OR_SPLIT.matcher(query).replaceAll(" ").trim().split("\\s+")) {
                // Uppercasing is only for display. apply may write this value back, so a typed
                // "t2" can come back as "T2".
                if (i == 1 && TIER_TOKEN.matcher(tok).matches()) return tok.toUpperCase(Locale.ROOT);
                if (i == 0 && CATEGORIES.contains(tok) && !tok.equals("全部")) return tok;
            }
            return null;
        }

        /** 把第 i 個下拉的值接進查詢框（null＝回「全部」）。OR 查詢時只保留另一軸的值 */
        private void apply(int i, String value) {
            // Example without OR: "素材 T2 wood" with apply(1, "T3") drops "T2" and gives "素材 wood
            // T3". With apply(0, "武器") it gives "武器 T2 wood".
            List<String> kept = new ArrayList<>();
            // An inserted value would join only one OR group, so the query is reduced to this axis
            // plus the other axis. Example: "木頭跟木板 T2" with apply(0, "素材") gives "素材 T2".
            if (OR_SPLIT.matcher(query).find()) {
                String other = current(1 - i);
                if (other != null) kept.add(other);   // 只留另一軸的值，其餘詞一律捨棄
            } else {
                for (String tok : query.trim().split("\\s+")) {
                    if (tok.isEmpty()) continue;
                    // "全部" counts as a category here, so it is dropped too. Lowercase tier tokens
                    // also match.
                    if (i == 1 ? TIER_TOKEN.matcher(tok).matches() : CATEGORIES.contains(tok)) continue;   // 丟舊該軸值
                    kept.add(tok);
                }
            }
            // Category goes first and tier goes last. A null value only removes the old one.
            if (value != null) kept.add(i == 0 ? 0 : kept.size(), value);   // 分類擺第一位
            box.method_1852(String.join(" ", kept));
        }

        private int popupX(int i) { return bx[i]; }
        private int popupY(int i) { return by[i] + BTN_H + 1; }
        /**
         * The width is the widest option text plus 8 px of padding, but never narrower than its
         * button.
         */
        private int popupW(int i) { int w = bw[i]; for (String o : options(i)) w = Math.max(w, client.field_1772.method_1727(o) + 8); return w; }

        /**
         * Half-open test: the right and bottom edges are outside.
         */
        private static boolean in(double x, double y, int rx, int ry, int rw, int rh) { return x >= rx && x < rx + rw && y >= ry && y < ry + rh; }

        /** @return true 攔事件（點中下拉/鈕/開著的 popup 內吞掉，背景格子不被拿起） */
        boolean click(double x, double y, int button) {
            // Any click while a popup is open closes it first, wherever the click lands.
            if (open >= 0) {
                int i = open;
                List<String> opts = options(i); int px = popupX(i), py = popupY(i), pw = popupW(i); open = -1;
                if (in(x, y, px, py, pw, opts.size() * ROW_H)) {
                    // Example: a click 25 px below the tier popup's top gives row 2, which is
                    // "T2".
                    int row = (int) ((y - py) / ROW_H);
                    apply(i, row == 0 ? null : opts.get(row));   // 列 0＝「全部」清此軸
                    return true;
                }
                if (in(x, y, bx[i], by[i], bw[i], BTN_H)) return true;   // 點自己鈕＝關閉
                if (!in(x, y, bx[1 - i], by[1 - i], bw[1 - i], BTN_H)) return true;   // 點 popup 外＝關閉 popup，仍吃掉不點到格子；點另一鈕則往下開它
            }
            // Reached with no popup open, or after a click on the other button, which then opens
            // it.
            for (int i = 0; i < 2; i++) {
                if (!in(x, y, bx[i], by[i], bw[i], BTN_H)) continue;
                if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) apply(i, null);
                else open = i;   // 左鍵開；右鍵純清該鈕
                return true;
            }
            // False lets the click continue to the box and the slots.
            return false;
        }

        void render(class_332 g, int mx, int my) {
            g.method_71048();
            for (int i = 0; i < 2; i++) {
                String cur = current(i);
                String label = cur != null ? cur : (i == 0 ? "分類" : "T度");
                boolean hover = in(mx, my, bx[i], by[i], bw[i], BTN_H);
                g.method_25294(bx[i], by[i], bx[i] + bw[i], by[i] + BTN_H, 0xE0101018);
                // hover/開著用金、已選用柔金、空用灰
                g.method_73198(bx[i], by[i], bw[i], BTN_H, open == i || hover ? 0xFFFFC83D : (cur != null ? 0xFFC9A04A : 0xFF8A6A2A));
                g.method_51433(client.field_1772, label, bx[i] + 4, by[i] + 2, cur != null ? 0xFFFFE08A : 0xFFB8B8B8, false);
                // The arrow rows are 5, 3 and 1 px wide, each centred below the previous one,
                // forming a downward triangle.
                int tx = bx[i] + bw[i] - 8, ty = by[i] + 5;   // 下拉箭頭 v
                for (int r = 0; r < 3; r++) g.method_25294(tx + r, ty + r, tx + 5 - r, ty + r + 1, 0xFFB8B8B8);
            }
            if (open < 0) return;
            List<String> opts = options(open); String cur = current(open);
            int px = popupX(open), py = popupY(open), pw = popupW(open), ph = opts.size() * ROW_H;
            g.method_25294(px, py, px + pw, py + ph, 0xF0101018);
            g.method_73198(px - 1, py - 1, pw + 2, ph + 2, 0xFFFFC83D);
            for (int r = 0; r < opts.size(); r++) {
                String o = opts.get(r);
                int ry = py + r * ROW_H;
                // Row 0 shows as selected when nothing is set on that axis.
                boolean selected = (r == 0) ? (cur == null) : o.equals(cur);
                if (in(mx, my, px, ry, pw, ROW_H)) g.method_25294(px, ry, px + pw, ry + ROW_H, 0x60FFC83D);
                g.method_51433(client.field_1772, o, px + 4, ry + 2, selected ? 0xFFFFC83D : 0xFFE0E0E0, false);
            }
        }
    }

    // ======================= 高亮顏色選擇 =======================

    /** 高亮可選顏色，調色盤 12 格。 */
    private static final int[] PALETTE = {
            0x45E6FF,   // 青
            0x4A8BFF,   // 藍
            0xA970FF,   // 紫
            0xFF4FD8,   // 洋紅
            0xFF9EC8,   // 粉紅
            0xFF4A4A,   // 紅
            0xFF9A2E,   // 橘
            0xFFF04A,   // 黃
            0xC6FF3D,   // 黃綠
            0x5CFF5C,   // 綠
            0xFFFFFF,   // 白
            0xFFC83D,   // 金
    };
    /**
     * Names match PALETTE by index, and colorName relies on this.
     */
    private static final String[] PALETTE_NAMES =
            {"青色", "藍色", "紫色", "洋紅", "粉紅", "紅色", "橘色", "黃色", "黃綠", "綠色", "白色", "金色"};
    private static final int SW = 12;                 // 觸發色塊
    /**
     * 12 colours in 6 columns give 2 rows. Both click and render derive rows as PALETTE.length /
     * COLS.
     */
    private static final int CELL = 12, COLS = 6;     // 調色盤格

    /**
     * Alpha is masked off so callers can add their own: 0x50 for the fill and 0xFF for frames.
     */
    private static int highlight() { return FpMapClient.config().searchHighlight & 0x00FFFFFF; }

    /**
     * Colours not in the palette show as hex, e.g. 0x123456 becomes "#123456".
     */
    private static String colorName(int rgb) {
        for (int i = 0; i < PALETTE.length; i++) if (PALETTE[i] == rgb) return PALETTE_NAMES[i];
        return String.format("#%06X", rgb);
    }

    /** 搜尋框右側的顏色觸發器：左鍵展開調色盤／右鍵重置預設色；調色盤出現在它下方、右緣對齊。 */
    private static final class ColorPicker {
        private final class_310 client;
        private final class_342 box;
        private boolean open;

        ColorPicker(class_310 client, class_342 box) { this.client = client; this.box = box; }

        /**
         * The trigger sits after the text area's right edge, the 4 px frame padding and a 3 px
         * gap.
         */
        private int x() { return box.method_46426() + box.method_25368() + 4 + 3; }   // 框的實際右緣之後
        private int y() { return box.method_46427() - 2; }
        /**
         * The popup is 6 * 12 + 2 = 74 wide. Starting at x - 62, its right edge is x + 12, the
         * trigger's right edge.
         */
        private int px() { return x() + SW - COLS * CELL - 2; }                    // 調色盤右緣對齊觸發器
        private int py() { return y() + SW + 2; }                                   // 觸發器正下方

        /** @return true 攔事件（展開狀態吃掉所有點擊，背景格子不被拿起） */
        boolean click(double mx, double my, int button) {
            if (open) {
                open = false;
                // The +1 matches the 1 px inner padding that render uses for the cells.
                int px = px() + 1, py = py() + 1;
                int rows = PALETTE.length / COLS;
                if (Filters.in(mx, my, px, py, COLS * CELL, rows * CELL)) {
                    // Example: a click 20 px right of and 14 px below the grid origin gives row 1,
                    // column 1, index 7 (yellow).
                    int i = (int) ((my - py) / CELL) * COLS + (int) ((mx - px) / CELL);
                    if (i >= 0 && i < PALETTE.length) set(PALETTE[i]);
                }
                return true;   // 展開時點哪都收起、不漏給背景格子
            }
            // While closed, only the trigger square reacts.
            if (!Filters.in(mx, my, x(), y(), SW, SW)) return false;
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) set(DEFAULT_COLOR);
            else open = true;
            return true;
        }

        /**
         * Every pick is saved at once, so the colour persists across sessions.
         */
        private void set(int rgb) { FpMapClient.config().searchHighlight = rgb; FpMapClient.config().save(); }

        void render(class_332 g, int mx, int my) {
            g.method_71048();
            int x = x(), y = y();
            boolean hover = Filters.in(mx, my, x, y, SW, SW);
            g.method_25294(x, y, x + SW, y + SW, 0xE0101018);                          // 底板
            // The current colour is inset 2 px so the dark base shows as a border.
            g.method_25294(x + 2, y + 2, x + SW - 2, y + SW - 2, 0xFF000000 | highlight()); // 當前色
            g.method_73198(x, y, SW, SW, open || hover ? 0xFFFFC83D : 0xFF8A6A2A);       // 框
            if (hover && !open) g.method_51438(client.field_1772,
                    class_2561.method_43470("高亮顏色：" + colorName(highlight()) + "（左鍵選色、右鍵恢復預設）"), mx, my);
            if (!open) return;
            int px = px(), py = py(), w = COLS * CELL + 2, h = (PALETTE.length / COLS) * CELL + 2;
            g.method_25294(px, py, px + w, py + h, 0xF0101018);
            g.method_73198(px - 1, py - 1, w + 2, h + 2, 0xFFFFC83D);
            for (int i = 0; i < PALETTE.length; i++) {
                int cx = px + 1 + (i % COLS) * CELL, cy = py + 1 + (i / COLS) * CELL;
                g.method_25294(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1, 0xFF000000 | PALETTE[i]);
                boolean cellHover = Filters.in(mx, my, cx, cy, CELL, CELL);
                // The current colour and the hovered cell both get a white border.
                if (PALETTE[i] == highlight() || cellHover) g.method_73198(cx, cy, CELL, CELL, 0xFFFFFFFF);
                if (cellHover) g.method_51438(client.field_1772, class_2561.method_43470(PALETTE_NAMES[i]), mx, my);
            }
        }
    }

    /**
     * With a query active, every active slot gets a mark: matching stacks are highlighted, and
     * non-matching and empty slots are dimmed.
     */
    public static void renderOverlay(class_465<?> screen, class_332 g) {
        if (parsed.isEmpty() || screen instanceof class_481) return;
        for (class_1735 slot : screen.method_17577().field_7761) {
            // Slots that fail this check are left undrawn.
            if (!slot.method_7682()) continue;
            int x = slot.field_7873, y = slot.field_7872;
            class_1799 stack = slot.method_7677();
            if (!stack.method_7960() && matches(stack)) {
                // 符合 → 選色外框＋底色暈開
                int c = highlight();
                g.method_25294(x, y, x + 16, y + 16, 0x50000000 | c);
                g.method_73198(x - 1, y - 1, 18, 18, 0xFF000000 | c);
                g.method_73198(x, y, 16, 16, 0xFF000000 | c);
            } else {
                g.method_25294(x, y, x + 16, y + 16, 0xB0101010);   // 不符合或空格 → 暗化
            }
        }
    }

    // ======================= 解析與比對 =======================

    private static List<List<Term>> parse(String q) {
        // Lowercases, then deletes "全部" and "所有" anywhere, so a stray "全部" from the dropdowns
        // never becomes a term. Empty text gives an empty list, and nothing is highlighted.
        String s = q.trim().toLowerCase(Locale.ROOT).replace("全部", "").replace("所有", "");
        if (s.isEmpty()) return List.of();
        List<List<Term>> groups = new ArrayList<>();
        // Example: "素材 T2, wood" becomes [[text 素材, tier 2 any enchant], [text wood]].
        for (String part : OR_SPLIT.split(s)) {
            List<Term> and = new ArrayList<>();
            for (String tok : part.trim().split("\\s+")) {
                if (tok.isEmpty()) continue;
                Matcher m = TIER.matcher(tok);
                if (m.matches()) {
                    and.add(new Term(Integer.parseInt(m.group(1)),
                            m.group(2) == null ? -1 : Integer.parseInt(m.group(2)), null));
                    // A leftover after a tier becomes a separate AND term: "t2wood" means tier 2
                    // AND "wood".
                    if (!m.group(3).isEmpty()) and.add(new Term(0, -1, m.group(3)));
                } else and.add(new Term(0, -1, tok));
            }
            // Empty parts, as in "a,,b", add no group.
            if (!and.isEmpty()) groups.add(and);
        }
        return groups;
    }

    /**
     * A stack matches when all terms of at least one group hold.
     */
    private static boolean matches(class_1799 stack) {
        Info info = CACHE.computeIfAbsent(stack, ItemSearch::info);
        for (List<Term> and : parsed) {
            boolean all = true;
            for (Term t : and) if (!matches(info, t)) { all = false; break; }
            if (all) return true;
        }
        return false;
    }

    /**
     * Tier must match exactly, and enchant -1 accepts any. "t4" matches both T4 swords, while
     * "t4.2" matches only the one with enchant 2.
     */
    private static boolean matches(Info info, Term t) {
        if (t.text() == null) return info.tier() == t.tier()
                && (t.enchant() < 0 || info.enchant() == t.enchant());
        String q = t.text();
        if (info.name().contains(q)) return true;                       // 中文名直接含字 → 最準
        // Checks run in order: the plain name, then Chinese aliases, then type words, then the
        // ASCII fallback. The first hit wins.
        for (String alias : ZH_ALIAS.getOrDefault(q, List.of()))
            if (info.name().contains(alias)) return true;
        for (String type : ZH_TYPE.getOrDefault(q, List.of()))          // 中文類型詞比對 pdc item_type
            if (type.equals(info.type())) return true;
        if (q.chars().allMatch(c -> c < 128)) {                         // 純 ASCII → 英文備援
            // A word without an alias is its own prefix: "wood" looks for words starting with
            // "wood".
            List<String> wanted = EN_ALIAS.getOrDefault(q, List.of(q));
            for (String w : wanted)
                for (String word : info.words())
                    if (word.startsWith(w)) return true;                // 單字 token（wood 不誤中 lumberwood）
            // Substring match on the registry path, unlike the prefix test on words above.
            if (info.path().contains(q)) return true;
        }
        return false;
    }

    /** 一次性讀：中文/正規化名、英文路徑片段、tier（pdc id 優先、名稱備援）、pdc 類型/強化。 */
    private static Info info(class_1799 stack) {
        // "T4.2 單手闊劍" becomes "t4.2單手闊劍", so queries without spaces still match.
        String name = stack.method_7964().getString().toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "");
        String path = net.minecraft.class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        String id = "", type = ""; int enchant = 0;
        // Without this data, or with it empty, id and type stay "" and enchant stays 0.
        net.minecraft.class_9279 data = stack.method_58694(net.minecraft.class_9334.field_49628);
        if (data != null && !data.method_57458()) {
            net.minecraft.class_2487 pdc = data.method_57461().method_68568(PDC);
            id = pdc.method_68564(NS + "item_id", "").toLowerCase(Locale.ROOT);
            type = pdc.method_68564(NS + "item_type", "").toLowerCase(Locale.ROOT);
            enchant = pdc.method_68083(NS + "enchant_level", 0);
        }
        int tier = 0;
        // The id is preferred. If it is empty or has no leading tier, the name is tried next.
        Matcher m = NAME_TIER.matcher(id.isEmpty() ? name : id);
        if (m.find()) tier = Integer.parseInt(m.group(1));
        else if ((m = NAME_TIER.matcher(name)).find()) tier = Integer.parseInt(m.group(1));
        List<String> words = new ArrayList<>();
        // Example: id "t1processed_wood_planks_material" gives "processed", "wood", "planks",
        // "material", followed by the type word and the path parts.
        for (String src : new String[]{id.replaceFirst("^t[1-8]_?", ""), type, path})
            for (String w : src.split("_"))
                if (!w.isEmpty()) words.add(w);
        return new Info(name, words, path, tier, enchant, type);
    }

    // ======================= 測試鉤子（假物品注入＋搜尋截圖） =======================

    public static final boolean DEV = Boolean.getBoolean("fpmap.devsearch");
    /**
     * Counts devTick calls. The whole schedule below is expressed in these counts.
     */
    private static int devTicks;
    private static Filters devFilters;      // DEV 用：tick 開下拉展示
    private static ColorPicker devPicker;   // DEV 用：tick 開色盤展示

    /** 依序搜尋並截圖的測試查詢 */
    private static final String[] DEV_QUERIES = {"T1", "木頭跟木板", "wood", "T4.2", "素材 T2"};

    /**
     * Items are injected at count 100. Query i starts at 160 + 60i, may open a popup at +20, takes
     * a screenshot at +30 and closes at +50. For the last query these are 400, 420, 430 and 450.
     */
    public static void devTick(class_310 client) {
        devTicks++;
        client.field_1690.field_1837 = false;
        if (devTicks == 100) {   // 5 秒後注入假物品
            net.minecraft.class_1661 inv = client.field_1724.method_31548();
            // Slots 9 through 18 get ten items, and slot 0 gets a second T1 wood stack.
            int i = 9;
            inv.method_5447(i++, devItem(class_1802.field_8583, "T1木材", "T1WOOD_MATERIAL", "MATERIAL", 0, 8));
            inv.method_5447(i++, devItem(class_1802.field_8583, "T2木材", "T2WOOD_MATERIAL", "MATERIAL", 0, 8));
            inv.method_5447(i++, devItem(class_1802.field_8118, "T1加工木板", "T1PROCESSED_WOOD_PLANKS_MATERIAL", "MATERIAL", 0, 4));
            inv.method_5447(i++, devItem(class_1802.field_8118, "T2加工木板", "T2PROCESSED_WOOD_PLANKS_MATERIAL", "MATERIAL", 0, 4));
            inv.method_5447(i++, devItem(class_1802.field_20412, "T1石頭", "T1STONE_MATERIAL", "MATERIAL", 0, 16));
            inv.method_5447(i++, devItem(class_1802.field_8245, "T3獸皮", "T3HIDE_MATERIAL", "MATERIAL", 0, 5));
            inv.method_5447(i++, devItem(class_1802.field_8371, "T4.2 單手闊劍", "T4_ONE_HANDED_BROADSWORD", "MAIN_WEAPON", 2, 1));
            inv.method_5447(i++, devItem(class_1802.field_8371, "T4 單手闊劍", "T4_ONE_HANDED_BROADSWORD", "MAIN_WEAPON", 0, 1));
            // These two stacks carry no custom data, so they can only match by name or registry
            // path.
            inv.method_5447(i++, new class_1799(class_1802.field_8831, 32));
            inv.method_5447(i++, new class_1799(class_1802.field_8170, 10));
            inv.method_5447(0, devItem(class_1802.field_8583, "T1木材", "T1WOOD_MATERIAL", "MATERIAL", 0, 3));
        }
        for (int i = 0; i < DEV_QUERIES.length; i++) {
            int base = 160 + i * 60;
            if (devTicks == base) {
                // 第二、三條查詢用不同色，截圖看得出顏色設定生效
                FpMapClient.config().searchHighlight = (i == 1 || i == 2) ? 0xFF4FD8 : DEFAULT_COLOR;
                setQuery(DEV_QUERIES[i]);
                client.method_1507(new class_490(client.field_1724));
            } else if (devTicks == base + 20 && i == 0 && devPicker != null) {
                devPicker.open = true;   // 截圖：色盤展開畫面
            } else if (devTicks == base + 20 && devFilters != null && i >= DEV_QUERIES.length - 2) {
                devFilters.open = (i == DEV_QUERIES.length - 1) ? 0 : 1;   // 最後兩條截圖：展開分類/T度下拉
            } else if (devTicks == base + 30) {
                FpMapClient.LOG.info("[devsearch] 截圖「{}」", DEV_QUERIES[i]);
                class_318.method_1659(client.field_1697, client.method_1522(), m -> FpMapClient.LOG.info("[devsearch] {}", m.getString()));
            } else if (devTicks == base + 50) {
                client.method_1507(null);
            }
        }
    }

    /**
     * Builds custom data in the same layout info reads. Type strings are uppercase here, and info
     * lowercases them, so "MATERIAL" matches "material".
     */
    private static class_1799 devItem(net.minecraft.class_1792 item, String name, String id, String type, int enchant, int count) {
        class_1799 s = new class_1799(item, count);
        s.method_57379(net.minecraft.class_9334.field_49631, class_2561.method_43470(name));
        net.minecraft.class_2487 pdc = new net.minecraft.class_2487();
        pdc.method_10582(NS + "item_id", id);
        pdc.method_10582(NS + "item_type", type);
        pdc.method_10569(NS + "enchant_level", enchant);
        net.minecraft.class_2487 root = new net.minecraft.class_2487();
        root.method_10566(PDC, pdc);
        s.method_57379(net.minecraft.class_9334.field_49628,
                net.minecraft.class_9279.method_57456(root));
        return s;
    }
}
