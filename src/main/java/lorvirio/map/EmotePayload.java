/*
 * Network payload that carries one emote id as raw UTF-8 bytes under the lorvirio:emote type.
 * Because nothing records the length, the decoder reads every remaining readable byte, so the id
 * must be the payload's only content. An empty id encodes to zero bytes and decodes back to an
 * empty string.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/*
 * 動作封包:內容是動作 id,以 UTF-8 寫入,不帶長度前綴(讀取時取剩下的全部位元組)。
 */
public record EmotePayload(String id) implements class_8710 {

    public static final class_8710.class_9154<EmotePayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "emote"));

    public static final class_9139<class_2540, EmotePayload> CODEC = class_9139.method_56437(
            (buf, payload) -> buf.method_52983(payload.id().getBytes(StandardCharsets.UTF_8)),
            buf -> {
                byte[] bytes = new byte[buf.readableBytes()];
                buf.method_52979(bytes);
                return new EmotePayload(new String(bytes, StandardCharsets.UTF_8));
            });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
