// Stand-in for Minecraft 1.21.10's GpuTexture (blaze3d): not the real thing.
package com.mojang.blaze3d.textures;

/** A named texture with no storage; clears are only counted. */
public class GpuTexture {
    public final String label;
    /** Host side: clearDepthTexture calls on it. */
    public int depthClears;

    public GpuTexture(String label) { this.label = label; }
}
