/*
 * Builds and draws a settings screen that edits the map-marker config from FpMapClient and writes
 * every change back at once. rebuild() is the hub: it re-reads the config, regenerates the row
 * list, recomputes the layout from the screen size, and re-creates every button together with two
 * side lists, hints (hover text areas) and overlays (drawing callbacks run after the buttons).
 * Click handlers change the config and end in changed(), which saves, refreshes the map backends
 * and rebuilds, so widgets and captured state never outlive one config state. The tier × rarity
 * grid on the right is drawn rather than built from buttons; rendering and hit-testing both derive
 * cell positions from gridX, gridTop and cell, so these three must stay in step.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/**
 * 地圖標記設定頁：左邊分類清單、右邊 TIER × 稀有度格子（選一個種類後出現），
 * 游標停在按鈕上會出現說明。開關一調就存檔並立即生效，不另按套用。
 */
public class FpMapScreen extends class_437 {

    /** 分類清單一列的高度。 */
    private static final int ROW_H = 15;
    /** 按鈕高度；勾選是 BTN_H×BTN_H 的小方塊。 */
    private static final int BTN_H = 13;
    /** 清單欄寬。 */
    private static final int LIST_W = 112;
    /** 格子左邊 T 標籤欄的寬度。 */
    private static final int TIER_LABEL_W = 16;
    /** 清單與格子之間空一塊，文字才呼吸得開。 */
    private static final int GAP = 14;

    /** 格子每格的像素大小，隨視窗高度縮放（6–16）。 */
    private int cell = 16;

    /**
     * Screen handed back to the client when this one closes.
     */
    private final class_437 parent;
    /**
     * Index into rows of the first visible row; kept across rebuilds and clamped by each one.
     */
    private int scroll;
    /** 布局，每次 rebuild 重算。 */
    private int visibleRows, listX, listTop, gridX, gridTop;

    /** 目前在格子裡設的種類；null 時不畫右欄。 */
    private String selectedKind;
    /**
     * Flattened list: the nearby header and its kinds first, then each category header followed by
     * its kinds unless folded; regenerated from the config on every rebuild.
     */
    private final List<Row> rows = new ArrayList<>();

    /** 畫在按鈕之後、疊在按鈕上的圖示與文字。 */
    private final List<Consumer<class_332>> overlays = new ArrayList<>();

    /** 快速操作列（大分類開關）的 y。 */
    private static final int QUICK_Y = 37;
    /** 快速操作列按鈕的邊長。 */
    private static final int QUICK = 18;
    /** 快速列顯示的大分類順序（依 sortIndex 排）。 */
    private final List<String> categoryOrder = new ArrayList<>();
    /** 每個大分類取來當圖示的代表種類（收進去仍有圖）。 */
    private final Map<String, FpMapConfig.KindInfo> categoryIcon = new HashMap<>();

    /** 模板列 y。 */
    private static final int PRESET_Y = 67;

    /** 清單的一列：kindKey 為 null 時是分類標題列（category 為 NEARBY 時是「附近怪物」列）。 */
    private record Row(String category, String kindKey, String name, int count) {}

    /** 「目前附近怪物」列用的分類鍵。 */
    static final String NEARBY = "@nearby";

    /** 模板命名輸入框：index＝要重新命名的模板；NOT_NAMING＝否；-1＝正在把目前設定存成新模板。 */
    private static final int NOT_NAMING = -2;
    /**
     * A non-negative value is an index into the config's preset list as it was when naming
     * started.
     */
    private int naming = NOT_NAMING;
    /**
     * Exists only while naming; its text is read back by the next rebuild so typing survives
     * layout passes.
     */
    private class_342 nameBox;

    /** 滑鼠停上去才出來的說明文字框。 */
    private record Hint(int x, int y, int w, int h, String text) {}
    /**
     * Checked in insertion order during render; only the first area containing the mouse shows its
     * text.
     */
    private final List<Hint> hints = new ArrayList<>();

    /**
     * The parent is only used when leaving, to switch back to it.
     */
    public FpMapScreen(class_437 parent) {
        super(class_2561.method_43470("地圖標記設定"));
        this.parent = parent;
    }

    /** 開發用：直接選定某個種類（kindKey）。 */
    void devSelect(String kindKey) {
        // No rebuild here; the next rebuild keeps this key only if the config knows it, otherwise
        // it falls back to the first kind row.
        this.selectedKind = kindKey;
    }

    /**
     * Looked up on every call rather than cached in a field.
     */
    private static FpMapConfig cfg() {
        return FpMapClient.config();
    }

    /**
     * All widgets are created in rebuild, so this hook just delegates to it.
     */
    @Override
    protected void method_25426() {
        rebuild();
    }

    /** 改完存檔並讓貼圖即刻生效（尺寸、分層、可見性都靠它）。 */
    private void changed() {
        // Order matters: save first, then refresh the map backends from the saved values, then
        // rebuild so the list reflects the new state. Handlers whose change affects the map go
        // through here.
        cfg().save();
        FpMapClient.refreshAllBackends();
        rebuild();
    }

    private void rebuild() {
        // Widgets, hints and overlays are all regenerated below, so they are reset together;
        // leftovers would sit at old coordinates.
        method_37067();
        hints.clear();
        overlays.clear();
        buildRows();
        listTop = 89;   // 標題 + 快速列 y37+18 + 模板列 y67+13 + 各留空
        // The 36 px gap holds the kind name at listTop, the status line at listTop + 11 and the
        // rarity header 10 px above gridTop.
        gridTop = listTop + 36;
        // 格子大小隨視窗高度伸縮（6–16），格子與全開／全關要留在下方按鈕堆之上
        int stackTop = field_22790 - 18 - 16 * (FpMapClient.emoteKey != null ? 3 : 1);
        // Eight tier rows must fit between gridTop and the all-on/off buttons above the bottom
        // stack (18 px row plus 16 px per stacked button, three with emoteKey, else one). Example:
        // height 240 without emoteKey gives stackTop 206 and (206 - 4 - 13 - 2 - 125) / 8 = 7;
        // height 360 gives 22, clamped to 16. Only the lower clamp at 6 can push the grid into the
        // stack.
        cell = Math.max(6, Math.min(16, (stackTop - 4 - BTN_H - 2 - gridTop) / 8));
        int total = LIST_W + GAP + TIER_LABEL_W + 5 * cell;
        // Centers list plus grid horizontally; with cell 16 the total is 112 + 14 + 16 + 80 = 222.
        listX = (field_22789 - total) / 2;
        gridX = listX + LIST_W + GAP + TIER_LABEL_W;
        // 一頁塞得下的列數：跟著視窗高走，不固定；捲軸再藏剩下的
        visibleRows = Math.max(1, (field_22790 - listTop - 24) / ROW_H);
        // Example: height 240 fits (240 - 89 - 24) / 15 = 8 rows. When every row fits, rows.size()
        // - visibleRows is negative and the outer max pins scroll to 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows));

        // The fallback is the first kind row in list order, which may be one of the nearby kinds;
        // it is null when every category is folded and nothing is nearby, which hides the right
        // panel.
        if (selectedKind == null || !cfg().knownKinds.containsKey(selectedKind)) {
            selectedKind = rows.stream().map(Row::kindKey).filter(k -> k != null).findFirst()
                    .orElse(null);
        }
        FpMapConfig c = cfg();

        // 第一排：總開關、顯示名稱（兩個都顯示當前狀態）、圖示大小、完成
        int tw = LIST_W + GAP + TIER_LABEL_W + 5 * cell;
        // Four equal buttons with 2 px gaps across the full width; at tw 222 each is (222 - 6) / 4
        // = 54 px.
        int bw4 = (tw - 6) / 4;
        itemButton(listX, 20, bw4,
                onOff(c.enabled, "標記"), class_1802.field_8204,
                "所有地圖標記的總開關", b -> { c.enabled = !c.enabled; changed(); });
        itemButton(listX + bw4 + 2, 20, bw4,
                onOff(c.showLabels, "名稱"), class_1802.field_8448,
                "大地圖上常駐顯示名稱\n§7關掉時滑鼠指著仍會顯示",
                b -> { c.showLabels = !c.showLabels; changed(); });
        itemButton(listX + (bw4 + 2) * 2, 20, bw4,
                class_2561.method_43470("大小 " + c.iconSize), class_1802.field_27070,
                "地圖圖示大小\n§7點一下換下一種", b -> {
                    // 循環到下一個預定大小（找第一個比目前大的，沒有就回最小）
                    int k = 0;
                    // Finds the first size larger than the current one; past the end k equals the
                    // length and the modulo wraps to index 0. For an array like {8, 12, 16}, size
                    // 12 gives 16 and 16 wraps to 8; a size not in the array moves to the next
                    // larger entry.
                    while (k < FpMapConfig.ICON_SIZES.length
                            && FpMapConfig.ICON_SIZES[k] <= c.iconSize)
                        k++;
                    c.iconSize = FpMapConfig.ICON_SIZES[k % FpMapConfig.ICON_SIZES.length];
                    // The icon cache is cleared before changed() refreshes the map so icons are
                    // rebuilt at the new size.
                    IconFactory.clear();
                    changed();
                });
        itemButton(listX + (bw4 + 2) * 3, 20, bw4,
                class_2561.method_43470("完成"), null, null, b -> method_25419());

        // 快速操作：清單上方一排大分類開關，不必捲到底
        for (int i = 0; i < categoryOrder.size(); i++) {
            String cat = categoryOrder.get(i);
            // The width is split evenly across categories, clamped to 20–26 px. With 6 categories
            // and tw 222, 224 / 6 = 37 becomes 26; with 12, 224 / 12 = 18 becomes 20 and the loop
            // stops at i = 11, where 220 + 18 exceeds 222.
            int step = Math.max(20, Math.min(26, (tw + 2) / Math.max(1, categoryOrder.size())));
            int x = listX + i * step;
            if (x + QUICK > listX + tw) break;  // 放不下就不顯示
            FpMapConfig.State s = c.categoryState(cat);
            method_37063(class_4185.method_46430(class_2561.method_43473(), b -> {
                c.clickCategory(cat); changed();
            }).method_46434(x, QUICK_Y, QUICK, QUICK).method_46431());
            // State is read once per rebuild; the hint and overlay capture it, which holds because
            // every click ends in a rebuild.
            String name = Categories.displayName(cat);
            hints.add(new Hint(x, QUICK_Y, QUICK, QUICK,
                    name + "：" + stateWord(s) + "\n§7點一下："
                    + (s == FpMapConfig.State.ON ? "全部不顯示" : "全部顯示")));
            FpMapConfig.KindInfo rep = categoryIcon.get(cat);
            String label = Categories.shortName(cat);
            // The button itself has an empty label; the icon, short name below it and state marks
            // are painted on top here.
            overlays.add(g -> {
                if (rep != null) blitIcon(g, kindIcon(rep), x + 1, QUICK_Y + 1, QUICK - 2);
                // Label color follows the state: gray when off, yellow when partial, white when
                // on.
                int lc = s == FpMapConfig.State.OFF ? 0xFF8A8A8A
                        : s == FpMapConfig.State.PARTIAL ? 0xFFFFD24A : 0xFFFFFFFF;
                g.method_25300(field_22793, label, x + QUICK / 2, QUICK_Y + QUICK + 2, lc);
                if (s == FpMapConfig.State.OFF) {
                    g.method_25294(x + 1, QUICK_Y + 1, x + QUICK - 1, QUICK_Y + QUICK - 1, 0xB0000000);
                    g.method_25300(field_22793, "§c✘", x + QUICK / 2, QUICK_Y + 5, 0xFFFFFFFF);
                } else if (s == FpMapConfig.State.PARTIAL) {
                    // 角落一個小方塊，和全開／全關分開
                    int bx = x + QUICK - 6, by = QUICK_Y + 12;
                    g.method_25294(bx, by, bx + 4, by + 4, 0xFF000000);
                    g.method_25294(bx + 1, by + 1, bx + 3, by + 3, 0xFFFFD24A);
                }
            });
        }

        // 模板列：保存目前設定 ↔ 一鍵套用。點一下套用；shift＝覆蓋成目前設定；
        // ctrl＝刪除；alt＝改名；最後一個 ＋ 存成新模板。黃色＝使用中的模板。
        buildPresetRow(tw);

        // Half the panel width minus 1, so two buttons with a 2 px gap span the panel; full-width
        // buttons use ow * 2 + 2.
        int ow = (TIER_LABEL_W + 5 * cell) / 2 - 1;
        // Same 18 px above the bottom that stackTop subtracts, so the grid calculation and this
        // row agree.
        int oy = field_22790 - 18;
        // Left edge of the panel, including the tier label column.
        int ox = gridX - TIER_LABEL_W;
        // 各自只管自己，文字就說目前狀態（和其他勾選一致）
        itemButton(ox, oy, ow,
                onOff(c.compactTooltip, "說明"), class_1802.field_8529,
                "物品說明框精簡顯示（兩欄排、技能只留名稱）\n§7按住 Shift 看完整的",
                b -> { c.compactTooltip = !c.compactTooltip; changed(); });
        itemButton(ox + ow + 2, oy, ow,
                onOff(c.chatImages, "圖片"), class_1802.field_8892,
                "聊天欄內嵌顯示 Discord 的圖片／GIF",
                b -> { c.chatImages = !c.chatImages; changed(); });
        if (FpMapClient.emoteKey != null) {
            // Stacked 16 px above the bottom row; the next button sits 32 px above it.
            itemButton(ox, oy - 13 - 3, ow * 2 + 2,
                    class_2561.method_43470("動作輪盤設定"), class_1802.field_8694,
                    "設定按住 " + FpMapClient.emoteKey.method_16007().getString()
                    + " 時輪盤裡有哪些動作",
                    b -> field_22787.method_1507(new EmoteEditorScreen(this, 0)));
            // Shown only together with the emote button, which is why the stack height is three
            // buttons when emoteKey exists.
            itemButton(ox, oy - 32, ow * 2 + 2,
                    onOff(c.smoothMovement, "走路／戰鬥動作"), class_1802.field_8370,
                    "玩家走路、奔跑、拿武器站姿的身體動作\n§7關掉＝原版走路（只影響你自己看到的畫面）",
                    b -> { c.smoothMovement = !c.smoothMovement; changed(); });
        }
        // Lands on top of the stack, 48 px up with emoteKey and 16 px otherwise, the same offset
        // used for stackTop so the grid stays above it.
        itemButton(ox, oy - 16 * (FpMapClient.emoteKey != null ? 3 : 1), ow * 2 + 2,
                class_2561.method_43470("技能按鍵設定"), class_1802.field_8598,
                "自己決定用哪個鍵放第幾格技能（鍵盤、滑鼠側鍵、組合鍵）",
                b -> field_22787.method_1507(new SkillKeysScreen(this)));

        // Only rows from scroll to scroll + visibleRows - 1 get widgets; the rest exist only in
        // rows.
        for (int i = 0; i < visibleRows && scroll + i < rows.size(); i++) {
            Row row = rows.get(scroll + i);
            int y = listTop + i * ROW_H;
            if (row.kindKey() == null) {
                // 分類／附近列：左邊勾選整組切換（開→全關，否則→全開），右邊按鈕折疊
                boolean nearby = NEARBY.equals(row.category());
                // The nearby row combines its kinds through nearbyState; other headers ask the
                // config for the category's state.
                FpMapConfig.State s = nearby ? nearbyState() : c.categoryState(row.category());
                // 沒有附近怪物時置灰且不能按
                boolean empty = nearby && row.count() == 0;
                // An empty nearby row shows a dash instead of a state mark.
                class_4185 headToggle = method_37063(class_4185.method_46430(class_2561.method_43470(
                        empty ? "§8－" : mark(s)), b -> {
                    if (nearby) clickNearby(); else c.clickCategory(row.category());
                    changed();
                }).method_46434(listX, y, BTN_H, BTN_H).method_46431());
                // Disabled while the nearby row lists nothing, so its click can't fire on an empty
                // set.
                headToggle.field_22763 = !empty;
                if (nearby)
                    hints.add(new Hint(listX, y, BTN_H, BTN_H, empty
                            ? "§7目前地圖上沒有怪物"
                            : "目前附近的怪物／頭領 " + stateWord(s) + "\n§7點一下："
                            + (s == FpMapConfig.State.ON ? "這些全部不顯示" : "這些全部顯示")));
                else
                    hints.add(new Hint(listX, y, BTN_H, BTN_H, "整個「" + row.name() + "」"
                            + stateWord(s) + "\n§7點一下："
                            + (s == FpMapConfig.State.ON ? "全部不顯示" : "全部顯示")));
                // Folding is keyed by category name, with NEARBY used for the nearby row.
                boolean folded = c.collapsedCategories.contains(row.category());
                // The fold button starts right after the toggle, 2 px apart.
                int hx = listX + BTN_H + 2;
                method_37063(class_4185.method_46430(
                        class_2561.method_43470((folded ? "  §7▶ §f" : "  §7▼ §f")
                                + row.name() + " §8" + row.count()), b -> {
                            // Folding only changes this list, so it saves and rebuilds without
                            // refreshing the map backends.
                            FpMapConfig.toggle(c.collapsedCategories, row.category());
                            c.save();
                            rebuild();
                        }).method_46434(hx, y, LIST_W - BTN_H - 2, BTN_H).method_46431());
                FpMapConfig.KindInfo rep = categoryIcon.get(row.category());
                // An off category gets a dark wash over its icon.
                boolean dim = s == FpMapConfig.State.OFF;
                overlays.add(g -> {
                    if (rep != null) blitIcon(g, kindIcon(rep), hx + 2, y + 1, BTN_H - 2);
                    if (dim) g.method_25294(hx + 2, y + 1, hx + 2 + BTN_H - 2,
                            y + BTN_H - 1, 0xA0000000);
                });
                hints.add(new Hint(listX + BTN_H + 2, y, LIST_W - BTN_H - 2, BTN_H,
                        (folded ? "展開" : "收起") + "「" + row.name() + "」底下的 "
                        + row.count() + " 種"));
            } else {
                // 種類列：左邊勾選切換，右邊按一下選這個種類來改格子
                boolean catOff = c.hiddenCategories.contains(row.category());
                // While the whole category is hidden, the kind's own state is still shown, but in
                // gray plain marks, and its toggle is disabled.
                FpMapConfig.State s = c.kindState(row.kindKey());
                class_4185 toggle = method_37063(class_4185.method_46430(class_2561.method_43470(
                        catOff ? "§8" + markPlain(s) : mark(s)), b -> {
                    c.clickKind(row.kindKey()); changed();
                }).method_46434(listX + 8, y, BTN_H, BTN_H).method_46431());
                toggle.field_22763 = !catOff;  // 大分類關著時點它沒意義
                hints.add(new Hint(listX + 8, y, BTN_H, BTN_H, catOff
                        ? "大分類「" + Categories.displayName(row.category()) + "」整個關著，先把它打開"
                        : row.name() + "：" + stateWord(s)
                        + "\n§7點一下：" + (s == FpMapConfig.State.ON ? "全部不顯示" : "全部顯示")));
                // The selected kind gets yellow text here and a yellow outline from the overlay.
                boolean sel = row.kindKey().equals(selectedKind);
                int nx = listX + 8 + BTN_H + 2;
                method_37063(class_4185.method_46430(class_2561.method_43470(
                        (sel ? "  §e" : "  §f") + row.name()), b -> {
                    // Selecting only changes the right panel, so nothing is saved.
                    selectedKind = row.kindKey();
                    rebuild();
                }).method_46434(nx, y, LIST_W - 8 - BTN_H - 2, BTN_H).method_46431());
                FpMapConfig.KindInfo info = c.knownKinds.get(row.kindKey());
                boolean dim = catOff || s == FpMapConfig.State.OFF;
                overlays.add(g -> {
                    if (info != null) blitIcon(g, kindIcon(info), nx + 2, y + 1, BTN_H - 2);
                    if (dim) g.method_25294(nx + 2, y + 1, nx + 2 + BTN_H - 2,
                            y + BTN_H - 1, 0xA0000000);
                    if (sel) g.method_73198(nx, y, LIST_W - 8 - BTN_H - 2, BTN_H, 0xFFFFD24A);
                });
            }
        }

        // 格子底下：這個種類的 28 格全開／全關（非分層種類不用）
        if (selectedKindTiered()) {
            // Buttons sit 4 px below the eight grid rows; the cell calculation reserves that 4 px
            // plus the button height.
            int by = gridTop + 8 * cell + 4;
            // Two buttons split the panel width with a 4 px gap.
            int bw = (TIER_LABEL_W + 5 * cell) / 2 - 2;
            method_37063(class_4185.method_46430(class_2561.method_43470("全開"), b -> setAllCells(true))
                    .method_46434(gridX - TIER_LABEL_W, by, bw, BTN_H).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("全關"), b -> setAllCells(false))
                    .method_46434(gridX - TIER_LABEL_W + bw + 4, by, bw, BTN_H).method_46431());
        }
    }

    /** 目前附近的怪物／頭領，種類鍵 → 數量（不含資源）。 */
    private static Map<String, Integer> nearbyCounts() {
        // TreeMap keeps keys sorted, so String.valueOf of the map is stable and serves as the
        // change signature compared in the tick handler.
        Map<String, Integer> m = new TreeMap<>();
        for (MarkerData d : FpMapClient.store().all()) {
            // Only the "mob" and "boss" categories count; each marker adds 1 to its kind.
            if (!"mob".equals(d.category()) && !"boss".equals(d.category())) continue;
            m.merge(d.kindKey(), 1, Integer::sum);
        }
        return m;
    }

    /** 附近這幾種合起來的開關狀態（全開、全關，混合 → 半）。 */
    private FpMapConfig.State nearbyState() {
        FpMapConfig c = cfg();
        boolean anyOn = false, anyOff = false;
        for (String k : nearbyCounts().keySet()) {
            FpMapConfig.KindInfo info = c.knownKinds.get(k);
            // Kinds not in knownKinds have no category and are ignored; if none remain, anyOn
            // stays false and the result is OFF.
            if (info == null) continue;  // 沒記錄過的種類略過
            // A kind counts as off when its category is hidden or its own state is OFF.
            boolean off = c.hiddenCategories.contains(info.category)
                    || c.kindState(k) == FpMapConfig.State.OFF;
            if (off) anyOff = true; else anyOn = true;
            // A partly shown kind counts both ways, setting anyOn above and anyOff here, so the
            // total becomes PARTIAL. Likewise one ON and one OFF kind give PARTIAL; only all ON
            // gives ON.
            if (c.kindState(k) == FpMapConfig.State.PARTIAL) anyOff = true;
        }
        return !anyOn ? FpMapConfig.State.OFF : anyOff ? FpMapConfig.State.PARTIAL
                : FpMapConfig.State.ON;
    }

    /** 附近列的一鍵：目前全部顯示就全部關掉；否則（混／全關）全部打開。 */
    private void clickNearby() {
        FpMapConfig c = cfg();
        // Decided once before the loop, so changes made inside it can't flip the direction
        // halfway.
        boolean allOn = nearbyState() == FpMapConfig.State.ON;
        for (String k : nearbyCounts().keySet()) {
            FpMapConfig.KindInfo info = c.knownKinds.get(k);
            if (info == null) continue;
            // Turning off hides each kind as a whole; categories are left as they are.
            if (allOn) { c.hiddenKinds.add(k); continue; }
            // Turning on unhides the kind's whole category, which also affects its other kinds,
            // then clicks the kind once if it is not fully on.
            c.hiddenCategories.remove(info.category);
            if (c.kindState(k) != FpMapConfig.State.ON) c.clickKind(k);
        }
    }

    /** 模板列：保存目前設定 ↔ 套用。shift-點＝覆蓋、alt-點＝改名、ctrl-點＝刪除；右端＋保存新模板。 */
    private void buildPresetRow(int tw) {
        FpMapConfig c = cfg();
        // Label width plus 4 px; preset buttons start at x0 right after it.
        int labelW = field_22793.method_1727("模板") + 4;
        int x0 = listX + labelW;
        overlays.add(g -> g.method_25303(field_22793, "§7模板", listX, PRESET_Y + 3, 0xFFFFFFFF));
        hints.add(new Hint(listX, PRESET_Y, labelW, BTN_H,
                "把目前的地圖設定（標記／名稱／大小／所有開關）存起來，\n之後一鍵切換"
                + "\n§7點一下：套用｜Shift+點：用目前設定覆蓋\n§7Alt+點：改名｜Ctrl+點：刪除"
                + "\n§7也可以設快捷鍵輪流切換（選項 › 按鍵 › 無職鑄途 地圖）"));

        // 命名模式：整列換成輸入框
        if (naming != NOT_NAMING) {
            // Renaming pre-fills the current name; a new preset or an index no longer in range
            // gets a numbered default, e.g. number 4 when three presets exist.
            String init = naming >= 0 && naming < c.presets.size() ? c.presets.get(naming).name
                    : "模板" + (c.presets.size() + 1);
            // Keeps what was typed when rebuild runs again mid-naming; the + button and rename
            // path null nameBox first, so they start from init.
            String old = nameBox != null ? nameBox.method_1882() : init;
            int bw = 34;
            // The box fills the width left after the label and two 34 px buttons.
            nameBox = new class_342(field_22793, x0, PRESET_Y,
                    tw - labelW - bw * 2 - 4, BTN_H, class_2561.method_43470("模板名稱"));
            nameBox.method_1880(12);
            nameBox.method_1852(old);
            method_37063(nameBox);
            method_48265(nameBox);
            method_37063(class_4185.method_46430(class_2561.method_43470("§a儲存"),
                    b -> finishNaming()).method_46434(listX + tw - bw * 2 - 2, PRESET_Y, bw, BTN_H).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("取消"), b -> {
                naming = NOT_NAMING; nameBox = null; rebuild();
            }).method_46434(listX + tw - bw, PRESET_Y, bw, BTN_H).method_46431());
            // In naming mode the preset buttons and + are not built at all.
            return;
        }
        nameBox = null;

        int active = c.activePreset();
        int n = c.presets.size();
        // 最後一格固定留給「保存」＋，預留寬度；其餘平分給模板
        boolean canAdd = n < FpMapConfig.MAX_PRESETS;
        // The + button takes 16 px plus a 2 px gap, and only while fewer than MAX_PRESETS exist.
        int addW = canAdd ? 16 : 0;
        int avail = tw - labelW - addW - (canAdd ? 2 : 0);
        // The remaining width is shared by n buttons with 2 px gaps, capped at 64. Example: avail
        // 180 with 3 presets gives (180 - 4) / 3 = 58; with no presets bw is 0 and the division is
        // skipped.
        int bw = n == 0 ? 0 : Math.min(64, (avail - (n - 1) * 2) / n);
        for (int i = 0; i < n; i++) {
            final int idx = i;
            FpMapConfig.Preset p = c.presets.get(i);
            int x = x0 + i * (bw + 2);
            String name = field_22793.method_27523(p.name, bw - 6);
            method_37063(class_4185.method_46430(class_2561.method_43470(
                    (i == active ? "§e" : "§f") + name), b -> pressPreset(idx))
                    .method_46434(x, PRESET_Y, bw, BTN_H).method_46431());
            hints.add(new Hint(x, PRESET_Y, bw, BTN_H, "模板「" + p.name + "」"
                    + (i == active ? " §a（使用中）" : "")
                    + "\n§7點一下：套用\n§7Shift+點：用目前設定覆蓋"
                    + "\n§7Alt+點：改名｜Ctrl+點：刪除"));
            if (i == active) overlays.add(g -> g.method_73198(x, PRESET_Y, bw, BTN_H, 0xFFFFD24A));
        }
        if (canAdd) {
            // Placed right after the last preset button, or at x0 when there are none.
            int x = n == 0 ? x0 : x0 + n * (bw + 2);
            method_37063(class_4185.method_46430(class_2561.method_43470("§a＋"), b -> {
                // -1 marks naming a new preset; the rebuild swaps the row for the input box.
                naming = -1; rebuild();
            }).method_46434(x, PRESET_Y, addW, BTN_H).method_46431());
            hints.add(new Hint(x, PRESET_Y, addW, BTN_H, "把目前設定存成新模板"));
            if (n == 0)
                overlays.add(g -> g.method_25303(field_22793, "§8← 把目前設定存成模板（例：採集用、打怪用）",
                        x + addW + 4, PRESET_Y + 3, 0xFFFFFFFF));
        }
    }

    /** 點一下（依按住的鍵）：套用／覆蓋／重新命名／刪除。 */
    private void pressPreset(int idx) {
        FpMapConfig c = cfg();
        // Guards against an index that no longer matches the list.
        if (idx < 0 || idx >= c.presets.size()) return;
        FpMapConfig.Preset p = c.presets.get(idx);
        // Checks run in order, so only one action happens; per the row's hint text these are
        // delete, rename and overwrite, and a plain click applies.
        if (field_22787.method_74188()) {
            c.presets.remove(idx);
        } else if (field_22787.method_74189()) {
            // Returns before changed(), so nothing is saved until the name is confirmed.
            naming = idx; nameBox = null; rebuild(); return;  // 改名（重繪換成輸入框）
        } else if (field_22787.method_74187()) {
            // Replaces the preset with a snapshot of the current settings, keeping its name.
            c.presets.set(idx, c.capture(p.name));
        } else if (c.apply(p)) {
            // When apply reports true the icon cache is cleared, as the size button does.
            IconFactory.clear();
        }
        changed();
    }

    /** 命名輸入框收尾：套用到新增或改名中的模板。 */
    private void finishNaming() {
        FpMapConfig c = cfg();
        // Blank input falls back to the numbered default below.
        String name = nameBox == null ? "" : nameBox.method_1882().trim();
        if (name.isEmpty()) name = "模板" + (c.presets.size() + 1);
        // A valid index renames; -1 or a stale index adds a new snapshot, but only below
        // MAX_PRESETS, and naming ends either way.
        if (naming >= 0 && naming < c.presets.size()) {
            c.presets.get(naming).name = name;
        } else if (c.presets.size() < FpMapConfig.MAX_PRESETS) {
            c.presets.add(c.capture(name));
        }
        naming = NOT_NAMING;
        nameBox = null;
        changed();
    }

    /** 輸入框裡按 Enter＝確定、Esc＝取消，不是關整個設定頁。 */
    @Override
    public boolean method_25404(class_11908 event) {
        // Intercepts only while the name box is showing and method_25370 is true for it;
        // everything else goes to the base handler.
        if (nameBox != null && nameBox.method_25370()) {
            // 257＝Enter、335＝小鍵盤 Enter
            if (event.comp_4795() == GLFW.GLFW_KEY_ENTER || event.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) {
                // Confirms the name without closing the screen.
                finishNaming();
                return true;
            }
            // 256＝Esc
            if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
                // Leaves naming without saving; the rebuild restores the preset buttons.
                naming = NOT_NAMING;
                nameBox = null;
                rebuild();
                return true;
            }
        }
        return super.method_25404(event);
    }

    /** 附近怪物變了就跟著重排（數字跳動、出現／消失）；不然清單會停在舊數字。 */
    private int ticks;
    /**
     * Sorted nearby counts as text from the last buildRows.
     */
    private String nearbySig = "";

    @Override
    public void method_25393() {
        super.method_25393();
        // Checks only every 20th call, and not while naming, because a rebuild would re-create the
        // input box.
        if (++ticks % 20 != 0 || naming != NOT_NAMING) return;  // 命名輸入中不重排（會打斷輸入）
        // Rebuilds only when the counts text differs; buildRows then stores the new signature.
        if (!String.valueOf(nearbyCounts()).equals(nearbySig)) rebuild();
    }

    /** 按鈕左邊疊一個縮小的物品圖示（按鈕字前空幾格讓位）。 */
    private void itemButton(int x, int y, int w, class_2561 text, class_1792 item,
                            String hint, class_4185.class_4241 press) {
        // Four leading spaces make room for the item icon painted over the left end of the button.
        method_37063(class_4185.method_46430(
                item == null ? text : class_2561.method_43470("    ").method_10852(text), press)
                .method_46434(x, y, w, BTN_H).method_46431());
        // A null hint, as for the done button, adds no hover area.
        if (hint != null) hints.add(new Hint(x, y, w, BTN_H, hint));
        if (item != null) {
            class_1799 stack = new class_1799(item);
            overlays.add(g -> {
                // Push and pop keep the translate and scale from leaking into later overlays;
                // 11/16 shrinks the 16 px item render to 11 px inside the 13 px button.
                g.method_51448().pushMatrix();
                g.method_51448().translate(x + 3, y + 1);
                g.method_51448().scale(11f / 16f, 11f / 16f);
                g.method_51427(stack, 0, 0);
                g.method_51448().popMatrix();
            });
        }
    }

    /** 該種類的代表圖示（跟圖釘同一份）。 */
    private static IconFactory.Icon kindIcon(FpMapConfig.KindInfo k) {
        // Tiered kinds use their tier 1, rarity 0 icon; untiered kinds use tier 0.
        int t = k.tiered ? 1 : 0;
        return IconFactory.get(k.category, k.iconFor(t, 0), t, 0, k.color);
    }

    /** 把 44×44 的圖示貼圖縮放畫成 size×size。 */
    private static void blitIcon(class_332 g, IconFactory.Icon icon, int x, int y, int size) {
        // Draws the full RES × RES texture region into a size × size square.
        g.method_25302(class_10799.field_56883, icon.texture(), x, y, 0.0F, 0.0F,
                size, size, IconFactory.RES, IconFactory.RES, IconFactory.RES, IconFactory.RES);
    }

    /**
     * Green check or red cross in front of the label, which turns gray when off.
     */
    private static class_2561 onOff(boolean on, String text) {
        return class_2561.method_43470((on ? "§a✔ §f" : "§c✘ §7") + text);
    }

    private static String mark(FpMapConfig.State s) {
        // Colored mark per state; the switch covers all three states.
        return switch (s) { case ON -> "§a✔"; case PARTIAL -> "§e半"; case OFF -> "§c✘"; };
    }

    /** 不帶顏色碼的勾叉（大分類關著時前面加灰色用）。 */
    private static String markPlain(FpMapConfig.State s) {
        // Same marks without color codes, so a gray prefix can take effect.
        return s == FpMapConfig.State.ON ? "✔" : s == FpMapConfig.State.PARTIAL ? "半" : "✘";
    }

    private static String stateWord(FpMapConfig.State s) {
        // State wording shared by hints and the grid status line.
        return switch (s) { case ON -> "§a全部顯示"; case PARTIAL -> "§e部分顯示"; case OFF -> "§c不顯示"; };
    }

    /** 這個種類全開／全關 28 格。 */
    private void setAllCells(boolean on) {
        // Turning all on also drops the kind from hiddenKinds so its cells actually show; turning
        // all off leaves that set alone.
        if (on) cfg().hiddenKinds.remove(selectedKind);  // 全開時也取消整種隱藏
        // Walks all 8 × 5 positions; setCell skips the ones cellExists rejects.
        for (int t = 1; t <= 8; t++)
            for (int r = 0; r <= 4; r++)
                setCell(t, r, on);
        changed();
    }

    private void setCell(int t, int r, boolean on) {
        // Positions that don't exist are never written to hiddenCells.
        if (!Categories.cellExists(t, r)) return;
        // Keys combine kind, tier and rarity, so hiding is per kind.
        String key = MarkerData.cellKey(selectedKind, t, r);
        if (on) cfg().hiddenCells.remove(key); else cfg().hiddenCells.add(key);
    }

    private void buildRows() {
        rows.clear();
        FpMapConfig c = cfg();
        List<String> categories = new ArrayList<>();
        // Collects each category once, then sorts by Categories.sortIndex.
        for (FpMapConfig.KindInfo k : c.knownKinds.values())
            if (!categories.contains(k.category)) categories.add(k.category);
        categories.sort(Comparator.comparingInt(Categories::sortIndex));
        categoryOrder.clear();
        // The quick row follows the same order as the list.
        categoryOrder.addAll(categories);
        // 代表圖示：每類取排序後的第一個種類，快速列與摺疊列都用得上
        categoryIcon.clear();
        Map<String, Integer> nearby = nearbyCounts();
        // Refreshed here so the tick check compares against what is on screen.
        nearbySig = String.valueOf(nearby);
        // Nearby kinds sorted by category order, then by name.
        List<String> nearbyKeys = nearby.keySet().stream()
                .filter(c.knownKinds::containsKey)  // 還沒記錄過的種類暫不列（無名稱／分類可依）
                .sorted(Comparator.comparing((String k) ->
                                Categories.sortIndex(c.knownKinds.get(k).category))
                        .thenComparing(k -> c.knownKinds.get(k).name))
                .toList();
        // The nearby header's icon is the first nearby kind.
        if (!nearbyKeys.isEmpty())
            categoryIcon.put(NEARBY, c.knownKinds.get(nearbyKeys.get(0)));
        // 固定第一列：目前附近的怪物／頭領；附近一隻都沒有時也照樣列出
        if (!c.knownKinds.isEmpty())
            rows.add(new Row(NEARBY, null, "目前附近怪物", nearbyKeys.size()));
        // 沒見過任何種類就沒有其他列
        if (c.knownKinds.isEmpty()) return;
        // Nearby kind rows carry their real category, so their toggles also gray out when that
        // category is hidden; the count goes into the name and the record keeps 0.
        if (!c.collapsedCategories.contains(NEARBY))
            for (String k : nearbyKeys) {
                FpMapConfig.KindInfo info = c.knownKinds.get(k);
                rows.add(new Row(info.category, k, info.name + " §7×" + nearby.get(k), 0));
            }
        for (String cat : categories) {
            // Kinds of this category sorted by name; the first becomes the representative icon.
            List<Map.Entry<String, FpMapConfig.KindInfo>> kinds = c.knownKinds.entrySet().stream()
                    .filter(e -> e.getValue().category.equals(cat))
                    .sorted(Comparator.comparing(e -> e.getValue().name))
                    .toList();
            if (!kinds.isEmpty()) categoryIcon.put(cat, kinds.get(0).getValue());
            // The header count is the number of kinds in the category, folded or not.
            rows.add(new Row(cat, null, Categories.displayName(cat), kinds.size()));
            if (c.collapsedCategories.contains(cat)) continue;  // 收起的不列種類
            for (var e : kinds)
                rows.add(new Row(cat, e.getKey(), e.getValue().name, 0));
        }
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Widgets get the click first; the grid is only tested when no button took it.
        if (super.method_25402(event, doubleClick)) return true;
        // 點格子：切換這一格（同時取消整種隱藏）
        int[] hit = cellAt(event.comp_4798(), event.comp_4799());
        if (hit != null) {
            cfg().hiddenKinds.remove(selectedKind);
            // The key is added if absent and removed if present.
            FpMapConfig.toggle(cfg().hiddenCells, MarkerData.cellKey(selectedKind, hit[0], hit[1]));
            changed();
            return true;
        }
        // 點 T 標籤或稀有度標題：整排／整欄開關（有任一格開著就全關，全關才全開）
        int tier = tierLabelAt(event.comp_4798(), event.comp_4799());
        // A tier label toggles that row across every rarity; -1 means all rarities.
        if (tier > 0) { toggleLine(tier, -1); return true; }
        int rarity = rarityHeadAt(event.comp_4798(), event.comp_4799());
        if (rarity >= 0) { toggleLine(-1, rarity); return true; }
        return false;
    }

    /** tier／稀有度其中一個是 -1 的整行開關。 */
    private void toggleLine(int tier, int rarity) {
        // First pass: looks for any existing cell on the line that is still shown.
        boolean anyOn = false;
        for (int t = 1; t <= 8; t++)
            for (int r = 0; r <= 4; r++)
                if ((tier <= 0 || t == tier) && (rarity < 0 || r == rarity)
                        && Categories.cellExists(t, r)
                        && !cfg().hiddenCells.contains(MarkerData.cellKey(selectedKind, t, r)))
                    anyOn = true;
        // One shown cell is enough to hide the whole line; only a fully hidden line is turned back
        // on. Example: T3 with two cells shown → every T3 cell is hidden.
        boolean on = !anyOn;
        if (on) cfg().hiddenKinds.remove(selectedKind);
        // Second pass writes every position on the line; setCell skips non-existent ones.
        for (int t = 1; t <= 8; t++)
            for (int r = 0; r <= 4; r++)
                if ((tier <= 0 || t == tier) && (rarity < 0 || r == rarity))
                    setCell(t, r, on);
        changed();
    }

    private boolean selectedKindTiered() {
        if (selectedKind == null) return false;
        FpMapConfig.KindInfo k = cfg().knownKinds.get(selectedKind);
        return k != null && k.tiered;
    }

    /** 點到哪一格（沒有就 null）；沒有 TIER 之分的種類不在這裡點。 */
    private int[] cellAt(double mx, double my) {
        if (!selectedKindTiered()) return null;
        // Floor, not truncation, so points just left of or above the grid don't land in column or
        // row 0. Example: cell 16, mx 35 px right of gridX gives col 2; my 50 px below gridTop
        // gives row 3, i.e. T4.
        int col = (int) Math.floor((mx - gridX) / cell);
        int row = (int) Math.floor((my - gridTop) / cell);
        if (mx < gridX || my < gridTop || col < 0 || col > 4 || row < 0 || row > 7) return null;
        int tier = row + 1;
        // Returns {tier, rarity}; positions cellExists rejects count as misses.
        return Categories.cellExists(tier, col) ? new int[]{tier, col} : null;
    }

    /** 游標在 T 標籤欄（格子左側）時回傳它的 tier（1–8），否則 0。 */
    private int tierLabelAt(double mx, double my) {
        // The label column is the TIER_LABEL_W strip just left of gridX; the row check below
        // bounds y.
        if (!selectedKindTiered() || mx < gridX - TIER_LABEL_W || mx >= gridX || my < gridTop)
            return 0;
        int row = (int) Math.floor((my - gridTop) / cell);
        return row >= 0 && row <= 7 ? row + 1 : 0;
    }

    /** 游標在稀有度標題列時回傳欄號（0–4），否則 -1。 */
    private int rarityHeadAt(double mx, double my) {
        // The header band is the 12 px directly above gridTop; the column check bounds x on the
        // right.
        if (!selectedKindTiered() || my < gridTop - 12 || my >= gridTop || mx < gridX) return -1;
        int col = (int) Math.floor((mx - gridX) / cell);
        return col >= 0 && col <= 4 ? col : -1;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        int old = scroll;
        // One row per wheel notch whatever its size, clamped as in rebuild; returns true even when
        // nothing moved.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(scrollY), rows.size() - visibleRows));
        // Row widgets depend on scroll, so a change needs a rebuild.
        if (scroll != old) rebuild();
        return true;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Panels are drawn before the base render so the buttons appear over them.
        if (!rows.isEmpty()) {
            int listBottom = listTop + Math.min(rows.size(), visibleRows) * ROW_H;
            g.method_25294(listX - 4, listTop - 4, listX + LIST_W + 4, listBottom + 2, 0x70000000);
            if (selectedKind != null) {
                // Tiered kinds need the grid, 4 px, the button row, 4 px and 24 px of text below.
                int bottom = selectedKindTiered()
                        ? gridTop + 8 * cell + 4 + BTN_H + 4 + 24  // 含全開／全關與下方文字
                        : listTop + 70;                     // 非分層種類：只有幾行文字
                g.method_25294(gridX - TIER_LABEL_W - 4, listTop - 4, gridX + 5 * cell + 4, bottom,
                        0x70000000);
            }
        }
        super.method_25394(g, mouseX, mouseY, delta);
        // Overlays run after the buttons so icons and marks sit on top.
        for (var o : overlays) o.accept(g);
        g.method_27534(field_22793, field_22785, field_22789 / 2, 7, 0xFFFFFFFF);

        // Rows are empty only when knownKinds is empty; the message replaces the rest of the
        // screen.
        if (rows.isEmpty()) {
            g.method_27534(field_22793, class_2561.method_43470(
                    "§7還沒有看過任何標記，靠近資源或怪物後就會出現在這裡"),
                    field_22789 / 2, listTop + 20, 0xFFFFFFFF);
            return;
        }
        // Shows the visible range, e.g. scroll 0, 8 visible rows, 20 rows → 1-8/20.
        if (rows.size() > visibleRows)
            g.method_25303(field_22793, "§7滾輪捲動 " + (scroll + 1) + "-"
                    + Math.min(rows.size(), scroll + visibleRows) + "/" + rows.size(),
                    listX, field_22790 - 12, 0xFF888888);

        // Drawn before the hints so hover text covers the grid.
        if (selectedKind != null) renderGrid(g, mouseX, mouseY);

        // 說明文字框：游標停上去才出來
        for (Hint h : hints)
            if (mouseX >= h.x() && mouseX < h.x() + h.w()
                    && mouseY >= h.y() && mouseY < h.y() + h.h()) {
                // Each line of the hint text becomes one tooltip line.
                List<class_2561> lines = new ArrayList<>();
                for (String s : h.text().split("\n")) lines.add(class_2561.method_43470(s));
                g.method_64038(field_22793, lines, Optional.empty(), mouseX, mouseY);
                // Hint areas don't overlap, so the first match is the only one.
                break;
            }
    }

    /** 畫選中種類的 TIER × 稀有度格子，附名稱與說明。 */
    private void renderGrid(class_332 g, int mouseX, int mouseY) {
        // An unknown kind draws nothing.
        FpMapConfig.KindInfo kind = cfg().knownKinds.get(selectedKind);
        if (kind == null) return;
        FpMapConfig c = cfg();
        // catOn needs the master switch and the category; kindOn also needs the kind not hidden as
        // a whole.
        boolean catOn = c.enabled && !c.hiddenCategories.contains(kind.category);
        FpMapConfig.State state = c.kindState(selectedKind);
        boolean kindOn = catOn && !c.hiddenKinds.contains(selectedKind);
        int left = gridX - TIER_LABEL_W;
        int panelW = TIER_LABEL_W + 5 * cell;

        g.method_25303(field_22793, "§7" + Categories.displayName(kind.category) + " › §f" + kind.name,
                left, listTop, 0xFFFFFFFF);
        String status;
        // Priority: master switch, then category, then partial with a shown count of CELL_TOTAL
        // minus hidden cells, otherwise the state word.
        if (!c.enabled) status = "§c標記總開關關著";
        else if (!catOn) status = "§c大分類關著";
        else if (state == FpMapConfig.State.PARTIAL)
            status = "§e部分顯示 " + (FpMapConfig.CELL_TOTAL - c.hiddenCellCount(selectedKind)) + "/" + FpMapConfig.CELL_TOTAL;
        else status = stateWord(state);
        g.method_25303(field_22793, status, left, listTop + 11, 0xFFFFFFFF);
        int textY;
        if (!kind.tiered) {
            // 沒有 T 之分：不畫格子，直接說怎麼用
            g.method_25303(field_22793, "§7沒有 T 階之分", left, listTop + 25, 0xFFFFFFFF);
            g.method_25303(field_22793, "§7用左邊 ✔／✘ 開關", left, listTop + 36, 0xFFFFFFFF);
            textY = listTop + 50;
        } else {

        // 稀有度標題列
        String[] heads = {"原", "1", "2", "3", "4"};
        // Recomputed from the mouse so the hovered label turns white.
        int headHover = rarityHeadAt(mouseX, mouseY);
        int tierHover = tierLabelAt(mouseX, mouseY);
        for (int r = 0; r <= 4; r++) {
            // OR with 0xFF000000 makes the color fully opaque.
            int color = r == headHover ? 0xFFFFFFFF : 0xFF000000 | Categories.rarityColor(r);
            g.method_25300(field_22793, heads[r], gridX + r * cell + cell / 2,
                    gridTop - 10, color);
        }
        for (int t = 1; t <= 8; t++) {
            int y = gridTop + (t - 1) * cell;
            int color = t == tierHover ? 0xFFFFFFFF : 0xFF000000 | Categories.tierColor(t);
            // (cell - 8) / 2 centers 8 px text in a cell-high row.
            g.method_25303(field_22793, "T" + t, gridX - TIER_LABEL_W + 1, y + (cell - 8) / 2, color);
            for (int r = 0; r <= 4; r++) {
                if (!Categories.cellExists(t, r)) continue;
                int x = gridX + r * cell;
                // Each cell shows the icon the map uses for that tier and rarity.
                IconFactory.Icon icon = IconFactory.get(kind.category,
                        kind.iconFor(t, r), t, r, kind.color);
                g.method_25302(class_10799.field_56883, icon.texture(), x + 1, y + 1, 0.0F, 0.0F,
                        cell - 2, cell - 2, IconFactory.RES, IconFactory.RES, IconFactory.RES, IconFactory.RES);
                // 沒顯示的格（種類整個關掉時全格都是）壓一層暗
                boolean hidden = c.hiddenCells.contains(MarkerData.cellKey(selectedKind, t, r));
                // Cells dim when hidden or when the kind is off as a whole; only cells hidden
                // themselves get the red cross.
                if (hidden || !kindOn) {
                    g.method_25294(x + 1, y + 1, x + 1 + (cell - 2), y + 1 + (cell - 2), 0xB0000000);
                    if (hidden)
                        g.method_25300(field_22793, "§c✘", x + cell / 2,
                                y + (cell - 8) / 2, 0xFFFFFFFF);
                }
            }
        }
        // Tooltip order: cell, then tier label, then rarity header; their areas don't overlap.
        int[] hover = cellAt(mouseX, mouseY);
        if (hover != null) {
            int x = gridX + hover[1] * cell, y = gridTop + (hover[0] - 1) * cell;
            g.method_73198(x, y, cell, cell, 0xFFFFFFFF);
            boolean hidden = c.hiddenCells.contains(
                    MarkerData.cellKey(selectedKind, hover[0], hover[1]));
            g.method_64038(field_22793, List.of(
                    class_2561.method_43470("T" + hover[0] + " " + kind.name + " · "
                            + Categories.rarityName(hover[1])
                            + (hidden ? " §c（不顯示）" : " §a（顯示）")),
                    class_2561.method_43470("§7點一下切換")), Optional.empty(), mouseX, mouseY);
        } else if (tierHover > 0) {
            g.method_51438(field_22793,
                    class_2561.method_43470("點一下：T" + tierHover + " 整排開關"), mouseX, mouseY);
        } else if (headHover >= 0) {
            g.method_51438(field_22793,
                    class_2561.method_43470("點一下：「" + Categories.rarityName(headHover)
                            + "」整欄開關"), mouseX, mouseY);
        }

        // Tiered text starts below the all-on/off buttons.
        textY = gridTop + 8 * cell + 4 + BTN_H + 4;  // 格子下面留給全開／全關按鈕
        }  // 分層與否統一在這裡開始列文字
        // 同名種類：標記顯示是按「種類」不是按名字，這裡讓人看得到有哪些
        List<String> same = new ArrayList<>();
        // Lists other kinds with the same name in another category, since visibility follows the
        // kind key.
        for (var e : c.knownKinds.entrySet())
            if (!e.getKey().equals(selectedKind)
                    && e.getValue().name.equals(kind.name)
                    && !e.getValue().category.equals(kind.category))
                same.add(Categories.displayName(e.getValue().category));
        if (!same.isEmpty()) {
            g.method_25303(field_22793, "§7同名的還有：", left, textY, 0xFFFFFFFF);
            for (String name : same) {
                // 放不下就換行，每一行往下排
                for (class_5481 line : field_22793.method_1728(class_2561.method_43470("§f・" + name), panelW)) {
                    textY += 10;
                    g.method_35720(field_22793, line, left, textY, 0xFFFFFFFF);
                }
            }
        }
    }

    @Override
    public void method_25419() {
        // Switches back to the screen given at construction.
        field_22787.method_1507(parent);
    }
}
