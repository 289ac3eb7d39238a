/*
 * Carries a skill-cast op string on the lorvirio:cast channel as raw UTF-8 with no length prefix.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** 技能施放封包：op 以 UTF-8 文字傳送。 */
public record SkillCastPayload(String op) implements class_8710 {

    public static final class_8710.class_9154<SkillCastPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "cast"));

    public static final class_9139<class_2540, SkillCastPayload> CODEC =
            class_9139.method_56437(
                    (buf, p) -> buf.method_52983(p.op().getBytes(StandardCharsets.UTF_8)),
                    buf -> {
                        // The decoder reads all remaining bytes, so op must be the buffer's whole
                        // content.
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new SkillCastPayload(new String(bytes, StandardCharsets.UTF_8));
                    });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returning TYPE links each instance to the lorvirio:cast id.
        return TYPE;
    }
}
