// Stand-in for Minecraft 1.21.10's GuiGraphics (intermediary class_332): not the real thing.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Paints the window's image with java.awt, in GUI coordinates: the GUI scale, then the pose, is the
 * transform; the scissor is the clip. Every text drawn is kept in {@link #texts}.
 */
public class class_332 {
    private final Graphics2D g2;
    private final float scale;
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();
    private List<class_5481> tooltip;
    private class_327 tipFont;
    private int tipX, tipY;
    /** Host side: the plain text of every string drawn, in order. */
    public final List<String> texts = new ArrayList<>();

    public class_332(class_310 mc) {
        class_1041 w = mc.method_22683();
        g2 = w.image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        scale = (float) w.method_4495();
        width = w.method_4486();
        height = w.method_4502();
    }

    /** guiWidth */
    public int method_51421() { return width; }
    /** guiHeight */
    public int method_51443() { return height; }
    /** pose */
    public Matrix3x2fStack method_51448() { return pose; }
    /** nextStratum: painting is immediate, so later is already on top. */
    public void method_71048() {}

    /** Sets clip and transform for the next paint. */
    private Graphics2D at() {
        g2.setTransform(AffineTransform.getScaleInstance(scale, scale));
        g2.setClip(scissors.peek());
        g2.transform(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
        return g2;
    }

    /** fill(x1, y1, x2, y2, argb) */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        if (argb >>> 24 == 0) return;
        at().setColor(new Color(argb, true));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** fillGradient(x1, y1, x2, y2, top, bottom) */
    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        at().setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** submitOutline(x, y, w, h, argb): four 1-pixel edges. */
    public void method_73198(int x, int y, int w, int h, int argb) {
        method_25294(x, y, x + w, y + 1, argb);
        method_25294(x, y + h - 1, x + w, y + h, argb);
        method_25294(x, y + 1, x + 1, y + h - 1, argb);
        method_25294(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** enableScissor(x1, y1, x2, y2): transformed by the pose, within the current one. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f()), b = pose.transformPosition(x2, y2, new Vector2f());
        Rectangle2D r = new Rectangle2D.Float(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
        Rectangle2D outer = scissors.peek();
        scissors.push(outer == null ? r : r.createIntersection(outer));
    }

    /** disableScissor */
    public void method_44380() { scissors.pop(); }

    // ---- text ----

    private void text(class_327 font, class_5481 seq, float x, float y, int argb, boolean shadow) {
        texts.add(class_5481.text(seq));
        if (argb >>> 24 != 0) font.draw(at(), seq, x, y, argb, shadow);
    }

    /** drawString(font, String, x, y, argb, shadow) */
    public void method_51433(class_327 font, String s, int x, int y, int argb, boolean shadow) {
        if (s != null) text(font, class_5481.formatted(s, class_2583.field_24360), x, y, argb, shadow);
    }

    /** drawString(font, String, x, y, argb) with shadow */
    public void method_25303(class_327 font, String s, int x, int y, int argb) { method_51433(font, s, x, y, argb, true); }

    /** drawString(font, FormattedCharSequence, x, y, argb, shadow) */
    public void method_51430(class_327 font, class_5481 seq, int x, int y, int argb, boolean shadow) { text(font, seq, x, y, argb, shadow); }

    /** drawString(font, FormattedCharSequence, x, y, argb) with shadow */
    public void method_35720(class_327 font, class_5481 seq, int x, int y, int argb) { text(font, seq, x, y, argb, true); }

    /** drawString(font, Component, x, y, argb, shadow) */
    public void method_51439(class_327 font, class_2561 t, int x, int y, int argb, boolean shadow) { text(font, t.method_30937(), x, y, argb, shadow); }

    /** drawCenteredString(font, String, centreX, y, argb) */
    public void method_25300(class_327 font, String s, int cx, int y, int argb) { method_25303(font, s, cx - font.method_1727(s) / 2, y, argb); }

    /** drawCenteredString(font, Component, centreX, y, argb) */
    public void method_27534(class_327 font, class_2561 t, int cx, int y, int argb) {
        method_51439(font, t, cx - font.method_27525(t) / 2, y, argb, true);
    }

    // ---- tooltips: kept for the frame, drawn by flush() ----

    /** setTooltipForNextFrame(font, Component, x, y) */
    public void method_51438(class_327 font, class_2561 t, int x, int y) { method_64038(font, List.of(t), Optional.empty(), x, y); }

    /** setTooltipForNextFrame(font, lines, image, x, y) */
    public void method_64038(class_327 font, List<class_2561> lines, Optional<?> image, int x, int y) {
        // The image argument is ignored here, unlike Minecraft, which adds it to the tooltip as an
        // extra component.
        List<class_5481> seqs = new ArrayList<>();
        for (class_2561 l : lines) seqs.add(l.method_30937());
        tooltip(font, seqs, x, y);
    }

    /** Host side (widgets' tooltips): the tooltip to draw at the end of the frame. */
    void tooltip(class_327 font, List<class_5481> lines, int x, int y) {
        tipFont = font;
        tooltip = lines;
        tipX = x;
        tipY = y;
    }

    /** Host side: ends the frame, drawing the pending tooltip (vanilla's renderDeferredElements). */
    public void flush() {
        if (tooltip == null || tooltip.isEmpty()) return;
        List<class_5481> lines = tooltip;
        tooltip = null;
        pose.clear();
        scissors.clear();
        int w = 0;
        for (class_5481 l : lines) w = Math.max(w, tipFont.method_30880(l));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = tipX + 12, y = tipY - 12;
        if (x + w + 4 > width) x = Math.max(4, tipX - 16 - w);
        y = Math.max(4, Math.min(y, height - h - 4));
        method_25294(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        method_73198(x - 3, y - 3, w + 6, h + 6, 0xFF5000FF);
        for (int i = 0; i < lines.size(); i++) text(tipFont, lines.get(i), x, y + (i == 0 ? 0 : 2 + i * 10), 0xFFFFFFFF, true);
    }

    // ---- items and textures ----

    /** renderItem(stack, x, y): a 16x16 square coloured from the item id's hash. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack == null || stack.method_7960()) return;
        int h = class_7923.field_41178.method_10221(stack.method_7909()).hashCode();
        method_25294(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | h & 0xFFFFFF);
    }

    /** blit(pipeline, id, x, y, u, v, w, h, texW, texH) */
    public void method_25290(RenderPipeline p, class_2960 id, int x, int y, float u, float v, int w, int h, int tw, int th) {
        method_25293(p, id, x, y, u, v, w, h, w, h, tw, th, -1);
    }

    /** blit(pipeline, id, x, y, u, v, w, h, regionW, regionH, texW, texH) */
    public void method_25302(RenderPipeline p, class_2960 id, int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th) {
        method_25293(p, id, x, y, u, v, w, h, rw, rh, tw, th, -1);
    }

    /** blit(pipeline, id, x, y, u, v, w, h, regionW, regionH, texW, texH, tint): the UV region of the registered texture, scaled to w x h. */
    public void method_25293(RenderPipeline p, class_2960 id, int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th, int tint) {
        if (tint >>> 24 == 0 || w <= 0 || h <= 0) return;
        class_1044 tex = class_310.method_1551().method_1531().method_4619(id);
        BufferedImage img = tex.image().image;
        int iw = img.getWidth(), ih = img.getHeight();
        int sx = clamp(Math.round(u * iw / tw), iw - 1), sy = clamp(Math.round(v * ih / th), ih - 1);
        int sw = clamp(Math.round(rw * (float) iw / tw), iw - sx), sh = clamp(Math.round(rh * (float) ih / th), ih - sy);
        if (sw <= 0 || sh <= 0) return;
        BufferedImage src = img.getSubimage(sx, sy, sw, sh);
        if (tint != -1) {
            float[] k = {(tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f, (tint >>> 24) / 255f};
            BufferedImage copy = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            copy.createGraphics().drawImage(src, 0, 0, null);
            src = new RescaleOp(k, new float[4], null).filter(copy, null);
        }
        at().setRenderingHint(RenderingHints.KEY_INTERPOLATION, tex.smooth()
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.drawImage(src, x, y, w, h, null);
    }

    private static int clamp(int v, int max) { return Math.max(0, Math.min(v, max)); }
}
