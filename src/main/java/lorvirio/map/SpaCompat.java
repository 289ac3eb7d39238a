/*
 * Detects an animation mod once by id or display name and caches the answer, then combines it with
 * the config to decide whether this mod gives up its walking motion. A tick hook sends a one-time
 * chat notice per world entry when it does.
 */
package lorvirio.map;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * SmoothPlayerAnimations 相容：偵測到該 mod 且設定允許時，讓出本 mod 的走路動作，
 * 並在進入世界後提示一次。
 */
public final class SpaCompat {
    private SpaCompat() {}

    // 可能的 mod id
    private static final Set<String> IDS = Set.of(
            "smoothplayeranimations", "smooth_player_animations", "smooth-player-animations",
            "smoothplayeranimation", "smoothanimations", "spa");
    /**
     * Null until the first detected() call, so the scan runs only once.
     */
    private static Boolean detected;
    private static String name = "SmoothPlayerAnimations";
    private static boolean notified;

    public static boolean detected() {
        if (detected == null) {
            boolean d = Boolean.getBoolean("fpmap.fakespa"); // 測試用：強制視為已偵測
            // A runtime error during the scan keeps whatever was found up to that point.
            try {
                for (ModContainer m : FabricLoader.getInstance().getAllMods()) {
                    String id = m.getMetadata().getId().toLowerCase(Locale.ROOT);
                    // Display names match after lowercasing and removing spaces; when several mods
                    // match, the last sets name.
                    String nm = m.getMetadata().getName().toLowerCase(Locale.ROOT).replace(" ", "");
                    if (IDS.contains(id) || nm.contains("smoothplayeranimation")) {
                        d = true;
                        name = m.getMetadata().getName();
                        FpMapClient.LOG.info("[spa] 偵測到 {}（{}）", m.getMetadata().getName(), id);
                    }
                }
            } catch (RuntimeException ignored) {
            }
            detected = d;
        }
        return detected;
    }

    /** 偵測到 SPA 且設定開啟讓步時，走路動作交給 SPA。 */
    public static boolean yieldGait() {
        return detected() && FpMapClient.config().spaYield;
    }

    /** 進入世界約 2 秒後提示一次（離開世界後重置）。 */
    static void tick(class_310 mc) {
        // With no field_1724 the flag resets, so the notice shows again on the next entry.
        if (mc.field_1724 == null) {
            notified = false;
            return;
        }
        if (!notified && mc.field_1724.field_6012 >= 40) {
            // The flag is set even when no message is sent, so the check runs once per entry.
            notified = true;
            if (yieldGait() && FpMapClient.config().smoothMovement) {
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§b[無職鑄途]§r 偵測到 " + name + "，已關閉無職鑄途的走路動作以免衝突，可到 K 設定改回"), false);
            }
        }
    }
}
