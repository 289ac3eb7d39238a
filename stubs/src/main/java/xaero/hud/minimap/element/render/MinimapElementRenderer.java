// Stand-in for Xaero's Minimap MinimapElementRenderer: not the real thing.
package xaero.hud.minimap.element.render;

import net.minecraft.class_4597;
import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

public abstract class MinimapElementRenderer<E, C> {
    public final MinimapElementReader<E, C> reader;
    public final MinimapElementRenderProvider<E, C> provider;
    public final C context;

    protected MinimapElementRenderer(MinimapElementReader<E, C> reader, MinimapElementRenderProvider<E, C> provider, C context) {
        this.reader = reader;
        this.provider = provider;
        this.context = context;
    }

    /** partialX/partialY: offset from the minimap centre in GUI pixels (the pose starts at the centre). */
    public abstract boolean renderElement(E element, boolean highlighted, boolean outOfBounds, double optionalDepth,
            float optionalScale, double partialX, double partialY, MinimapElementRenderInfo info,
            MinimapElementGraphics graphics, class_4597.class_4598 buffers);

    public abstract void preRender(MinimapElementRenderInfo info, class_4597.class_4598 buffers,
            MultiTextureRenderTypeRendererProvider provider);

    public abstract void postRender(MinimapElementRenderInfo info, class_4597.class_4598 buffers,
            MultiTextureRenderTypeRendererProvider provider);

    public abstract boolean shouldRender(MinimapElementRenderLocation location);
}
