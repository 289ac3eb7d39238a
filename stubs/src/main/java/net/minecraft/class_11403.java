// Stand-in for Minecraft 1.21.10's WaterFogEnvironment (intermediary class_11403): not the real thing.
package net.minecraft;

public class class_11403 {
    public class_11403() {}

    /** setupFog: the fixed water fog range, the render distance behind it. */
    public void method_42591(class_7285 fog, class_4184 camera, class_638 level, float renderDistance, class_9779 delta) {
        fog.field_60582 = -8f;
        fog.field_60584 = 96f;
        fog.field_60585 = 96f;
        fog.field_60099 = renderDistance;
        fog.field_60100 = renderDistance;
    }
}
