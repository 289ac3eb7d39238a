// Stand-in for Xaero's World Map ElementRenderer: not the real thing.
package xaero.map.element.render;

import net.minecraft.class_4597;
import xaero.map.element.MapElementGraphics;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

public abstract class ElementRenderer<E, C, R extends ElementRenderer<E, C, R>> {
    public final C context;
    public final ElementRenderProvider<E, C> provider;
    public final ElementReader<E, C, R> reader;

    protected ElementRenderer(C context, ElementRenderProvider<E, C> provider, ElementReader<E, C, R> reader) {
        this.context = context;
        this.provider = provider;
        this.reader = reader;
    }

    public abstract void preRender(ElementRenderInfo info, class_4597.class_4598 buffers,
            MultiTextureRenderTypeRendererProvider provider, boolean shadow);

    public abstract void postRender(ElementRenderInfo info, class_4597.class_4598 buffers,
            MultiTextureRenderTypeRendererProvider provider, boolean shadow);

    /** renderX/renderY: framebuffer pixels on the map screen (the pose maps them to the canvas). */
    public abstract void renderElementShadow(E element, boolean hovered, float optionalScale, double renderX, double renderY,
            ElementRenderInfo info, MapElementGraphics graphics, class_4597.class_4598 buffers,
            MultiTextureRenderTypeRendererProvider provider);

    public abstract boolean renderElement(E element, boolean hovered, double optionalDepth, float optionalScale,
            double renderX, double renderY, ElementRenderInfo info, MapElementGraphics graphics,
            class_4597.class_4598 buffers, MultiTextureRenderTypeRendererProvider provider);

    public abstract boolean shouldRender(ElementRenderLocation location, boolean shadow);

    public abstract int getOrder();
}
