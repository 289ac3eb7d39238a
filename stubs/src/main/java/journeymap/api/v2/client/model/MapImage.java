// Stand-in for JourneyMap API v2's MapImage: not the real thing.
package journeymap.api.v2.client.model;

import net.minecraft.class_1011;

public class MapImage {
    private final class_1011 image;
    public int displayWidth, displayHeight;
    public double anchorX, anchorY;

    public MapImage(class_1011 image) { this.image = image; }

    public class_1011 getImage() { return image; }
    public MapImage setDisplayWidth(int w) { displayWidth = w; return this; }
    public MapImage setDisplayHeight(int h) { displayHeight = h; return this; }

    public MapImage centerAnchors() {
        anchorX = displayWidth / 2.0;
        anchorY = displayHeight / 2.0;
        return this;
    }
}
