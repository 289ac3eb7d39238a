/*
 * Carries the effect JSON as one custom payload: the encoder writes the string's UTF-8 bytes, the
 * decoder rebuilds the string, and TYPE binds it to its id.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** 效果列資料的 CustomPayload（channel = lorvirio:effects）；內容為整段 UTF-8 JSON 字串。 */
public record EffectPayload(String json) implements class_8710 {
    public static final class_8710.class_9154<EffectPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "effects"));
    public static final class_9139<class_2540, EffectPayload> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52983(p.json().getBytes(StandardCharsets.UTF_8)),
            buf -> {
                // Reads every remaining readable byte, so the string has to fill the rest of the
                // buffer.
                byte[] bytes = new byte[buf.readableBytes()];
                buf.method_52979(bytes);
                return new EffectPayload(new String(bytes, StandardCharsets.UTF_8));
            });

    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Binds this payload to the lorvirio:effects id used at registration.
        return TYPE;
    }
}
