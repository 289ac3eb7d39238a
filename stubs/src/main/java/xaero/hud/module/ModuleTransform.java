// Stand-in for Xaero's Minimap ModuleTransform: not the real thing.
package xaero.hud.module;

public class ModuleTransform {
    /** Placed from the right edge of the screen. */
    public boolean fromRight;
}
