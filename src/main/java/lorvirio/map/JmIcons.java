/*
 * Wraps IconFactory images as JourneyMap MapImage icons and caches them, so repeated requests with
 * identical parameters share one instance. The key extends IconFactory.key with the display size
 * and the capped badge. clear() closes each cached image and empties the map, after which requests
 * build fresh images.
 */
package lorvirio.map;

import java.util.HashMap;
import java.util.Map;

import journeymap.api.v2.client.model.MapImage;

import net.minecraft.class_1011;

/**
 * {@link IconFactory} 的 {@link MapImage} 版（JourneyMap 路點用）。
 * 依圖示 key + 邊長 + badge 快取，同一組參數重用同一個 MapImage。
 */
final class JmIcons {

    private static final Map<String, MapImage> CACHE = new HashMap<>();

    private JmIcons() {}

    static MapImage mapImage(String category, String iconPath, int tier, int rarity, int color,
                             boolean danger, int displaySize, int badge) {
        // Badges above 100 share one cache entry and render identically.
        int b = Math.min(badge, 100); // badge 上限 100
        String key = IconFactory.key(category, iconPath, tier, rarity, color, danger)
                + "|" + displaySize + "|" + b;
        return CACHE.computeIfAbsent(key, k -> {
            // Each MapImage wraps the class_1011 returned here, and clear() is where that image is
            // closed.
            class_1011 copy = IconFactory.copy(category, iconPath, tier, rarity, color, danger, b);
            MapImage m = new MapImage(copy);
            m.setDisplayWidth(displaySize);
            m.setDisplayHeight(displaySize);
            // Display width and height are set first, then the anchors are centred on the icon.
            m.centerAnchors();
            return m;
        });
    }

    /** 釋放快取中的圖片並清空快取 */
    static void clear() {
        for (MapImage m : CACHE.values()) {
            class_1011 img = m.getImage();
            if (img != null) {
                img.close();
            }
        }
        CACHE.clear();
    }
}
