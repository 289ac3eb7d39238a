// Stand-in for Xaero's Minimap multi-texture render-type provider: not the real thing (only passed along).
package xaero.common.graphics.renderer.multitexture;

public class MultiTextureRenderTypeRendererProvider {
}
