// Stand-in for Minecraft 1.21.10's RenderPipelines (intermediary class_10799): not the real thing; plain constants.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
    private class_10799() {}

    /** GUI_TEXTURED */
    public static final RenderPipeline field_56883 = new RenderPipeline("gui_textured");
}
