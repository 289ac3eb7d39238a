// Stand-in for Minecraft 1.21.10's FogRenderer (intermediary class_758): not the real thing.
package net.minecraft;

public class class_758 {
    private final class_11403 water = new class_11403();

    public class_758() {}

    /** getFogType: from the camera's fluid. */
    public class_5636 method_71652(class_4184 camera) { return camera.method_19334(); }

    /** Host side (setupFog): the fog data for this frame; water fog under water, else fog at the render distance. */
    public class_7285 setup(class_4184 camera, class_638 level, float renderDistance, class_9779 delta) {
        class_7285 fog = new class_7285();
        if (method_71652(camera) == class_5636.field_27886) {
            water.method_42591(fog, camera, level, renderDistance, delta);
        } else {
            fog.field_60582 = fog.field_60099 = renderDistance - Math.min(renderDistance * 0.1f, 16f);
            fog.field_60584 = fog.field_60100 = fog.field_60585 = renderDistance;
        }
        return fog;
    }
}
