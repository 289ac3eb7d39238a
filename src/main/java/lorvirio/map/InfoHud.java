/*
 * Draws two HUD overlays after the hotbar: a row of per-slot durability cells fed by
 * DurabilityPayload JSON, and a text panel of configurable rows. register() wires up the payload
 * type, its receiver, a disconnect reset and the render hook. handle() parses each payload into an
 * unmodifiable Slot list held in the volatile slots field, which render() and the panel rows read
 * each frame. Each overlay first works out a clamped {x,y,w,h} rectangle, either from a default
 * anchor or from fractional dragged coordinates, and then draws into it. slotsOrSample() supplies
 * fixed sample data when no payload has arrived.
 */
package lorvirio.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lorvirio.map.own.MinimapHud;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

/** 裝備耐久條 + 座標資訊面板 的 HUD 渲染（client-only）。
 *  耐久資料來自 {@link DurabilityPayload}；沒資料時耐久條不畫，預覽時用範例。 */
public final class InfoHud {

    /** 座標面板的預設行（設定未指定時使用）。 */
    public static final List<String> DEFAULT_LINES = List.of("coords", "fps", "ping", "dura_low");

    private static final int CELL = 11;    // 格寬/高
    private static final int ICON = 11;    // 裝備圖示邊長
    private static final int BAR_H = 13;
    private static final int DEFAULT_BOTTOM = 32;   // 預設位置距畫面底部
    private static final int DEFAULT_DX = 12;       // 預設位置右起距中線
    /**
     * With 7 slots the row fits exactly, 79/7 = 11 px per cell. More slots shrink the cells, down
     * to 8 px each.
     */
    private static final int DEFAULT_MAX_W = 79;    // 耐久條最寬
    private static final int PAD = 4;

    /**
     * Written by the network receiver and read by rendering. Readers copy it into a local once, so
     * a replacement mid-frame cannot change the list they are using. null means no data has
     * arrived since connect or since the last disconnect.
     */
    private static volatile List<Slot> slots; // 最近一筆

    private InfoHud() {}

    /**
     * Call once at client init. Clearing slots on disconnect stops the previous server's
     * durability from being drawn after reconnecting elsewhere.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(DurabilityPayload.TYPE, DurabilityPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(DurabilityPayload.TYPE,
                (payload, ctx) -> handle(payload.json()));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> slots = null);
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                class_2960.method_60655("lorvirio_map", "info_hud"), InfoHud::render);
    }

    /**
     * Expects {"slots":[...]} in which s, cur and max are required, while n, st and item are
     * optional and default to "", 0 and a null icon. Any missing or mistyped field throws a
     * RuntimeException, which is logged. The previous slots list is then kept, so one bad payload
     * never blanks the bar.
     */
    static void handle(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            List<Slot> list = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("slots")) {
                JsonObject s = e.getAsJsonObject();
                list.add(new Slot(s.get("s").getAsString(),
                        s.has("n") ? s.get("n").getAsString() : "",
                        s.get("cur").getAsInt(),
                        s.get("max").getAsInt(),
                        s.has("st") ? s.get("st").getAsInt() : 0,
                        s.has("item") ? iconStack(s) : null));
            }
            // Publishes the whole snapshot in a single assignment, so readers see either the old
            // list or the new one.
            InfoHud.slots = List.copyOf(list);
        } catch (RuntimeException ex) {
            FpMapClient.LOG.warn("耐久資料格式錯誤：{}", ex.toString());
        }
    }

    /** 用 item id 建圖示；查不到或是空的就用預設物品。 */
    private static class_1799 iconStack(JsonObject o) {
        // A null id falls back to the default item field_8077.
        class_2960 id = class_2960.method_12829(o.get("item").getAsString());
        class_1799 s = new class_1799(
                id == null ? class_1802.field_8077
                        : class_7923.field_41178.method_63535(id));
        // An id that resolves to a stack reporting empty is also replaced by the default item.
        if (s.method_7960()) {
            s = new class_1799(class_1802.field_8077);
        }
        // 自訂模型：CMD 與 item_model
        int cmd = o.has("cmd") ? o.get("cmd").getAsInt() : 0;
        // A cmd of 0 counts as absent. Any other value becomes the single float entry of the
        // field_49637 component.
        if (cmd != 0) {
            s.method_57379(class_9334.field_49637,
                    new class_9280(
                            List.of((float) cmd), List.of(), List.of(), List.of()));
        }
        // The model component is set only when "model" is present and parses to a non-null id.
        class_2960 model = o.has("model")
                ? class_2960.method_12829(o.get("model").getAsString()) : null;
        if (model != null) {
            s.method_57379(class_9334.field_54199, model);
        }
        return s;
    }

    /** 有資料就回傳資料，否則回傳預覽用範例。 */
    static List<Slot> slotsOrSample() {
        List<Slot> s = slots;
        // An empty list counts as no data, exactly like null.
        if (s != null && !s.isEmpty()) {
            return s;
        }
        // The sample covers stages 0 to 4, so every colour and the stage-4 blink appear in
        // preview.
        return List.of(
                new Slot("MAIN_WEAPON", "武器", 180, 200, 0, new class_1799(class_1802.field_8371)),
                new Slot("OFFHAND", "副手", 140, 200, 1, new class_1799(class_1802.field_8255)),
                new Slot("HELMET", "頭盔", 90, 200, 2, new class_1799(class_1802.field_8743)),
                new Slot("CHESTPLATE", "胸甲", 40, 200, 3, new class_1799(class_1802.field_8523)),
                new Slot("LEGGINGS", "護腿", 200, 200, 0, new class_1799(class_1802.field_8396)),
                new Slot("BOOTS", "靴子", 10, 200, 4, new class_1799(class_1802.field_8660)),
                new Slot("CLOAK", "披風", 170, 200, 0, new class_1799(class_1802.field_8833)));
    }

    static boolean hasData() {
        List<Slot> s = slots;
        return s != null && !s.isEmpty();
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // Draws nothing when field_1842 is set, when there is no player, when field_1755 is
        // non-null, or when method_1560() is not the player.
        if (mc.field_1690.field_1842 || mc.field_1724 == null || mc.field_1755 != null || mc.method_1560() != mc.field_1724) {
            return;
        }
        FpMapConfig c = FpMapClient.config();
        // Read once so the bar and the panel use the same list within this frame.
        List<Slot> s = slots;

        // 耐久條：啟用且有資料才畫
        if (c.durabilityBar && s != null && !s.isEmpty()) {
            int[] r = barRect(g.method_51421(), g.method_51443(), s.size());
            drawBar(g, r[0], r[1], s);
        }

        // 資訊面板
        if (c.infoPanel) {
            // Rows are rebuilt every frame so values such as FPS and the clock stay current. An
            // empty result (no player, or every line skipped) skips the panel entirely.
            List<String> rows = panelRows(mc, s);
            if (!rows.isEmpty()) {
                int[] r = panelRect(g.method_51421(), g.method_51443(), mc.field_1772, rows);
                drawPanel(g, mc.field_1772, r, rows);
            }
        }
    }

    // ─────────── 耐久條 ───────────

    /** 單列總寬（px）：滿 {@value #CELL} 寬，裝備太多再縮到裝得下。 */
    static int barWidth(int n) {
        // Example: n=7 gives 7*11 = 77 px. n=0 still yields one cell width, so the rect is never
        // zero wide.
        return Math.max(1, n) * cellWidth(n);
    }

    private static int cellWidth(int n) {
        // Splits DEFAULT_MAX_W among n cells, capped at CELL and floored at 8. For example, n=9
        // gives 79/9 = 8, while n=12 gives 6, which is raised to 8, so long rows grow past 79 px.
        return Math.max(8, Math.min(CELL, DEFAULT_MAX_W / Math.max(1, n)));
    }

    /** 騎乘活體且顯示坐騎生命時，心條多出的列數（每列要墊高）。 */
    private static int vehicleHeartRows() {
        class_746 p = class_310.method_1551().field_1724;
        // Returns 0 unless the vehicle from method_5854 is a class_1309 and method_5709 holds.
        if (p == null || !(p.method_5854() instanceof class_1309 v) || !v.method_5709()) {
            return 0;
        }
        // Rounds method_6063 to the nearest whole number, halves it into hearts and caps the count
        // at 30. Example: 53.0 becomes 53, giving 26 hearts and (26+9)/10 = 3 rows.
        int hearts = Math.min(30, (int) (v.method_6063() + 0.5F) / 2);
        return hearts <= 0 ? 0 : (hearts + 9) / 10; // 每列 10 顆
    }

    /** 耐久條矩形 {x,y,w,h}：預設在中線右側、畫面底部上方，
     *  拖曳後用相對座標。h 一律 {@value #BAR_H}。 */
    static int[] barRect(int sw, int sh, int n) {
        FpMapConfig c = FpMapClient.config();
        int w = barWidth(n);
        int x;
        int y;
        // A negative value in either coordinate means the bar has not been dragged. The default y
        // is DEFAULT_BOTTOM+BAR_H above the bottom edge, plus 10 px per mount heart row. Example:
        // sh=240 with no mount gives 240-32-13 = 195.
        if (c.durabilityBarX < 0 || c.durabilityBarY < 0) {
            x = sw / 2 + DEFAULT_DX;
            y = sh - DEFAULT_BOTTOM - BAR_H - vehicleHeartRows() * 10;
        } else {
            // Dragged positions are stored as fractions of the screen size, so 0.5 on an 854-wide
            // screen lands at x=427.
            x = Math.round(c.durabilityBarX * sw);
            y = Math.round(c.durabilityBarY * sh);
        }
        // Clamping keeps the whole rect on screen. Math.max covers screens narrower than the bar,
        // which are pinned to 0.
        x = class_3532.method_15340(x, 0, Math.max(0, sw - w));
        y = class_3532.method_15340(y, 0, Math.max(0, sh - BAR_H));
        return new int[]{x, y, w, BAR_H};
    }

    /** 每格一個：上方裝備圖示、底下 2px 耐久條底色 + 填充。
     *  填充長度依剩餘耐久比例；顏色依階段，stage≥4 時閃爍。 */
    static void drawBar(class_332 g, int x, int y, List<Slot> s) {
        class_310 mc = class_310.method_1551();
        int cw = cellWidth(s.size());
        // Toggles every 400 ms from wall-clock time, so all stage>=4 cells blink in step.
        boolean blinkOn = System.currentTimeMillis() / 400 % 2 == 0; // ~1.25Hz 閃
        for (int i = 0; i < s.size(); i++) {
            Slot slot = s.get(i);
            int cx = x + i * cw;
            int iconSize = Math.min(ICON, cw); // 圖示邊長：格子變窄就跟著縮
            // A payload icon wins. Otherwise stackFor reads the stack from the player, and if that
            // is null or empty the slot label's first character is drawn instead.
            class_1799 stack = slot.icon() != null ? slot.icon() : stackFor(mc.field_1724, slot.slot());
            if (stack != null && !stack.method_7960()) {
                // 圖示縮到格子大小並置中
                g.method_51448().pushMatrix();
                // The icon is bottom-aligned in the CELL row and horizontally centred. The scale
                // maps the 16 px item to iconSize px, e.g. iconSize = 8 gives 0.5.
                g.method_51448().translate(cx + (cw - iconSize) / 2.0F, y + (CELL - iconSize));
                g.method_51448().scale(iconSize / 16.0F, iconSize / 16.0F);
                g.method_51427(stack, 0, 0);
                g.method_51448().popMatrix();
            } else { // 沒有圖示 → 槽位首字頂替
                String ch = shortLabel(slot.slot());
                // The character is centred in the cell by its font width and drawn with a shadow.
                g.method_51433(mc.field_1772, ch, cx + (cw - mc.field_1772.method_1727(ch)) / 2, y + 1, 0xFFE8E0D0, true);
            }
            int bx = cx + 1;
            int bw = cw - 2;
            // The 2 px bar sits directly below the CELL-tall icon row, inside BAR_H = 13.
            int by = y + CELL;
            g.method_25294(bx, by, bx + bw, by + 2, 0xC0101010); // 底色
            // Fill is cur/max of the inner width, rounded. Any positive cur shows at least 1 px,
            // and max<=0 shows none. Example: cw=11 gives bw=9, and 40/200 gives 1.8, which rounds
            // to 2 px.
            int fillW = slot.max() <= 0 ? 0
                    : Math.max(slot.cur() > 0 ? 1 : 0, Math.round(bw * (float) slot.cur() / slot.max()));
            int color = stageColor(slot.stage());
            if (slot.stage() >= 4 && !blinkOn) {
                color = 0xFF3A0A0A; // 已失效 → 與暗紅交替閃爍
            }
            g.method_25294(bx, by, bx + fillW, by + 2, color);
        }
    }

    /** 依階段給色：填充長度表達剩多少，顏色標警示帶。 */
    static int stageColor(int stage) {
        // Any stage outside 0 to 3, including negatives, gets the expired colour.
        return switch (stage) {
            case 0 -> 0xFF58D858; // 綠
            case 1 -> 0xFFE6D84A; // 黃
            case 2 -> 0xFFF0A030; // 橘
            case 3 -> 0xFFE85040; // 紅
            default -> 0xFFB01818; // 已失效 → 暗紅
        };
    }

    /**
     * Suffix for the lowest-durability row: stages 1 to 3 read as degraded, and anything other
     * than 0 to 3 reads as expired.
     */
    private static String stageText(int stage) {
        return switch (stage) {
            case 0 -> "";
            case 1, 2, 3 -> " 屬性下降";
            default -> " 已失效";
        };
    }

    /**
     * Unknown slot ids are shown as they are.
     */
    static String slotLabel(String slot) {
        return switch (slot) {
            case "MAIN_WEAPON" -> "武器";
            case "OFFHAND" -> "副手";
            case "HELMET" -> "頭盔";
            case "CHESTPLATE" -> "胸甲";
            case "LEGGINGS" -> "護腿";
            case "BOOTS" -> "靴子";
            case "CLOAK" -> "披風";
            case "BACKPACK" -> "背包";
            case "MOUNT" -> "坐騎";
            default -> slot;
        };
    }

    /**
     * The slot id must be non-empty, because substring(0, 1) throws on an empty label.
     */
    private static String shortLabel(String slot) {
        return slotLabel(slot).substring(0, 1);
    }

    /** 沒給圖示時從玩家身上取對應裝備；其他槽位回傳 null，改用字母頂替。 */
    private static class_1799 stackFor(class_746 p, String slot) {
        if (p == null) {
            return null;
        }
        return switch (slot) {
            case "MAIN_WEAPON" -> p.method_31548().method_5438(6); // 主武器固定取物品欄索引 6
            case "OFFHAND" -> p.method_6079();
            case "HELMET" -> p.method_6118(class_1304.field_6169);
            case "CHESTPLATE" -> p.method_6118(class_1304.field_6174);
            case "LEGGINGS" -> p.method_6118(class_1304.field_6172);
            case "BOOTS" -> p.method_6118(class_1304.field_6166);
            default -> null;
        };
    }

    // ─────────── 座標資訊面板 ───────────

    /** 可用的面板行 */
    public enum Line {
        /**
         * The ids are the strings matched against config infoLines and DEFAULT_LINES.
         */
        COORDS("coords", "座標"),
        FACING("facing", "朝向"),
        FPS("fps", "FPS"),
        PING("ping", "延遲"),
        CLOCK("clock", "現實時間"),
        GAMETIME("gametime", "遊戲時間"),
        DURA_LOW("dura_low", "耐久最低的裝備"),
        DURA_ALL("dura_all", "各部位耐久");

        public final String id;
        public final String label;

        Line(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * A linear scan that returns null for unknown ids, which lines() then drops.
         */
        static Line byId(String id) {
            for (Line l : values()) {
                if (l.id.equals(id)) {
                    return l;
                }
            }
            return null;
        }
    }

    /** 設定裡的面板行（未設定用預設）：略過不認得的 id、去掉重複。 */
    static List<Line> lines() {
        // A null list means unset and uses DEFAULT_LINES. An empty list yields no rows, which
        // hides the panel. Order is kept and only the first occurrence of a repeated id counts.
        List<String> ids = FpMapClient.config().infoLines;
        if (ids == null) {
            ids = DEFAULT_LINES;
        }
        List<Line> out = new ArrayList<>();
        for (String id : ids) {
            Line l = Line.byId(id);
            if (l != null && !out.contains(l)) {
                out.add(l);
            }
        }
        return out;
    }

    /** 面板各行的文字（格式：§7前綴 + §f值） */
    static List<String> panelRows(class_310 mc, List<Slot> s) {
        // Each row starts with § formatting codes that the font renders as colours.
        List<String> rows = new ArrayList<>();
        class_746 p = mc.field_1724;
        if (p == null) {
            return rows;
        }
        for (Line l : lines()) {
            switch (l) {
                case COORDS -> rows.add("§7座標 §f" + p.method_31477() + " "
                        + p.method_31478() + " " + p.method_31479());
                case FACING -> rows.add("§7朝向 §f" + facing(p.method_36454()));
                case FPS -> rows.add("§7FPS §f" + mc.method_47599());
                // The row is omitted when method_1562() is null or has no entry for the player's
                // method_5667().
                case PING -> {
                    class_640 info = mc.method_1562() == null ? null
                            : mc.method_1562().method_2871(p.method_5667());
                    if (info != null) {
                        rows.add("§7延遲 " + pingColor(info.method_2959()) + info.method_2959() + " ms");
                    }
                }
                case CLOCK -> {
                    LocalTime t = LocalTime.now();
                    rows.add(String.format("§7現實 §f%02d:%02d", t.getHour(), t.getMinute()));
                }
                case GAMETIME -> {
                    if (mc.field_1687 != null) {
                        // The 6000 offset makes tick 0 read 06:00. Each 1000 ticks is one hour and
                        // the remainder scales to minutes. Example: tick 18500 gives 24500 % 24000
                        // = 500, shown as 00:30.
                        long ticks = (mc.field_1687.method_8532() + 6000L) % 24000L;
                        rows.add(String.format("§7遊戲 §f%02d:%02d", ticks / 1000, ticks % 1000 * 60 / 1000));
                    }
                }
                case DURA_LOW -> {
                    if (s != null && !s.isEmpty()) {
                        Slot low = s.get(0);
                        for (Slot x : s) { // 剩餘比例最低
                            // Compares cur/max ratios by cross-multiplying in long, which avoids
                            // division and int overflow. Ties keep the earlier slot. Example:
                            // 10/200 against 40/200 gives 10*200 < 40*200, so the 10/200 slot
                            // becomes low.
                            if ((long) x.cur() * low.max() < (long) low.cur() * x.max()) {
                                low = x;
                            }
                        }
                        rows.add("§7耐久最低 " + colorCode(low.stage()) + slotLabel(low.slot())
                                + " " + low.percent() + "%" + stageText(low.stage()));
                    }
                }
                case DURA_ALL -> {
                    // Adds one row per slot, with the raw cur/max in §8 after the percentage.
                    if (s != null) {
                        for (Slot x : s) {
                            rows.add("§7" + slotLabel(x.slot()) + " " + colorCode(x.stage())
                                    + x.percent() + "% §8" + x.cur() + "/" + x.max());
                        }
                    }
                }
            }
        }
        return rows;
    }

    private static String facing(float yaw) {
        String[] dirs = {"南", "西南", "西", "西北", "北", "東北", "東", "東南"};
        // Rounds yaw to the nearest 45° sector, and floorMod folds negative indices into 0 to 7.
        // Examples: yaw 0 gives 0 (南), 90 gives 2 (西), and -90 gives -2, which folds to 6 (東).
        int i = Math.floorMod(Math.round(class_3532.method_15393(yaw) / 45.0F), 8);
        return dirs[i];
    }

    private static String pingColor(int ms) {
        // Below 80 ms is green, below 160 yellow, below 300 gold, and anything else red.
        return ms < 80 ? "§a" : ms < 160 ? "§e" : ms < 300 ? "§6" : "§c";
    }

    /**
     * Uses the same stage bands as stageColor, expressed as text format codes.
     */
    private static String colorCode(int stage) {
        return switch (stage) {
            case 0 -> "§a";
            case 1 -> "§e";
            case 2 -> "§6";
            case 3 -> "§c";
            default -> "§4"; // 已失效 → 暗紅
        };
    }

    private static final int PANEL_WHITE = 0xFFFFFFFF;

    /** 面板縮放（%，0 以下視為 100）。 */
    static float panelScale() {
        int p = FpMapClient.config().infoPanelScale;
        // Example: 150 gives 1.5, and 0 or a negative value gives 1.0.
        return (p <= 0 ? 100 : p) / 100.0f;
    }

    /** 面板矩形 {x,y,w,h}（已乘縮放）：拖曳位置，或預設在地圖欄右側 */
    static int[] panelRect(int sw, int sh, class_327 font, List<String> rows) {
        FpMapConfig c = FpMapClient.config();
        float k = panelScale();
        int tw = 0;
        for (String r : rows) {
            tw = Math.max(tw, font.method_1727(r));
        }
        // Size is measured in unscaled text units, then multiplied by k. Example: 3 rows with the
        // widest at 60 px and k=1.5 give w = round(68*1.5) = 102 and h = round(36*1.5) = 54.
        int w = Math.round((tw + PAD * 2) * k);
        int h = Math.round((rows.size() * 10 + PAD * 2 - 2) * k);
        int x;
        int y;
        if (c.infoPanelX < 0 || c.infoPanelY < 0) {
            // The default x sits PAD to the right of MinimapHud.leftColumnRight.
            x = PAD + MinimapHud.leftColumnRight(c, sw, sh);
            y = Math.round(sh * 0.42f); // 左側中段偏上
        } else {
            x = Math.round(c.infoPanelX * sw);
            y = Math.round(c.infoPanelY * sh);
        }
        x = class_3532.method_15340(x, 0, Math.max(0, sw - w));
        y = class_3532.method_15340(y, 0, Math.max(0, sh - h));
        return new int[]{x, y, w, h};
    }

    /** 半透明底板 + 縮放矩陣內的帶陰影白字，行距 10px。 */
    static void drawPanel(class_332 g, class_327 font, int[] r, List<String> rows) {
        float k = panelScale();
        // The backing fill uses the already-scaled rect in screen pixels. Text is drawn inside a
        // matrix scaled by k, so PAD and the 10 px row step scale with it. The push/pop pair keeps
        // that scale out of later HUD drawing.
        g.method_25294(r[0], r[1], r[0] + r[2], r[1] + r[3], 0x90000000);
        g.method_51448().pushMatrix();
        g.method_51448().translate(r[0], r[1]);
        g.method_51448().scale(k, k);
        int y = PAD;
        for (String row : rows) {
            g.method_51433(font, row, PAD, y, PANEL_WHITE, true);
            y += 10;
        }
        g.method_51448().popMatrix();
    }

    /** 一個裝備槽的耐久資料（icon 可為 null） */
    record Slot(String slot, String name, int cur, int max, int stage,
                class_1799 icon) {
        /**
         * Floors, so 199/200 shows 99% rather than 100%. A max of 0 or less gives 0.
         */
        int percent() {
            return max <= 0 ? 0 : (int) Math.floor(cur * 100.0 / max);
        }
    }

}
