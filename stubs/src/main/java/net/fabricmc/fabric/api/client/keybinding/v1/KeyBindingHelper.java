// Stand-in for Fabric API's KeyBindingHelper: not the real thing.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    /** Lands in the options' key list: mappings made before the options exist are picked up when
     *  they are built; later ones are appended. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        class_310 mc = class_310.method_1551();
        if (mc != null) mc.field_1690.addKeyMapping(keyBinding);
        return keyBinding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        return class_3675.method_15981(keyBinding.method_1428());
    }
}
