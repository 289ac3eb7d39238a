// Stand-in for Xaero's World Map main class: not the real thing.
package xaero.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import xaero.map.element.render.ElementRenderer;

public class WorldMap {
    public static final RenderHandler mapElementRenderHandler = new RenderHandler();

    /** The element renderers the world-map screen draws, by getOrder(). */
    public static final class RenderHandler {
        public final List<ElementRenderer<?, ?, ?>> renderers = new ArrayList<>();

        public void add(ElementRenderer<?, ?, ?> renderer) {
            renderers.add(renderer);
            renderers.sort(Comparator.comparingInt(ElementRenderer::getOrder));
        }
    }
}
