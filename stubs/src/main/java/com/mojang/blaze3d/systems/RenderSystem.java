// Stand-in for Minecraft 1.21.10's RenderSystem (blaze3d): not the real thing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.class_10366;
import org.joml.Matrix4fStack;

/** Global render state kept in fields; nothing reaches a GPU. */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    /** Host side: the projection, its type and the fog last set. */
    public static GpuBufferSlice projection, fog;
    public static class_10366 projectionType;

    private RenderSystem() {}

    public static void setProjectionMatrix(GpuBufferSlice slice, class_10366 type) {
        projection = slice;
        projectionType = type;
    }

    /**
     * Always returns a device here, unlike the game, which throws when this is called before the
     * device is initialized.
     */
    public static GpuDevice getDevice() { return DEVICE; }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    public static void setShaderFog(GpuBufferSlice slice) { fog = slice; }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    /** Stand-in for the game's SamplerCache: one sampler per filter mode. */
    public static final class SamplerCache {
        private final Map<FilterMode, GpuSampler> samplers = new EnumMap<>(FilterMode.class);

        public GpuSampler method_75294(FilterMode filter) { return samplers.computeIfAbsent(filter, GpuSampler::new); }
    }
}
