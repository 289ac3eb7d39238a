/*
 * Decides once, when the class loads, whether another minimap mod is present. OTHER_MAP holds its
 * display name and otherMap reports the choice.
 */
package lorvirio.map.own;

import lorvirio.map.FpMapClient;

/** 另一個小地圖模組（JourneyMap / Xaero 小地圖）在時，自家小地圖不顯示。 */
public final class MinimapSwitch {
    /** 另一個小地圖模組的顯示名；沒有則為 null。 */
    public static final String OTHER_MAP = FpMapClient.JM_LOADED ? "JourneyMap"
            : FpMapClient.XAERO_MINIMAP_LOADED ? "Xaero's Minimap" : null;

    private MinimapSwitch() {}

    public static boolean otherMap() {
        return OTHER_MAP != null;
    }
}
