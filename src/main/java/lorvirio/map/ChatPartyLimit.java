/*
 * Limits the chat's visible line count so the chat stays below the party column. register installs
 * the PartyHudPayload receiver, whose hints feed partyBottom, and clears them on disconnect. Each
 * clampLines call recomputes the limit from a hint or from a count of party markers, and stores it
 * for scrollStep. scrollStep therefore reflects the most recent clampLines call.
 */
package lorvirio.map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/** 把聊天視窗的可視列數壓到「隊友」欄下方，不再疊到隊友區。
 *  1) 隊友欄底緣：有伺服端回報（PartyHudPayload）時用回報；否則在 client 憑「目前隊友數」估算。
 *  2) clampLines 把原版算出的可視列數裁到「聊天頂 − 隊友欄底」能容納的範圍，並記下 limitedLines 供 scrollStep 調整捲動步長。 */
public final class ChatPartyLimit {
    /** 隊友欄底與聊天頂的間隙（GUI px）。 */
    private static final int GAP = 2;
    /** 隊友欄第一筆起算的 Y（GUI px）。 */
    private static final int FALLBACK_PIXEL_Y = 64;
    /** 無伺服端回報時，憑「目前隊友數」算底緣用的列高 / 緊湊列高 / 緊湊門檻 / 卡片高。 */
    private static final int FALLBACK_PITCH = 56, FALLBACK_COMPACT_PITCH = 33, FALLBACK_COMPACT_MIN = 3, CARD_EXTENT = 46;

    /** 伺服端回報的隊友欄位置；hinted=false 表示尚未收到（改用目前隊友數估）。 */
    private static volatile boolean hinted;
    /**
     * hintGy is a percentage of GUI height, and hintBottom is multiplied by partyScale. setHint
     * writes hinted last, so a reader that sees hinted true also sees both values.
     */
    private static volatile double hintGy, hintBottom;
    /** 本次 clampLines 算出的可視列上限，供 scrollStep 使用；<0 表示未裁。 */
    private static int limitedLines = -1;

    private ChatPartyLimit() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(PartyHudPayload.TYPE, PartyHudPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(PartyHudPayload.TYPE,
                (payload, ctx) -> handle(payload.json()));
        // clear runs through client.execute, and the next server starts from the marker-count
        // estimate until it sends a hint.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ChatPartyLimit::clear));
        if (DevChatLimit.DEV) {
            ClientTickEvents.END_CLIENT_TICK
                    .register(client -> { if (client.field_1724 != null) DevChatLimit.devTick(client); });
            DevChatLimit.registerHud();
        }
    }

    public static void clear() { hinted = false; limitedLines = -1; }

    static void handle(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // "gy" is optional and defaults to 0. A missing "bottom", malformed JSON or a
            // non-object throws a RuntimeException, which is logged, and the previous hint is
            // kept.
            setHint(o.has("gy") ? o.get("gy").getAsDouble() : 0, o.get("bottom").getAsDouble());
        } catch (RuntimeException ex) {
            FpMapClient.LOG.warn("隊友欄位置解析失敗：{}", ex.toString());
        }
    }

    static void setHint(double gy, double bottom) { hintGy = gy; hintBottom = bottom; hinted = true; }

    /** 隊友欄底緣（GUI px）。有伺服端回報用回報；否則憑目前隊友數估；沒隊友回 -1。 */
    static double partyBottom(int guiHeight) {
        if (hinted) return guiHeight * hintGy / 100.0 + partyScale(guiHeight) * hintBottom;
        int n = 0;
        for (MarkerData m : FpMapClient.store().all()) if ("party".equals(m.category())) n++;
        if (n == 0) return -1;   // 無隊友：不裁列
        int pitch = n >= FALLBACK_COMPACT_MIN ? FALLBACK_COMPACT_PITCH : FALLBACK_PITCH;
        // With three party markers, the compact pitch of 33 gives 64 + 2·33 + max(33,46) = 176
        // before scaling. With one marker it gives 64 + 0 + 56 = 120.
        return partyScale(guiHeight) * (FALLBACK_PIXEL_Y + (n - 1) * pitch + Math.max(pitch, CARD_EXTENT));
    }

    /** 隊友欄目前的縮放：取 HudScale.factor() 與 guiHeight / refHeight 的較大者；無參考高度時為 1。 */
    private static float partyScale(int guiHeight) {
        int ref = HudScale.refHeight();
        if (ref <= 0) return 1f;
        // For example, ref 360, GUI height 540 and factor 1.2 give max(1.2, 1.5) = 1.5.
        return Math.max(HudScale.factor(), (float) guiHeight / ref);
    }

    /** 把可視列數裁到隊友欄下方能容納的範圍；回傳實際值並記下 limitedLines。 */
    public static int clampLines(int lines, int lineHeight) {
        limitedLines = -1;   // 重算；只有真的裁列時才留下上限
        if (DevChatLimit.DEV && DevChatLimit.vanilla) return lines;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || lineHeight <= 0) return lines;
        int guiHeight = mc.method_22683().method_4502();
        double bottom = partyBottom(guiHeight);
        if (bottom < 0) return lines;   // 無隊友：不裁
        double scale = mc.field_1690.method_42554().method_41753();
        if (scale <= 0) return lines;
        int base = class_3532.method_15357((guiHeight - 40) / scale);
        // base is the chat top in chat-scale pixels. With GUI height 480, scale 1, bottom 176 and
        // lineHeight 9, base is 440 and max is floor((440 - 178) / 9) = 29. The result is never
        // below 1.
        int max = Math.max(1, class_3532.method_15357((base - (bottom + GAP) / scale) / lineHeight));
        if (max >= lines) return lines;       // 未重疊：不裁
        limitedLines = max;
        return max;
    }

    /** 有裁列時，把一次捲動的步長限制在可視列數的三分之一以內（至少 1）；其餘原樣。 */
    public static int scrollStep(int vanilla) {
        class_310.method_1551().field_1705.method_1743().method_1813();
        int lines = limitedLines;
        if (lines < 0 || Math.abs(vanilla) <= 1) return vanilla;
        // For example, limitedLines 29 gives a cap of 9, so vanilla 10 becomes 9 and -7 stays -7.
        // limitedLines 2 gives a cap of 0, which is raised to 1.
        int step = Math.max(1, Math.min(Math.abs(vanilla), lines / 3));
        return vanilla < 0 ? -step : step;
    }
}
