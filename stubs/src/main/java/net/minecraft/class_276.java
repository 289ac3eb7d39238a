// Stand-in for Minecraft 1.21.10's RenderTarget (intermediary class_276): not the real thing.
package net.minecraft;

/** The main target; its pixels are the window's image (class_1041.image). */
public class class_276 {
    /**
     * Only a depth texture is kept here; the game's render target also has a colour texture and a
     * width and height.
     */
    private final com.mojang.blaze3d.textures.GpuTexture depth = new com.mojang.blaze3d.textures.GpuTexture("main depth");

    public class_276() {}

    /** getDepthTexture */
    public com.mojang.blaze3d.textures.GpuTexture method_30278() { return depth; }
}
