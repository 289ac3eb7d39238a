/*
 * Carries skill setting text on the lorvirio:castcfg channel as raw UTF-8 with no length prefix.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** 技能設定封包：內容以 UTF-8 文字傳送。 */
public record SkillCfgPayload(String text) implements class_8710 {

    public static final class_8710.class_9154<SkillCfgPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "castcfg"));

    public static final class_9139<class_2540, SkillCfgPayload> CODEC =
            class_9139.method_56437(
                    (buf, p) -> buf.method_52983(p.text().getBytes(StandardCharsets.UTF_8)),
                    buf -> {
                        // The decoder reads every remaining byte, so the text must fill the whole
                        // buffer.
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new SkillCfgPayload(new String(bytes, StandardCharsets.UTF_8));
                    });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returning TYPE links each instance to the lorvirio:castcfg id.
        return TYPE;
    }
}
