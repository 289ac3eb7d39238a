// Stand-in for Xaero's Minimap BuiltInHudModules: not the real thing.
package xaero.hud.minimap;

import xaero.hud.module.ModuleTransform;

public final class BuiltInHudModules {
    public static final Module MINIMAP = new Module();

    private BuiltInHudModules() {}

    public static final class Module {
        public ModuleTransform transform = new ModuleTransform();

        public void setTransform(ModuleTransform t) { transform = t; }
    }
}
