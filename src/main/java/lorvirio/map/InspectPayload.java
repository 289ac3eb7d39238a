/*
 * Carries a JSON string from server to client as raw UTF-8 bytes with no length prefix. The
 * encoder writes the bytes, and the decoder reads every remaining readable byte back into a
 * string. method_56479 returns TYPE, the channel id used to route this payload.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * 玩家檢視資訊（JSON 字串，以 UTF-8 位元組原樣傳送），server → client。
 */
public record InspectPayload(String json) implements class_8710 {

    public static final class_8710.class_9154<InspectPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "inspect"));

    public static final class_9139<class_2540, InspectPayload> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52983(p.json.getBytes(StandardCharsets.UTF_8)),
            buf -> {
                // Consumes all readable bytes, so the JSON must be the only content in the buffer.
                byte[] bytes = new byte[buf.readableBytes()];
                buf.method_52979(bytes);
                return new InspectPayload(new String(bytes, StandardCharsets.UTF_8));
            });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
