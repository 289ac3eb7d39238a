/*
 * Payload that carries unlock state as one JSON string under lorvirio:emote_unlock, coded like the
 * emote payload with no length prefix, so the decoder takes every remaining byte. apply() parses
 * that text and passes the play minutes and the locked-id map to Emotes.onUnlocks.
 */
package lorvirio.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/*
 * 動作解鎖資料:JSON,playMin = 累計遊玩分鐘,locked = 鎖住的動作 id → 數值。
 * 以 UTF-8 寫入,不帶長度前綴。
 */
public record EmoteUnlockPayload(String json) implements class_8710 {

    public static final class_8710.class_9154<EmoteUnlockPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "emote_unlock"));

    public static final class_9139<class_2540, EmoteUnlockPayload> CODEC = class_9139.method_56437(
            (buf, payload) -> buf.method_52983(payload.json().getBytes(StandardCharsets.UTF_8)),
            buf -> {
                byte[] bytes = new byte[buf.readableBytes()];
                buf.method_52979(bytes);
                return new EmoteUnlockPayload(new String(bytes, StandardCharsets.UTF_8));
            });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    void apply() {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            Map<String, Integer> locked = new HashMap<>();
            // A missing locked object gives an empty map and a missing playMin gives 0, so a
            // partial object still reaches onUnlocks.
            if (o.has("locked")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("locked").entrySet()) {
                    locked.put(e.getKey(), e.getValue().getAsInt());
                }
            }
            long playMin = o.has("playMin") ? o.get("playMin").getAsLong() : 0L;
            Emotes.onUnlocks(playMin, locked);
        } catch (RuntimeException e) {
            FpMapClient.LOG.warn("[emote] 解鎖資料壞了：{}", json);
        }
    }
}
