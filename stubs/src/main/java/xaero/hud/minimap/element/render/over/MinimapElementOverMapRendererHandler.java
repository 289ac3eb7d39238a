// Stand-in for Xaero's Minimap MinimapElementOverMapRendererHandler: not the real thing.
package xaero.hud.minimap.element.render.over;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.hud.minimap.element.render.MinimapElementGraphics;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

public class MinimapElementOverMapRendererHandler {
    private static final MinimapElementRenderLocation LOC = MinimapElementRenderLocation.OVER_MINIMAP;
    private final List<MinimapElementRenderer<?, ?>> renderers = new ArrayList<>();
    /** GUI pixels per block. */
    private double zoom = 1.0;

    public void add(MinimapElementRenderer<?, ?> renderer) { renderers.add(renderer); }

    /** Host side. */
    public void setZoom(double zoom) { this.zoom = zoom; }

    /**
     * Host side: every registered renderer in order draws the elements its provider gives, north up and
     * centred on the camera entity; elements beyond the square of half-size {@code half} are pinned to its edge.
     */
    public void render(class_332 g, int centerX, int centerY, int half) {
        class_310 mc = class_310.method_1551();
        class_1297 cam = mc.method_1560() != null ? mc.method_1560() : mc.field_1724;
        if (cam == null) return;
        MinimapElementRenderInfo info = new MinimapElementRenderInfo(LOC);
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        MultiTextureRenderTypeRendererProvider mt = new MultiTextureRenderTypeRendererProvider();
        for (MinimapElementRenderer<?, ?> r : renderers) {
            if (r.shouldRender(LOC)) renderAll(r, g, cam, centerX, centerY, half, info, buffers, mt);
        }
    }

    private <E, C> void renderAll(MinimapElementRenderer<E, C> r, class_332 g, class_1297 cam, int cx, int cy, int half,
            MinimapElementRenderInfo info, class_4597.class_4598 buffers, MultiTextureRenderTypeRendererProvider mt) {
        r.preRender(info, buffers, mt);
        r.provider.begin(LOC, r.context);
        while (r.provider.hasNext(LOC, r.context)) {
            E e = r.provider.getNext(LOC, r.context);
            if (r.reader.isHidden(e, r.context)) continue;
            // Partial ticks are fixed at 1 in this stub, so readers place moving elements at their
            // latest tick position, whereas Xaero's Minimap passes the frame's partial tick so
            // that positions are interpolated between ticks.
            double dx = (r.reader.getRenderX(e, r.context, 1f) - cam.method_23317()) * zoom;
            double dz = (r.reader.getRenderZ(e, r.context, 1f) - cam.method_23321()) * zoom;
            double far = Math.max(Math.abs(dx), Math.abs(dz));
            boolean out = far > half;
            if (out) { dx *= half / far; dz *= half / far; }
            class_4587 pose = new class_4587();
            pose.method_46416(cx, cy, 0);
            r.renderElement(e, false, out, 0, 1f, dx, dz, info, new MinimapElementGraphics(pose, g), buffers);
        }
        r.provider.end(LOC, r.context);
        r.postRender(info, buffers, mt);
    }
}
