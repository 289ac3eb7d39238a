// Stand-in for Xaero's Minimap MinimapElementGraphics: not the real thing; draws as the world map's stand-in does.
package xaero.hud.minimap.element.render;

import net.minecraft.class_332;
import net.minecraft.class_4587;
import xaero.map.element.MapElementGraphics;

public class MinimapElementGraphics extends MapElementGraphics {
    public MinimapElementGraphics(class_4587 pose, class_332 g) {
        super(pose, g);
    }
}
