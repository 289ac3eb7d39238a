// Stand-in for Xaero's World Map ElementRenderInfo: not the real thing.
package xaero.map.element.render;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public class ElementRenderInfo {
    /** Framebuffer pixels per block. */
    public final double scale;
    public final double screenSizeBasedScale;
    public final class_5321<class_1937> mapDimension;

    public ElementRenderInfo(double scale, double screenSizeBasedScale, class_5321<class_1937> mapDimension) {
        this.scale = scale;
        this.screenSizeBasedScale = screenSizeBasedScale;
        this.mapDimension = mapDimension;
    }
}
