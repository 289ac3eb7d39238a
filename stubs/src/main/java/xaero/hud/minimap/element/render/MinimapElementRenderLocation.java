// Stand-in for Xaero's Minimap MinimapElementRenderLocation: not the real thing.
package xaero.hud.minimap.element.render;

public enum MinimapElementRenderLocation { OVER_MINIMAP }
