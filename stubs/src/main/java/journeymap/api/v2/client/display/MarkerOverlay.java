// Stand-in for JourneyMap API v2's MarkerOverlay: not the real thing.
package journeymap.api.v2.client.display;

import java.util.Arrays;

import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/** State in public fields so the host can list and draw it. */
public class MarkerOverlay {
    public final String modId;
    public class_2338 point;
    public MapImage icon;
    public class_5321<class_1937> dimension;
    public Context.UI[] activeUIs = Context.UI.values();
    public String label;
    public TextProperties textProperties = new TextProperties();
    public int displayOrder;
    public IOverlayListener overlayListener;
    /** Host side: times flagForRerender was called. */
    public int rerenders;

    public MarkerOverlay(String modId, class_2338 point, MapImage icon) {
        this.modId = modId;
        this.point = point;
        this.icon = icon;
    }

    public void setPoint(class_2338 point) { this.point = point; }
    public void setIcon(MapImage icon) { this.icon = icon; }
    public void setDimension(class_5321<class_1937> dimension) { this.dimension = dimension; }
    public void setActiveUIs(Context.UI[] uis) { this.activeUIs = uis; }
    public void setLabel(String label) { this.label = label; }
    public void setTextProperties(TextProperties p) { this.textProperties = p; }
    public void setDisplayOrder(int order) { this.displayOrder = order; }
    public void setOverlayListener(IOverlayListener l) { this.overlayListener = l; }
    /**
     * Here this only counts calls for the host to inspect, whereas in JourneyMap it marks the
     * overlay so the map redraws it.
     */
    public void flagForRerender() { rerenders++; }

    public boolean activeIn(Context.UI ui) { return Arrays.asList(activeUIs).contains(ui); }

    @Override
    public String toString() {
        return modId + " " + Arrays.toString(activeUIs) + " at " + point.method_10263() + "," + point.method_10264() + ","
                + point.method_10260() + " order " + displayOrder + (label == null ? "" : " label \"" + label + "\"")
                + (icon == null ? "" : " icon " + icon.displayWidth + "x" + icon.displayHeight);
    }
}
