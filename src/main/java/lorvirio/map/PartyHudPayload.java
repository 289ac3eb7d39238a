/*
 * Carries a JSON string for the party HUD under the lorvirio:partyhud id, encoded and decoded by
 * CODEC.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * 隊伍面板同步 payload（"lorvirio:partyhud"），內容是 JSON 字串，以 UTF-8 原樣寫入、不帶長度。
 */
public record PartyHudPayload(String json) implements class_8710 {

    public static final class_8710.class_9154<PartyHudPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "partyhud"));

    /**
     * No length prefix is written, so the decoder reads every remaining byte as the JSON text; the
     * string must be the entire payload body.
     */
    public static final class_9139<class_2540, PartyHudPayload> CODEC = class_9139.method_56437(
            (buf, value) -> buf.method_52983(value.json().getBytes(StandardCharsets.UTF_8)),
            buf -> {
                byte[] bytes = new byte[buf.readableBytes()];
                buf.method_52979(bytes);
                return new PartyHudPayload(new String(bytes, StandardCharsets.UTF_8));
            });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
