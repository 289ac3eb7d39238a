/*
 * Removes the mesh the skinlayers3d mod injects into a part by calling setInjectedMesh through
 * reflection, and does nothing when that mod is absent.
 */
package lorvirio.map;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_630;

/**
 * 3D Skin Layers 相容：有裝該 mod 時，透過反射呼叫部件上的 setInjectedMesh，
 * 清掉它注入的立體外層 mesh。
 */
public final class SkinLayersCompat {
    private SkinLayersCompat() {}

    /**
     * Checked once when the class loads.
     */
    private static final boolean LOADED = FabricLoader.getInstance().isModLoaded("skinlayers3d");
    private static Method setMesh;
    /**
     * Set on the first error and never cleared, so after one logged warning every later call
     * returns at once.
     */
    private static boolean failed;

    /** 3D Skin Layers 有裝時清掉部件注入的 mesh；沒裝就直接略過，出錯一次就停用並記警告。 */
    public static void dropMesh(class_630 part) {
        if (!LOADED || failed) {
            return;
        }
        try {
            if (setMesh == null) {
                // 以方法名稱與參數數量查找
                for (Method m : class_630.class.getMethods()) {
                    // Only public methods are searched; if several match, the last one found is
                    // kept.
                    if (m.getName().equals("setInjectedMesh") && m.getParameterCount() == 2) {
                        setMesh = m;
                    }
                }
                if (setMesh == null) {
                    throw new NoSuchMethodException("setInjectedMesh");
                }
            }
            // Both arguments are passed as null.
            setMesh.invoke(part, null, null);
        } catch (Throwable t) {
            failed = true;
            FpMapClient.LOG.warn("[bend] 3D Skin Layers 相容失效（彎曲的手腳會穿出立體外層）：{}", t.toString());
        }
    }
}
