// Stand-in for Minecraft 1.21.10's AbstractTexture (intermediary class_1044): not the real thing.
package net.minecraft;

/** Holds the pixels GuiGraphics blits; textures read from the classpath are plain instances. */
public class class_1044 implements AutoCloseable {
    /** Host side: the texture's pixels. */
    protected class_1011 pixels;
    /** sampler: LINEAR makes blits smooth; null is nearest. */
    protected com.mojang.blaze3d.textures.GpuSampler field_63613;

    public class_1044(class_1011 pixels) { this.pixels = pixels; }

    /** Host side: the pixels drawn. */
    public class_1011 image() { return pixels; }

    /** Host side: whether blits interpolate. */
    public boolean smooth() { return field_63613 != null && field_63613.filter == com.mojang.blaze3d.textures.FilterMode.LINEAR; }

    /**
     * Nothing is released here. The game's texture frees its GPU texture on close.
     */
    @Override public void close() {}
}
