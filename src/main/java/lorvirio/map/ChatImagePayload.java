/*
 * Carries one JSON string on the lorvirio:chatimg payload type. The codec writes the string's
 * UTF-8 bytes with no length prefix, and the decoder reads every remaining readable byte, so the
 * string must fill the whole buffer.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record ChatImagePayload(String json) implements class_8710 {
    public static final class_8710.class_9154<ChatImagePayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "chatimg"));
    public static final class_9139<class_2540, ChatImagePayload> CODEC =
            class_9139.method_56437((class_2540 buf, ChatImagePayload p) -> buf.method_52983(p.json().getBytes(StandardCharsets.UTF_8)),
                    (class_2540 buf) -> { byte[] b = new byte[buf.readableBytes()]; buf.method_52979(b); return new ChatImagePayload(new String(b, StandardCharsets.UTF_8)); });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
