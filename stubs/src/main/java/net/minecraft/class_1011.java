// Stand-in for Minecraft 1.21.10's NativeImage (intermediary class_1011): not the real thing.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** Real pixels in an ARGB BufferedImage; PNG read and write go through ImageIO. */
public class class_1011 implements AutoCloseable {
    /** Host side: the pixels, drawn as they are by GuiGraphics blits. */
    public final BufferedImage image;

    /**
     * The clear flag is ignored, because a new BufferedImage always starts zeroed. The game's
     * NativeImage leaves its memory unset when the flag is false.
     */
    public class_1011(int width, int height, boolean clear) { this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)); }

    public class_1011(BufferedImage image) { this.image = image; }

    /** read(InputStream) */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Bad PNG image");
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        img.createGraphics().drawImage(src, 0, 0, null);
        return new class_1011(img);
    }

    /** read(byte[]) */
    public static class_1011 method_49277(byte[] data) throws IOException { return method_4309(new ByteArrayInputStream(data)); }

    public int method_4307() { return image.getWidth(); }
    public int method_4323() { return image.getHeight(); }

    /** getPixel: ARGB */
    public int method_61940(int x, int y) { return image.getRGB(x, y); }

    /** setPixel: ARGB */
    public void method_61941(int x, int y, int argb) { image.setRGB(x, y, argb); }

    /** fillRect(x, y, w, h, argb) */
    public void method_4326(int x, int y, int w, int h, int argb) {
        int[] row = new int[w];
        java.util.Arrays.fill(row, argb);
        for (int j = y; j < y + h; j++) image.setRGB(x, j, w, 1, row, 0, w);
    }

    /** copyFrom(other): same size images. */
    public void method_4317(class_1011 o) {
        int w = Math.min(method_4307(), o.method_4307()), h = Math.min(method_4323(), o.method_4323());
        image.setRGB(0, 0, w, h, o.image.getRGB(0, 0, w, h, null, 0, w), 0, w);
    }

    /** writeToFile(Path) as PNG */
    public void method_4314(Path p) throws IOException { ImageIO.write(image, "png", p.toFile()); }

    /**
     * Nothing is freed here. The game's NativeImage releases its native memory on close.
     */
    @Override public void close() {}
}
