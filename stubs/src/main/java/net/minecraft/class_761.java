// Stand-in for Minecraft 1.21.10's LevelRenderer (intermediary class_761): not the real thing.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/** No terrain is drawn: a frame extracts the visible entities and submits them. */
public class class_761 {
    /** Host side: the level render state of the last frame. */
    public final class_11658 levelRenderState = new class_11658();
    /** Host side: needsUpdate calls. */
    public int updates;

    /**
     * Takes no arguments, where the game's level renderer is built from the client and its render
     * dispatchers and buffers.
     */
    public class_761() {}

    /** needsUpdate */
    public void method_3292() { updates++; }

    /** extractVisibleEntities: every entity in the frustum, the camera entity only when detached. */
    public void method_72917(class_4184 camera, class_4604 frustum, class_9779 delta, class_11658 state) {
        class_310 mc = class_310.method_1551();
        float pt = delta.method_60637(false);
        class_243 cam = camera.method_71156();
        state.field_61735.clear();
        state.field_63082.field_63078 = cam;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e == mc.method_1560() && !camera.method_19333()) continue;
            if (mc.method_1561().method_3950(e, frustum, cam.field_1352, cam.field_1351, cam.field_1350))
                state.field_61735.add(mc.method_1561().extract(e, cam, pt));
        }
    }

    /** renderLevel */
    public void method_22710(class_9922 allocator, class_9779 delta, boolean outline, class_4184 camera,
                             Matrix4f viewRotation, Matrix4f projection, Matrix4f culling, GpuBufferSlice fog,
                             Vector4f fogColor, boolean sky) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_243 cam = camera.method_71156();
        class_4604 frustum = new class_4604(viewRotation, culling);
        frustum.method_23088(cam.field_1352, cam.field_1351, cam.field_1350);
        method_72917(camera, frustum, delta, levelRenderState);
        class_4587 ps = new class_4587();
        for (class_10017 s : levelRenderState.field_61735)
            mc.method_1561().method_72976(s, levelRenderState.field_63082, s.field_53325 - cam.field_1352,
                    s.field_53326 - cam.field_1351, s.field_53327 - cam.field_1350, ps, mc.field_1773.method_72910());
    }
}
