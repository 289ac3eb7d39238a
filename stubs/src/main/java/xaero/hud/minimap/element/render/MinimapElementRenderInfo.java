// Stand-in for Xaero's Minimap MinimapElementRenderInfo: not the real thing.
package xaero.hud.minimap.element.render;

public class MinimapElementRenderInfo {
    public final MinimapElementRenderLocation location;

    public MinimapElementRenderInfo(MinimapElementRenderLocation location) { this.location = location; }
}
