/*
 * Carries one UTF-8 JSON string on the lorvirio:durability channel. The decoder takes every
 * remaining readable byte as the text, so nothing may follow the payload in its buffer.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record DurabilityPayload(String json) implements class_8710 {

    public static final class_8710.class_9154<DurabilityPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "durability"));

    public static final class_9139<class_2540, DurabilityPayload> CODEC =
            class_9139.method_56437(
                    (buf, p) -> buf.method_52983(p.json().getBytes(StandardCharsets.UTF_8)),
                    buf -> {
                        // An empty buffer decodes to an empty string.
                        byte[] b = new byte[buf.readableBytes()];
                        buf.method_52979(b);
                        return new DurabilityPayload(new String(b, StandardCharsets.UTF_8));
                    });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
