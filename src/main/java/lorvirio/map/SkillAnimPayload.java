/*
 * Carries a caster UUID and a skill id to the client. The UUID is written as two longs, the most
 * significant first, and the id follows as raw UTF-8 that fills the rest of the buffer.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** 伺服器 → 客戶端：caster 施放了 skillId，用來在施放者身上播對應的動作。 */
public record SkillAnimPayload(UUID caster, String skillId) implements class_8710 {

    public static final class_8710.class_9154<SkillAnimPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "skillanim"));

    public static final class_9139<class_2540, SkillAnimPayload> CODEC =
            class_9139.method_56437(
                    (buf, p) -> {
                        buf.method_52974(p.caster().getMostSignificantBits());
                        buf.method_52974(p.caster().getLeastSignificantBits());
                        buf.method_52983(p.skillId().getBytes(StandardCharsets.UTF_8));
                    },
                    buf -> {
                        // Java evaluates constructor arguments left to right, so the two reads
                        // match the write order.
                        UUID caster = new UUID(buf.readLong(), buf.readLong());
                        // Every byte after the 16 UUID bytes is taken as the skill id.
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new SkillAnimPayload(caster, new String(bytes, StandardCharsets.UTF_8));
                    });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
