/*
 * Keeps a gear panel sent by the server as JSON and draws it on the HUD beside the screen center.
 * handle parses a message into an immutable Panel of Piece records and publishes it through the
 * volatile panel field. render reads that field once per call and measures every row with the same
 * spacing that draw later uses. It then scales about the screen center by HudScale.factor() and
 * passes draw the right and bottom limits. clear, a "hide" message, or toggleDemo on a shown panel
 * set the field to null, which stops drawing.
 */
package lorvirio.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

public final class GearHud {
    /**
     * Colors from JSON are stored as RGB and get 0xFF000000 OR'd in when drawn, so their alpha is
     * always full.
     */
    private static final int WHITE = 0xFFE8E8E8, MUTED = 0xFF8A8F98, LABEL = 0xFFB4B9C2, ACCENT = 0xFF8FB3D9;
    private static final int PAD = 4, ROW = 16;
    // 右側與底部要讓給其他 HUD 的寬高（HUD 虛擬像素，render 內按縮放折算）。
    private static final int RIGHT_HUD = 100;
    private static final int BOTTOM_HUD = 72;

    /**
     * Only ever replaced with a fully built Panel or null; volatile so render sees the newest one
     * without locking.
     */
    private static volatile Panel panel; // null = 沒在呈現

    private GearHud() {}

    public static void clear() {
        panel = null;
    }

    public static boolean showing() {
        return panel != null;
    }

    /** 解析伺服器封包，僅快取 Panel，呈現留給 render。 */
    static void handle(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            String op = root.has("op") ? root.get("op").getAsString() : "";
            // A missing op, or an op other than "show" or "hide", leaves the current panel
            // unchanged.
            if ("hide".equals(op)) { panel = null; return; }
            if (!"show".equals(op)) return;

            // Armor has exactly four slots and consumables two: extra entries are ignored, and
            // missing or null entries stay null.
            Piece[] armor = new Piece[4];
            JsonArray arr = root.has("armor") ? root.getAsJsonArray("armor") : new JsonArray();
            for (int i = 0; i < armor.length && i < arr.size(); i++) armor[i] = piece(arr.get(i));
            Piece[] consumables = new Piece[2];
            JsonArray carr = root.has("consumables") ? root.getAsJsonArray("consumables") : new JsonArray();
            for (int i = 0; i < consumables.length && i < carr.size(); i++) consumables[i] = piece(carr.get(i));

            // If nameColor is present but null, num yields 0xFFFFFF, so the name is drawn opaque
            // 0xFFFFFFFF.
            panel = new Panel(
                    str(root, "namePrefix", "") + str(root, "name", "?"),
                    root.has("nameColor") ? 0xFF000000 | num(root, "nameColor", 0xFFFFFF) : WHITE,
                    num(root, "rank", 0),
                    num(root, "rankColor", 0xA0A0A0),
                    piece(root.get("weapon")), armor, piece(root.get("cloak")), piece(root.get("backpack")),
                    piece(root.get("mount")), consumables,
                    str(root, "armorClass", null));
        } catch (Exception e) {
            // Any failure, such as a slot that is not an object, happens before the assignment, so
            // the previous panel stays shown.
            FpMapClient.LOG.warn("裝備封包解析失敗", e);
        }
    }

    private static Piece piece(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        JsonObject o = e.getAsJsonObject();
        // tierTag is built once here: tier 6 with ench 2 gives "T6.2", while ench 0 gives "T6".
        int tier = num(o, "tier", 0), ench = num(o, "ench", 0);
        return new Piece(stack(o), str(o, "name", ""),
                tier, "T" + tier + (ench > 0 ? "." + ench : ""), num(o, "tierColor", 0xFFFFFF),
                str(o, "quality", null), num(o, "qualityColor", 0xFFFFFF), num(o, "amount", 0));
    }

    private static class_1799 stack(JsonObject o) {
        // A missing item key falls back to "minecraft:barrier"; a string method_12829 cannot parse
        // gives null and uses class_1802.field_8077 directly.
        class_2960 id = class_2960.method_12829(str(o, "item", "minecraft:barrier"));
        class_1799 s = new class_1799(id == null ? class_1802.field_8077
                : class_7923.field_41178.method_63535(id));
        // A looked-up result that reports method_7960 is replaced by the same field_8077 fallback.
        if (s.method_7960()) s = new class_1799(class_1802.field_8077);
        int cmd = num(o, "cmd", 0);
        // cmd 0 means unset; for example, 1003 is stored under field_49637 as the single float
        // 1003.0.
        if (cmd != 0) s.method_57379(class_9334.field_49637,
                new class_9280(List.of((float) cmd), List.of(), List.of(), List.of()));
        // 自訂物品模型：model 指向 item model 的 id。
        String model = str(o, "model", null);
        // An unparseable model string yields null, and the component is skipped.
        class_2960 modelId = model == null ? null : class_2960.method_12829(model);
        if (modelId != null) s.method_57379(class_9334.field_54199, modelId);
        return s;
    }

    /** 測試用：切換示範面板。 */
    static boolean toggleDemo() {
        // Any shown panel, including a real one from the server, is cleared here, and false is
        // returned.
        if (panel != null) {
            panel = null;
            return false;
        }
        // The sample goes through handle like a server message; its third armor entry is null, so
        // three pieces fill two rows.
        handle("{\"op\":\"show\",\"name\":\"測試玩家\",\"namePrefix\":\"[藍] \",\"nameColor\":6003711,"
                + "\"rank\":6,\"rankColor\":13017720,\"weapon\":{\"item\":\"minecraft:iron_sword\","
                + "\"name\":\"單手闊劍\",\"tier\":6,\"ench\":2,\"tierColor\":13017720,\"quality\":\"精良\","
                + "\"qualityColor\":7643849},\"armor\":[{\"item\":\"minecraft:iron_helmet\",\"name\":\"騎士頭盔\",\"tier\":5,\"ench\":0,\"tierColor\":11032010},"
                + "{\"item\":\"minecraft:iron_chestplate\",\"name\":\"騎士胸甲\",\"tier\":6,\"ench\":1,\"tierColor\":13017720},"
                + "null,{\"item\":\"minecraft:iron_boots\",\"name\":\"騎士長靴\",\"tier\":5,\"ench\":0,\"tierColor\":11032010}],"
                + "\"cloak\":{\"item\":\"minecraft:leather\",\"name\":\"幻影披風\",\"tier\":5,\"ench\":0,\"tierColor\":11032010},"
                + "\"backpack\":{\"item\":\"minecraft:bundle\",\"name\":\"冒險背包\",\"tier\":4,\"ench\":0,\"tierColor\":11032010},"
                + "\"mount\":{\"item\":\"minecraft:saddle\",\"name\":\"騎乘馬\",\"tier\":5,\"ench\":0,\"tierColor\":11032010},"
                + "\"consumables\":[{\"item\":\"minecraft:potion\",\"name\":\"治療藥水\",\"tier\":4,\"amount\":5},"
                + "{\"item\":\"minecraft:cooked_beef\",\"name\":\"烤肉\",\"tier\":3,\"amount\":12}],"
                + "\"armorClass\":\"綜合IP 850\"}");
        return true;
    }

    /** 渲染：p 快照到區域變數避免競態。 */
    static void render(class_332 g, class_9779 delta) {
        Panel p = panel;
        class_310 mc = class_310.method_1551();
        if (p == null || mc.field_1690.field_1842 || mc.field_1724 == null) return;
        // 開著介面或鏡頭不在玩家身上時不顯示。
        if (mc.field_1755 != null || mc.method_1560() != mc.field_1724) return;

        class_327 font = mc.field_1772;
        // Both strings are null unless rank is positive; the width sum and draw's rank test both
        // rely on that.
        String rankText = p.rank() > 0 ? "冒險者 " : null;
        String rankNum = p.rank() > 0 ? p.rank() + " 階" : null;

        // Each width here must mirror draw's layout (separators, 18 per icon, trailing gaps of 10
        // or 8), or draw's edge clamping uses the wrong size.
        int line1 = font.method_1727(p.name())
                + (rankText == null ? 0 : font.method_1727("  ·  " + rankText + rankNum))
                + (p.armorClass() == null ? 0 : font.method_1727("  ·  " + p.armorClass()));
        Piece w = p.weapon();
        int line2 = w == null ? font.method_1727("未裝備武器")
                : 18 + font.method_1727(w.name() + " " + w.tierTag()) + (w.quality() == null ? 0 : font.method_1727("  " + w.quality()));
        List<Piece> armor = worn(p.armor());
        int line3 = 0;
        // The armor width is that of the widest row of up to ARMOR_PER_ROW pieces, not the sum of
        // all pieces.
        for (int i = 0; i < armor.size(); i += ARMOR_PER_ROW) {
            int rowW = 0;
            for (int j = i; j < Math.min(i + ARMOR_PER_ROW, armor.size()); j++) rowW += armorWidth(font, armor.get(j));
            line3 = Math.max(line3, rowW);
        }
        if (armor.isEmpty()) line3 = font.method_1727("未穿防具");
        // Ceiling division with a minimum of one, since the no-armor text also takes a row: 3
        // pieces give (3+1)/2 = 2, and 0 pieces give 1.
        int armorRows = Math.max(1, (armor.size() + ARMOR_PER_ROW - 1) / ARMOR_PER_ROW);

        int line4 = namedWidth(font, "披風", p.cloak()) + namedWidth(font, "背包", p.backpack());
        int line5 = namedWidth(font, "坐騎", p.mount());
        int line6 = 0;
        for (Piece c : p.consumables()) {
            if (c == null) continue;
            line6 += 18 + font.method_1727(c.name() + " ×" + c.amount()) + 8;
        }

        int w0 = Math.max(Math.max(Math.max(line1, line4), Math.max(line2, line3)), Math.max(line5, line6)) + PAD * 2;
        // A non-null piece makes namedWidth at least 28, so a positive width means that row is
        // drawn. Example: 3 armor pieces plus cloak, mount and a consumable give 1+2+1+1+1 = 6
        // rows, so h0 = 8+10+96 = 114, where 10 is the name line.
        int rows = 1 + armorRows + (line4 > 0 ? 1 : 0) + (line5 > 0 ? 1 : 0) + (line6 > 0 ? 1 : 0);
        int h0 = PAD * 2 + 10 + rows * ROW;

        float k = HudScale.factor(); // 右側/下緣的保留區是 HUD 虛擬像素 → 按縮放折算
        // After scaling by k about the center, the on-screen span in local coordinates is midX ±
        // width/2/k. The limit passed to draw is that edge minus RIGHT_HUD: for width 400 and k 2,
        // 200+100−100 = 200.
        float midX = g.method_51421() / 2.0f, midY = g.method_51443() / 2.0f;
        g.method_51448().pushMatrix();
        g.method_51448().translate(midX, midY);
        g.method_51448().scale(k, k);
        g.method_51448().translate(-midX, -midY);
        try {
            draw(g, font, p, armor, w0, h0, rankText, rankNum,
                    midX + g.method_51421() / 2.0f / k - RIGHT_HUD,
                    midY + g.method_51443() / 2.0f / k - BOTTOM_HUD);
        } finally {
            g.method_51448().popMatrix();
        }
    }

    private static void draw(class_332 g, class_327 font, Panel p, List<Piece> armor, int w0, int h0,
                             String rankText, String rankNum, float rightEdge, float bottomEdge) {
        Piece w = p.weapon();
        // 預設貼在準心右下，超出可用區時往左／往上推。
        int x = g.method_51421() / 2 + 12, y = g.method_51443() / 2 + 6;
        // Moving left is capped at half the panel width. With center 200, w0 100 and rightEdge
        // 250, x starts at 212 and overflows, so x = max(162, 150) = 162.
        if (x + w0 > rightEdge) x = Math.max(g.method_51421() / 2 + 12 - w0 / 2, (int) rightEdge - w0);
        if (y + h0 > bottomEdge) y = (int) bottomEdge - h0;
            // cx walks along each row because every drawText returns x advanced past its text.
            int cx = x + PAD, cy = y + PAD;

            // 列一：名稱 · 階級 · armorClass
            cx = drawText(g, font, p.name(), cx, cy, p.nameColor());
            if (rankText != null) {
                cx = drawText(g, font, "  ·  ", cx, cy, MUTED);
                cx = drawText(g, font, rankText, cx, cy, LABEL);
                cx = drawText(g, font, rankNum, cx, cy, 0xFF000000 | p.rankColor());
            }
            if (p.armorClass() != null) {
                cx = drawText(g, font, "  ·  ", cx, cy, MUTED);
                drawText(g, font, p.armorClass(), cx, cy, ACCENT);
            }
            // 列二：武器
            cx = x + PAD; cy = y + PAD + 10;
            if (w == null) {
                drawText(g, font, "未裝備武器", cx, cy + 4, MUTED);
            } else {
                g.method_51427(w.stack(), cx, cy); cx += 18;
                cx = drawText(g, font, w.name() + " ", cx, cy + 4, WHITE);
                cx = drawText(g, font, w.tierTag(), cx, cy + 4, 0xFF000000 | w.tierColor());
                if (w.quality() != null) {
                    drawText(g, font, "  " + w.quality(), cx, cy + 4, 0xFF000000 | w.qualityColor());
                }
            }
            // 列三～：防具（每排 2 件）
            cy += ROW;
            // Empty armor still uses one row, matching the minimum in armorRows.
            if (armor.isEmpty()) { drawText(g, font, "未穿防具", x + PAD, cy + 4, MUTED); cy += ROW; }
            for (int i = 0; i < armor.size(); i += ARMOR_PER_ROW) {
                cx = x + PAD;
                for (int j = i; j < Math.min(i + ARMOR_PER_ROW, armor.size()); j++) {
                    Piece a = armor.get(j);
                    g.method_51427(a.stack(), cx, cy); cx += 18;
                    cx = drawText(g, font, a.name() + " ", cx, cy + 4, WHITE);
                    cx = drawText(g, font, a.tierTag(), cx, cy + 4, 0xFF000000 | a.tierColor()) + 10;
                }
                cy += ROW;
            }
            // 列四：披風 + 背包
            if (p.cloak() != null || p.backpack() != null) {
                cx = x + PAD;
                cx = drawNamed(g, font, "披風", p.cloak(), cx, cy);
                drawNamed(g, font, "背包", p.backpack(), cx, cy);
                cy += ROW;
            }
            // 列五：坐騎
            if (p.mount() != null) {
                drawNamed(g, font, "坐騎", p.mount(), x + PAD, cy);
                cy += ROW;
            }
            // 列六：消耗品
            cx = x + PAD;
            for (Piece c : p.consumables()) {
                if (c == null) continue;
                g.method_51427(c.stack(), cx, cy); cx += 18;
                cx = drawText(g, font, c.name(), cx, cy + 4, WHITE);
                cx = drawText(g, font, " ×" + c.amount(), cx, cy + 4, MUTED) + 8;
            }
    }

    /**
     * Slot order is kept but empty slots are dropped, so an empty first slot moves the second
     * piece to the front.
     */
    private static List<Piece> worn(Piece[] armor) {
        List<Piece> out = new ArrayList<>(armor.length);
        for (Piece a : armor) if (a != null) out.add(a);
        return out;
    }

    private static int armorWidth(class_327 font, Piece a) {
        return 18 + font.method_1727(a.name() + " " + a.tierTag()) + 10;
    }

    /**
     * Returning 0 for a null piece tells render to skip the row. Otherwise the width adds label,
     * 18 for the icon, name, a tier tag only when tier is positive, and a 10 gap, mirroring
     * drawNamed.
     */
    private static int namedWidth(class_327 font, String label, Piece p) {
        if (p == null) return 0;
        return font.method_1727(label + " ") + 18 + font.method_1727(p.name() + (p.tier() > 0 ? " " + p.tierTag() : "")) + 10;
    }

    /**
     * The returned x includes the trailing 10 gap, so the backpack can follow the cloak on the
     * same row.
     */
    private static int drawNamed(class_332 g, class_327 font, String label, Piece p, int cx, int cy) {
        if (p == null) return cx;
        cx = drawText(g, font, label + " ", cx, cy + 4, LABEL);
        g.method_51427(p.stack(), cx, cy); cx += 18;
        cx = drawText(g, font, p.name(), cx, cy + 4, WHITE);
        if (p.tier() > 0) cx = drawText(g, font, " " + p.tierTag(), cx, cy + 4, 0xFF000000 | p.tierColor());
        return cx + 10;
    }

    private static int drawText(class_332 g, class_327 font, String s, int x, int y, int color) {
        g.method_25303(font, s, x, y, color);
        return x + font.method_1727(s);
    }

    /**
     * An absent key or JSON null gives def; any other value goes through getAsInt, whose
     * exceptions handle catches.
     */
    private static int num(JsonObject o, String key, int def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    /**
     * amount is read only for consumables.
     */
    private record Piece(class_1799 stack, String name, int tier, String tierTag, int tierColor,
                         String quality, int qualityColor, int amount) {}
    /**
     * armor always has 4 slots and consumables 2, and either may hold nulls.
     */
    private record Panel(String name, int nameColor, int rank, int rankColor, Piece weapon, Piece[] armor,
                         Piece cloak, Piece backpack, Piece mount, Piece[] consumables, String armorClass) {}

    /**
     * Shared by render's measuring and draw's painting, so armor rows are sized and laid out
     * alike.
     */
    private static final int ARMOR_PER_ROW = 2;
}
