// Stand-in for JourneyMap's MiniMap (the mod reaches it by reflection): not the real thing.
package journeymap.client.ui.minimap;

import journeymap.client.render.map.MapRenderer;

public class MiniMap {
    /** The minimap's renderer. */
    private static final MapRenderer mapRenderer = new MapRenderer();
}
