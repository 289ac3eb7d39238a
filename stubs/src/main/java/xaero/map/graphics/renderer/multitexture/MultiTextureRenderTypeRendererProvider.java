// Stand-in for Xaero's World Map multi-texture render-type provider: not the real thing (only passed along).
package xaero.map.graphics.renderer.multitexture;

public class MultiTextureRenderTypeRendererProvider {
}
