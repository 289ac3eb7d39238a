// Stand-in for Minecraft 1.21.10's GameRenderer (intermediary class_757): not the real thing.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

public class class_757 {
    /** Host side: the far plane, twelve chunks. */
    public static final float RENDER_DISTANCE = 192f;
    private final class_4184 camera = new class_4184();
    private final class_308 lighting = new class_308();
    private final class_758 fog = new class_758();
    private final SubmitNodeStorage storage = new SubmitNodeStorage();
    private final FeatureRenderDispatcher features = new FeatureRenderDispatcher(storage);
    /** itemInHandRenderer */
    public final class_759 field_4012 = new class_759();

    public class_757() {}

    /** getMainCamera */
    public class_4184 method_19418() { return camera; }

    /** getLighting */
    public class_308 method_71114() { return lighting; }

    /** getSubmitNodeStorage: the counting collector every 3D submit of a frame goes to. */
    public SubmitNodeStorage method_72910() { return storage; }

    /** getFeatureRenderDispatcher */
    public FeatureRenderDispatcher method_72911() { return features; }

    /**
     * renderLevel (host entry for the 3D part of a frame): camera from the camera entity, the level
     * renderer's entity pass, the first-person hands, then the features flushed.
     */
    public void method_3188(class_9779 delta) {
        class_310 mc = class_310.method_1551();
        class_1297 viewer = mc.method_1560();
        if (mc.field_1687 == null || viewer == null) return;
        float pt = delta.method_60637(false);
        boolean firstPerson = mc.field_1690.method_31044().method_31034();
        camera.method_19321(mc.field_1687, viewer, !firstPerson, false, pt);
        float aspect = (float) mc.method_22683().method_4489() / Math.max(1, mc.method_22683().method_4506());
        // The field of view is fixed at 70 degrees here, while vanilla reads the FOV option and
        // applies its dynamic FOV effects.
        Matrix4f proj = new Matrix4f().setPerspective((float) Math.toRadians(70), aspect, 0.05f, RENDER_DISTANCE * 4f);
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(camera.method_23767()).conjugate());
        class_7285 fogData = fog.setup(camera, mc.field_1687, RENDER_DISTANCE, delta);
        lighting.method_71034(class_308.class_11274.field_60025);
        mc.field_1769.method_22710(class_9922.NONE, delta, false, camera, view, proj, proj,
                new GpuBufferSlice("fog", fogData), new Vector4f(), true);
        if (firstPerson && viewer instanceof class_746 p) {
            int b = mc.field_1687.method_22339(p.method_24515());
            field_4012.method_22976(pt, new class_4587(), storage, p, b << 20 | b << 4);
        }
        features.method_73002();
    }

    /** Stand-in for FeatureRenderDispatcher: the submits are already counted, a flush is only counted. */
    public static final class FeatureRenderDispatcher {
        private final SubmitNodeStorage storage;

        FeatureRenderDispatcher(SubmitNodeStorage storage) { this.storage = storage; }

        /** renderAllFeatures */
        public void method_73002() { storage.flushes++; }
    }
}
