package lorvirio.map.xaero;

import xaero.common.HudMod;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.module.ModuleTransform;

/**
 * 把 Xaero 小地圖移到螢幕右側並存檔。
 */
public final class XaeroCorner {
    private XaeroCorner() {}

    /**
     * @return {@code true} 若位置已寫入並存檔；{@code false} 若 Xaero 還沒初始化。
     * @throws Exception 交給呼叫端處理。
     */
    public static boolean apply() throws Exception {
        // Nothing is written before Xaero's settings exist, and the false result lets the caller
        // try again later.
        if (HudMod.INSTANCE == null || HudMod.INSTANCE.getSettings() == null) return false;
        // fromRight=true = 從螢幕右邊算起。
        ModuleTransform t = new ModuleTransform();
        t.fromRight = true;
        BuiltInHudModules.MINIMAP.setTransform(t);
        // Saving persists the right-side placement.
        HudMod.INSTANCE.getSettings().saveSettings();
        return true;
    }
}
