// Stand-in for Minecraft 1.21.10's Screenshot (intermediary class_318): not the real thing.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

/**
 * Draws the current frame into the window's image, then writes it as PNG under <gameDir>/screenshots/,
 * at once, on the calling thread. A capture taken while a frame is being drawn copies the image as it is.
 */
public final class class_318 {
    /** Set by the host runner: draws the current frame (world, HUD, open screen) into the window's image. */
    public static Runnable frameDrawer = () -> {};

    private class_318() {}

    /** grab(gameDir, target, callback): a dated file name. */
    public static void method_1659(File gameDir, class_276 target, Consumer<class_2561> callback) {
        method_22690(gameDir, null, target, 1, callback);
    }

    /** grab(gameDir, fileName or null, target, downscale, callback) */
    public static void method_22690(File gameDir, String name, class_276 target, int downscale, Consumer<class_2561> callback) {
        File dir = new File(gameDir, "screenshots");
        try (class_1011 img = take(Math.max(1, downscale))) {
            dir.mkdirs();
            File file = name == null ? dated(dir) : new File(dir, name);
            img.method_4314(file.toPath());
            // Plain literal messages here; the game sends translated ones, and on success the file
            // name can be clicked to open the file.
            callback.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (Exception e) {
            callback.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    /** takeScreenshot(target, consumer): a copy of the window's image. */
    public static void method_1663(class_276 target, Consumer<class_1011> consumer) { consumer.accept(take(1)); }

    private static class_1011 take(int downscale) {
        frameDrawer.run();
        BufferedImage src = class_310.method_1551().method_22683().image;
        class_1011 out = new class_1011(src.getWidth() / downscale, src.getHeight() / downscale, false);
        out.image.createGraphics().drawImage(src, 0, 0, out.method_4307(), out.method_4323(), null);
        return out;
    }

    private static File dated(File dir) {
        String base = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        for (int i = 1; ; i++) {
            File f = new File(dir, base + (i == 1 ? "" : "_" + i) + ".png");
            if (!f.exists()) return f;
        }
    }
}
