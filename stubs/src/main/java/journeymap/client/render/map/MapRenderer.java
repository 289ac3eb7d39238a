// Stand-in for JourneyMap's MapRenderer (the mod reaches it by reflection): not the real thing.
package journeymap.client.render.map;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import journeymap.api.v2.client.display.Context;
import journeymap.client.ui.UIManager;
import net.minecraft.class_1297;
import net.minecraft.class_310;

/** A 128-pixel minimap view centred on the player, at the minimap's blocks-to-pixels scale. */
public class MapRenderer {
    /**
     * The viewport is fixed at 128 by 128 pixels in this stub, while the real renderer sizes it to
     * the map display it draws into.
     */
    private final Rectangle2D.Double viewPortBounds = new Rectangle2D.Double(0, 0, 128, 128);

    public double getCenterBlockX() { class_1297 p = class_310.method_1551().field_1724; return p == null ? 0 : p.method_23317(); }

    public double getCenterBlockZ() { class_1297 p = class_310.method_1551().field_1724; return p == null ? 0 : p.method_23321(); }

    public Point2D.Double getBlockPixelInGrid(double x, double z) {
        double s = UIManager.INSTANCE.blockSize[Context.UI.Minimap.ordinal()];
        return new Point2D.Double(viewPortBounds.width / 2 + (x - getCenterBlockX()) * s,
                viewPortBounds.height / 2 + (z - getCenterBlockZ()) * s);
    }
}
