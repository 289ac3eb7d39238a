/*
 * Small helpers for opening the emote editor or skill key screen, reading the emote key's label,
 * and saving config changes.
 */
package lorvirio.map;

import net.minecraft.class_437;

/** 開其他畫面、取表情鍵名稱、存設定的小工具。 */
public final class ScreenLinks {
    private ScreenLinks() {
    }

    public static class_437 emoteEditor(class_437 parent) {
        // Returns null when FpMapClient.emoteKey is unset, so callers must handle the missing
        // screen.
        return FpMapClient.emoteKey == null ? null : new EmoteEditorScreen(parent, 0);
    }

    public static String emoteKeyName() {
        return FpMapClient.emoteKey == null ? null : FpMapClient.emoteKey.method_16007().getString();
    }

    public static class_437 skillKeys(class_437 parent) {
        return new SkillKeysScreen(parent);
    }

    /** 存設定並重整所有 backend。 */
    public static void changed() {
        // The save runs first, so the backends are refreshed after the new settings are written.
        FpMapClient.config().save();
        FpMapClient.refreshAllBackends();
    }
}
