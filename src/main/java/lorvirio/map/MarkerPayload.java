/*
 * Carries a marker JSON string as a network payload under the lorvirio:markers id, written as raw
 * UTF-8 bytes with no length prefix.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record MarkerPayload(String json) implements class_8710 {

    public static final class_8710.class_9154<MarkerPayload> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("lorvirio", "markers"));

    public static final class_9139<class_2540, MarkerPayload> CODEC =
            class_9139.method_56437(
                    (buf, p) -> buf.method_52983(p.json().getBytes(StandardCharsets.UTF_8)),
                    buf -> {
                        // With no length prefix, the decoder takes every remaining readable byte
                        // as the string, so nothing may follow this payload in the buffer.
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new MarkerPayload(new String(bytes, StandardCharsets.UTF_8));
                    });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
