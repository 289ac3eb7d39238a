/*
 * Wraps a JSON string for the showcase channel and sends it as raw UTF-8 bytes with no length
 * prefix.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** 展示封包：內容是 UTF-8 的 JSON 文字。 */
public record ShowcasePayload(String json) implements class_8710 {

    public static final class_8710.class_9154<ShowcasePayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "showcase"));

    public static final class_9139<class_2540, ShowcasePayload> CODEC =
            class_9139.method_56437(
                    (buf, p) -> buf.method_52983(p.json().getBytes(StandardCharsets.UTF_8)),
                    buf -> {
                        // The decoder takes every remaining readable byte, so the text must fill
                        // the whole buffer.
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new ShowcasePayload(new String(bytes, StandardCharsets.UTF_8));
                    });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returning TYPE ties each instance to the lorvirio:showcase id.
        return TYPE;
    }
}
