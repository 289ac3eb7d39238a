/*
 * Parses effect-bar JSON from server payloads into immutable Bar and Fx records kept in a volatile
 * field. When the screen hook fires, it hit-tests the mouse against each bar's scaled icon slots
 * and draws a tooltip for the effect under it. register wires all of this up: the payload type and
 * receiver, clearing on disconnect, the per-screen render hook, the debug command, and the
 * optional dev tick. Remaining times count down locally from receivedAt, so render needs no new
 * payload to stay current.
 */
package lorvirio.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_5481;

/** 效果說明框：收下伺服器送來的「效果列資料」（{@link EffectPayload}），滑鼠停在效果圖示上時
 *  以自繪提示框呈現—— 深色面板、不溢出畫面。
 *
 *  判定框（fpfx debug）：開啟後每個效果圖示畫青框。 */
public final class EffectHover {

    private static final int PAD = 5;          // 框內邊距
    private static final int MAX_TEXT_W = 170; // 明文 desc 換行寬
    private static final int BG = 0xF0121218;  // 深色面板底
    /**
     * Accent colours for the panel's four one-pixel border strips, chosen by the effect's buff
     * flag; the name text uses the lighter *_NAME pair.
     */
    private static final int BUFF = 0xFFE8C25A;
    private static final int DEBUFF = 0xFFD9484A;
    private static final int BUFF_NAME = 0xFFFFE9A0;
    private static final int DEBUFF_NAME = 0xFFFF8A80;
    private static final int WHITE = 0xFFE8E8E8;
    private static final int SOFT = 0xFFC8CCD4;
    private static final int MUTED = 0xFF8A8F98;
    private static final int STAT = 0xFF9FD3A0;

    /** 目前的效果列。volatile 單一參考 = 無鎖。 */
    private static volatile List<Bar> bars = List.of();
    /** 收到封包的時刻（毫秒）：剩餘時間隨本機倒數，不必逐幀重送。 */
    private static volatile long receivedAt;
    /** 判定框除錯開關（/fpfx debug，僅客戶端）。 */
    static boolean debug;

    private EffectHover() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(EffectPayload.TYPE, EffectPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(EffectPayload.TYPE,
                (p, ctx) -> handle(p.json()));
        // Clearing is handed to the client's execute rather than run inside the disconnect
        // callback itself.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(EffectHover::clear));
        // 只在聊天畫面 hook 滑鼠渲染。
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof class_408) {
                ScreenEvents.afterRender(screen).register((s, g, mx, my, dt) -> render(g, mx, my));
            }
        });
        // /fpfx debug：圖示判定框開關。
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommandManager.literal("fpfx").then(ClientCommandManager.literal("debug")
                        .executes(ctx -> {
                            debug = !debug;
                            int n = 0;
                            // Totals the effects across all bars, only so the feedback can report
                            // bar and effect counts.
                            for (Bar b : bars) n += b.fx().size();
                            ctx.getSource().sendFeedback(class_2561.method_43470(debug
                                    ? "§a效果說明框判定框：開（目前收到 " + bars.size() + " 排、" + n + " 個效果）"
                                    : "§7效果說明框判定框：關"));
                            return 1;
                        }))));
        // 開發模式：玩家在世界中時每 tick 交給 DevEffectHover。
        if (DevEffectHover.DEV) {
            ClientTickEvents.END_CLIENT_TICK.register(c -> {
                if (c.field_1724 != null) DevEffectHover.devTick(c);
            });
        }
    }

    /** 斷線：清空避免誤顯。 */
    public static void clear() {
        // An empty list makes render return at once; receivedAt is left as is because it is only
        // read alongside non-empty data.
        bars = List.of();
    }

    /** 解析伺服器送來的資料。 */
    static void handle(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"set".equals(str(root, "op"))) return;
            List<Bar> out = new ArrayList<>();
            for (JsonElement be : root.getAsJsonArray("bars")) {
                JsonObject b = be.getAsJsonObject();
                List<Fx> fx = new ArrayList<>();
                for (JsonElement fe : b.getAsJsonArray("fx")) {
                    JsonObject f = fe.getAsJsonObject();
                    List<String> stats = new ArrayList<>();
                    if (f.has("stats")) for (JsonElement s : f.getAsJsonArray("stats")) stats.add(s.getAsString());
                    fx.add(new Fx(str(f, "name"), !f.has("buff") || f.get("buff").getAsBoolean(),
                            str(f, "label"), num(f, "rem"), stats, str(f, "src"), str(f, "desc")));
                }
                // xs = 每圖示實際 x；缺欄位時用等距版面。
                double[] xs = null;
                if (b.has("xs")) {
                    JsonArray arr = b.getAsJsonArray("xs");
                    xs = new double[arr.size()];
                    for (int i = 0; i < xs.length; i++) xs[i] = arr.get(i).getAsDouble();
                }
                out.add(new Bar(str(b, "bar"), num(b, "gx"), num(b, "gy"), num(b, "px"), num(b, "py"),
                        num(b, "x"), num(b, "step"), num(b, "cy"), num(b, "half"), xs, List.copyOf(fx)));
            }
            // receivedAt is written before the volatile bars write, so any reader that sees the
            // new bars also sees the matching receive time.
            receivedAt = class_156.method_658();
            bars = List.copyOf(out);
        } catch (RuntimeException ex) {
            FpMapClient.LOG.warn("效果列資料解析失敗：{}", ex.toString());
        }
    }

    /** @return 滑鼠當下停在哪個圖示上（無則 null）。命中範圍 = 圖示方框。 */
    static Fx hovered(int mouseX, int mouseY, int guiW, int guiH) {
        float k = HudScale.factor();
        for (Bar b : bars) {
            double ax = guiW * b.gx() / 100.0;
            double ay = guiH * b.gy() / 100.0;
            double cy = ay + k * (b.py() + b.cy());
            double half = k * b.half() + 1; // +1px 容錯
            if (Math.abs(mouseY - cy) > half) continue;
            for (int i = 0; i < b.fx().size(); i++) {
                double cx = ax + k * b.slotX(i);
                if (Math.abs(mouseX - cx) <= half) return b.fx().get(i);
            }
        }
        return null;
    }

    static void render(class_332 g, int mouseX, int mouseY) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.field_1842 || bars.isEmpty()) return; // F1 隱藏介面 → 說明框與判定框一併收起
        Fx fx = hovered(mouseX, mouseY, g.method_51421(), g.method_51443());
        // The outline is drawn even when nothing is hovered, and before the panel so the panel
        // covers it.
        if (debug || (DevEffectHover.DEV && DevEffectHover.outline)) outline(g);
        if (fx == null) return;
        drawPanel(g, mc.field_1772, fx, mouseX, mouseY);
    }

    /** 圖示判定框：在每個圖示的判定範圍外畫一圈方框。 */
    static void outline(class_332 g) {
        float k = HudScale.factor();
        for (Bar b : bars) {
            double ax = g.method_51421() * b.gx() / 100.0;
            double ay = g.method_51443() * b.gy() / 100.0;
            int cy = (int) Math.round(ay + k * (b.py() + b.cy()));
            int half = (int) Math.round(k * b.half());
            for (int i = 0; i < b.fx().size(); i++) {
                int cx = (int) Math.round(ax + k * b.slotX(i));
                int x0 = cx - half - 1;
                int y0 = cy - half - 1;
                int x1 = cx + half + 1;
                int y1 = cy + half + 1;
                g.method_25294(x0, y0, x1, y0 + 1, 0xFF00FFFF);
                g.method_25294(x0, y1 - 1, x1, y1, 0xFF00FFFF);
                g.method_25294(x0, y0, x0 + 1, y1, 0xFF00FFFF);
                g.method_25294(x1 - 1, y0, x1, y1, 0xFF00FFFF);
            }
        }
    }

    /**
     * Measures, then places, then draws. The width is the widest of the title, the status line,
     * the stat lines, the source line and the wrapped desc lines, capped at the larger of
     * MAX_TEXT_W and the title width, plus padding. The height uses 11 for the title row and 10
     * for each other row. Example: 2 stats, a source and 3 desc lines give 10+11+10+20+10+4+30 =
     * 95.
     */
    private static void drawPanel(class_332 g, class_327 font, Fx fx, int mouseX, int mouseY) {
        int accent = fx.buff() ? BUFF : DEBUFF;
        String head = fx.name() + (fx.label().isBlank() ? "" : " " + fx.label());
        String sub = (fx.buff() ? "增益" : "減益") + "・" + remainingText(fx);
        // 版面量測
        List<class_5481> desc = fx.desc().isBlank() ? List.of()
                : font.method_1728(class_2561.method_43470(fx.desc()), MAX_TEXT_W);
        int w = Math.max(font.method_1727(head), font.method_1727(sub));
        for (String s : fx.stats()) w = Math.max(w, font.method_1727(s));
        if (!fx.src().isBlank()) w = Math.max(w, font.method_1727("來源：" + fx.src()));
        for (class_5481 l : desc) w = Math.max(w, font.method_30880(l));
        w = Math.min(w, Math.max(MAX_TEXT_W, font.method_1727(head))) + PAD * 2;
        int h = PAD * 2 + 11 + 10 + fx.stats().size() * 10
                + (fx.src().isBlank() ? 0 : 10)
                + (desc.isEmpty() ? 0 : 4 + desc.size() * 10);
        // 位置：游標右下；右/下溢出就翻面、再不行夾回螢幕內（絕不出畫面切邊）。
        int sw = g.method_51421();
        int sh = g.method_51443();
        int x = mouseX + 10;
        int y = mouseY + 10;
        // Example: sw 320, mouseX 300, w 100: 410 > 318, so x flips to 190, and the clamp to
        // 2..218 keeps it.
        if (x + w > sw - 2) x = mouseX - 10 - w;
        if (y + h > sh - 2) y = mouseY - 10 - h;
        // The clamp runs after the flip, so a panel too big for either side is pinned to the
        // two-pixel margin.
        x = Math.max(2, Math.min(x, sw - 2 - w));
        y = Math.max(2, Math.min(y, sh - 2 - h));
        g.method_71048();
        g.method_25294(x, y, x + w, y + h, BG);
        g.method_25294(x, y, x + w, y + 1, accent);        // 上緣 = buff/debuff 色條
        g.method_25294(x, y + h - 1, x + w, y + h, accent);
        g.method_25294(x, y, x + 1, y + h, accent);        // 左緣
        g.method_25294(x + w - 1, y, x + w, y + h, accent);
        // 內容
        int cx = x + PAD;
        int cy = y + PAD;
        g.method_25303(font, fx.name(), cx, cy, fx.buff() ? BUFF_NAME : DEBUFF_NAME);
        if (!fx.label().isBlank()) {
            // The label is drawn after the name, shifted right by the name's measured width, so
            // the two share one row in different colours.
            g.method_25303(font, " " + fx.label(), cx + font.method_1727(fx.name()), cy, MUTED);
        }
        cy += 11;
        g.method_25303(font, sub, cx, cy, MUTED);
        cy += 10;
        for (String s : fx.stats()) {
            g.method_25303(font, s, cx, cy, STAT);
            cy += 10;
        }
        if (!fx.src().isBlank()) {
            g.method_25303(font, "來源：" + fx.src(), cx, cy, MUTED);
            cy += 10;
        }
        if (!desc.isEmpty()) {
            cy += 2;
            // The divider spans the content width, from the left padding to the right padding.
            g.method_25294(cx, cy, x + w - PAD, cy + 1, 0x40FFFFFF);
            cy += 3;
            for (class_5481 l : desc) {
                g.method_35720(font, l, cx, cy, SOFT);
                cy += 10;
            }
        }
    }

    /** 剩餘時間＝伺服器給的「此刻剩餘秒數」扣掉收到後經過的本機時間（免逐幀重送也即時倒數）。 */
    private static String remainingText(Fx fx) {
        // A negative rem means no countdown. Otherwise seconds elapsed since receivedAt are
        // subtracted and the result is floored at 0. Example: rem 125 with 5 s elapsed gives 120,
        // shown as 2 min 0 s; rem 4.5 with 1 s elapsed gives 3.5. Locale.ROOT keeps the '.'
        // decimal point.
        if (fx.rem() < 0) return "持續中";
        double left = Math.max(0, fx.rem() - (class_156.method_658() - receivedAt) / 1000.0);
        if (left >= 60) return "剩 " + (int) (left / 60) + " 分 " + (int) (left % 60) + " 秒";
        return String.format(java.util.Locale.ROOT, "剩 %.1f 秒", left);
    }

    static List<Bar> bars() { return bars; }

    /**
     * Returns "" for a missing or JSON-null key; a non-primitive value makes getAsString throw,
     * which handle catches.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * Same missing or null rule as str, giving 0.
     */
    private static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    /** 一個效果（解析後）。 */
    record Fx(String name, boolean buff, String label, double rem, List<String> stats, String src, String desc) {
    }

    /** 一排圖示。xs 有值＝每圖示實際 x；否則 px + x + i*step 等距。 */
    record Bar(String id, double gx, double gy, double px, double py, double x, double step,
               double cy, double half, double[] xs, List<Fx> fx) {
        /**
         * xs is used only for indexes inside its length; any index beyond falls back to equal
         * spacing. Example: px 4, x 10, step 18 give slotX(2) = 50.
         */
        double slotX(int i) {
            return xs != null && i < xs.length ? xs[i] : px + x + i * step;
        }
    }
}
