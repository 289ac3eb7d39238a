// Stand-in for Minecraft 1.21.10's CommandEncoder (blaze3d): not the real thing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

public class CommandEncoder {
    /**
     * Only counts the call and ignores depth, unlike the game's encoder, which clears the
     * texture's depth on the GPU.
     */
    public void clearDepthTexture(GpuTexture texture, double depth) { texture.depthClears++; }
}
