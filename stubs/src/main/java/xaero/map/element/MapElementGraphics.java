// Stand-in for Xaero's World Map MapElementGraphics: not the real thing; draws through GuiGraphics under its pose.
package xaero.map.element;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

public class MapElementGraphics {
    private final class_4587 pose;
    private final class_332 g;

    public MapElementGraphics(class_4587 pose, class_332 g) {
        this.pose = pose;
        this.g = g;
    }

    public class_4587 pose() { return pose; }

    /** Region (u, v, regionWidth, regionHeight) of a square texture textureWidth wide, drawn into (x, y, width, height). */
    public void blit(class_2960 texture, int x, int y, int u, int regionWidth, int width, int height, int textureWidth,
                     int v, int regionHeight, RenderPipeline pipeline) {
        push();
        g.method_25293(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureWidth, -1);
        g.method_51448().popMatrix();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        push();
        g.method_25294(x1, y1, x2, y2, color);
        g.method_51448().popMatrix();
    }

    public void drawCenteredString(class_327 font, String text, int x, int y, int color) {
        push();
        g.method_25300(font, text, x, y, color);
        g.method_51448().popMatrix();
    }

    /** The pose's 2D part (scale, rotation, translation in x/y) on top of the canvas transform. */
    private void push() {
        Matrix4f m = pose.method_23760().method_23761();
        g.method_51448().pushMatrix().mul(new Matrix3x2f(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
    }
}
