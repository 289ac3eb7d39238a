// Stand-in for Minecraft 1.21.10's GpuSampler (blaze3d): not the real thing.
package com.mojang.blaze3d.textures;

public class GpuSampler {
    public final FilterMode filter;

    public GpuSampler(FilterMode filter) { this.filter = filter; }
}
