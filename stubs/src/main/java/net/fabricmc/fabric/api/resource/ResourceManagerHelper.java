// Stand-in for Fabric API's ResourceManagerHelper: not the real thing.
package net.fabricmc.fabric.api.resource;

import net.fabricmc.fabric.impl.HostBridge;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ResourceManagerHelper {
    private ResourceManagerHelper() {}

    /** The pack is the folder resourcepacks/PATH in the mod's resources; false when it is absent. */
    public static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, class_2561 displayName,
                                                      ResourcePackActivationType activationType) {
        // The container and display name are ignored here, and the pack is looked up on this
        // class's class loader. Fabric API looks for the pack inside the given mod's own files.
        String root = "resourcepacks/" + id.method_12832() + "/";
        if (ResourceManagerHelper.class.getClassLoader().getResource(root + "pack.mcmeta") == null) return false;
        HostBridge.Pack pack = new HostBridge.Pack(id.toString(), root, activationType);
        HostBridge.PACKS.add(pack);
        class_310 mc = class_310.method_1551();
        if (mc != null) HostBridge.addPack(mc.method_1520(), pack);
        return true;
    }
}
