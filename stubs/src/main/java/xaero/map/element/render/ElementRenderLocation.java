// Stand-in for Xaero's World Map ElementRenderLocation: not the real thing.
package xaero.map.element.render;

public enum ElementRenderLocation { WORLD_MAP }
