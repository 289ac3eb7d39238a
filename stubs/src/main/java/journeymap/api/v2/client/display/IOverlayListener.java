// Stand-in for JourneyMap API v2's IOverlayListener: not the real thing.
package journeymap.api.v2.client.display;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.util.UIState;
import net.minecraft.class_2338;

public interface IOverlayListener {
    void onMouseMove(UIState uiState, Point2D.Double mousePosition, class_2338 blockPosition);

    void onMouseOut(UIState uiState, Point2D.Double mousePosition, class_2338 blockPosition);
}
