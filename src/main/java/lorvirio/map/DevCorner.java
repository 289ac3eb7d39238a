/*
 * Registers, only when the property is set, a tick listener that counts in-world ticks, takes
 * devcorner.png at tick 200 and makes its final call at 240.
 */
package lorvirio.map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_318;

/**
 * 驗證用場景，預設關閉。{@code -Dfpmap.devcorner=true} 開：進世界約 200 tick 後截
 * {@code devcorner.png}，240 tick 時關遊戲。
 */
public final class DevCorner {
    public static final boolean DEV = Boolean.getBoolean("fpmap.devcorner");
    private static int ticks;

    private DevCorner() {}

    public static void register() {
        // When disabled, no listener is registered, so the hook costs nothing per tick.
        if (!DEV) return;
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.field_1724 == null || mc.field_1687 == null) return;  // 未進世界不計時
            // Only ticks with both a player and a world count, and the counter keeps its value
            // across leaving and re-entering.
            ticks++;
            if (ticks == 200) {
                class_318.method_22690(mc.field_1697, "devcorner.png", mc.method_1522(), 1,
                    msg -> FpMapClient.LOG.info("[devcorner] {}", msg.getString()));
            }
            if (ticks == 240) {
                mc.method_1592();
            }
        });
    }
}
