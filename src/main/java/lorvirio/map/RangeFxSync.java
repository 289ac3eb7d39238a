/*
 * Keeps five client config switches in step with the server over one payload id, registered in
 * both directions. onServer applies a "set" bit mask to FpMapConfig and saves it. It answers "ask"
 * by calling report, which packs the current switches into the same bits and sends "state"
 * followed by the number. Any other text is ignored.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * 範圍特效開關跟 server 同步（lorvirio:rangefx）：C2S 送「state &lt;bits&gt;」回報目前開關；
 * S2C 收「set &lt;bits&gt;」套回本地 config 並存檔，收「ask」就回報一次。
 * bit：1 frostTelegraph、2 frostSlamTelegraph、4 rangeCrosshair、8 frostReach、16 frostPips 不是 2。
 */
public final class RangeFxSync {

    private RangeFxSync() {
    }

    private static final int SWING = 1;
    private static final int FINISHER = 2;
    private static final int CROSSHAIR = 4;
    private static final int REACH = 8;
    private static final int TARGETS = 16;

    public static void register() {
        PayloadTypeRegistry.playC2S().register(Payload.TYPE, Payload.CODEC);
        PayloadTypeRegistry.playS2C().register(Payload.TYPE, Payload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(Payload.TYPE,
                (payload, ctx) -> onServer(payload.text()));
    }

    private static void onServer(String text) {
        String s = text.trim();
        // Example: "set 13" turns frostTelegraph, rangeCrosshair and frostReach on and
        // frostSlamTelegraph off. frostPips becomes 2 because bit 16 is absent.
        if (s.startsWith("set ")) {
            int m;
            try {
                m = Integer.parseInt(s.substring(4).trim());
            } catch (NumberFormatException e) {
                // A malformed number leaves the config untouched and unsaved.
                return;
            }
            FpMapConfig c = FpMapClient.config();
            c.frostTelegraph = (m & SWING) != 0;
            c.frostSlamTelegraph = (m & FINISHER) != 0;
            c.rangeCrosshair = (m & CROSSHAIR) != 0;
            c.frostReach = (m & REACH) != 0;
            // 沒 bit 16 就設成 2；有 bit 16 而目前是 2 才改成 0，其他值保留
            if ((m & TARGETS) == 0) {
                c.frostPips = 2;
            } else if (c.frostPips == 2) {
                c.frostPips = 0;
            }
            c.save();
        } else if (s.equals("ask")) {
            report();
        }
    }

    /** 把目前開關狀態回報 server。 */
    public static void report() {
        // Nothing is sent when method_1562 returns null or the connection can't take this payload.
        if (class_310.method_1551().method_1562() == null
                || !ClientPlayNetworking.canSend(Payload.TYPE)) {
            return;
        }
        FpMapConfig c = FpMapClient.config();
        // With only frostReach on and frostPips at 1, m is 8 | 16 = 24, and the text sent is
        // "state 24".
        int m = (c.frostTelegraph ? SWING : 0) | (c.frostSlamTelegraph ? FINISHER : 0)
                | (c.rangeCrosshair ? CROSSHAIR : 0) | (c.frostReach ? REACH : 0)
                | (c.frostPips != 2 ? TARGETS : 0); // frostPips 不是 2 都算開
        ClientPlayNetworking.send(new Payload("state " + m));
    }

    public record Payload(String text) implements class_8710 {
        public static final class_8710.class_9154<Payload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "rangefx"));
        public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56437(
                (buf, value) -> buf.method_52983(value.text().getBytes(StandardCharsets.UTF_8)),
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new Payload(new String(bytes, StandardCharsets.UTF_8));
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
