// Stand-in for Minecraft 1.21.10's Window (intermediary class_1041): not the real thing.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

public class class_1041 {
    private int width = 1280, height = 720;        // follow the GLFW window's size
    public int guiScale = 2;                       // set by class_310.method_15993 from the options
    public BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); // the frame GuiGraphics paints
    public final Set<Integer> keysDown = new HashSet<>(); // held GLFW key codes (kept by the keyboard handler)

    private long handle;
    private org.lwjgl.glfw.GLFWWindowSizeCallback onResize;

    /** getWindow: a hidden GLFW window on GLFW's null platform (no display needed), made on first use. */
    public long method_4490() {
        if (handle == 0) {
            org.lwjgl.glfw.GLFW.glfwInitHint(org.lwjgl.glfw.GLFW.GLFW_PLATFORM, org.lwjgl.glfw.GLFW.GLFW_PLATFORM_NULL);
            if (org.lwjgl.glfw.GLFW.glfwInit()) {
                org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_CLIENT_API, org.lwjgl.glfw.GLFW.GLFW_NO_API);
                org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_VISIBLE, org.lwjgl.glfw.GLFW.GLFW_FALSE);
                handle = org.lwjgl.glfw.GLFW.glfwCreateWindow(width, height, "lorvirio_map", 0, 0);
                onResize = org.lwjgl.glfw.GLFWWindowSizeCallback.create((h, w, ht) -> resize(w, ht));
                if (handle != 0) org.lwjgl.glfw.GLFW.glfwSetWindowSizeCallback(handle, onResize);
            }
        }
        return handle;
    }

    // onResize: a new size and image, then the game lays the GUI out again (Minecraft.resizeDisplay)
    private void resize(int w, int h) {
        if (w <= 0 || h <= 0) return;
        width = w;
        height = h;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        class_310.method_1551().method_15993();
    }
    public int method_4480() { return width; }
    public int method_4507() { return height; }
    /**
     * The framebuffer size is always the window size here. The game's window can report a larger
     * framebuffer on high-density displays.
     */
    public int method_4489() { return width; }
    public int method_4506() { return height; }
    public int method_4495() { return guiScale; }
    public int method_4486() { return (width + guiScale - 1) / guiScale; }
    public int method_4502() { return (height + guiScale - 1) / guiScale; }

    // calculateScale: the largest scale up to guiScale (0 = no limit) keeping the GUI at least 320x240
    int method_4476(int wanted) {
        // Unlike the game's calculateScale, there is no forced-Unicode flag that bumps an odd
        // scale up by one.
        int i = 1;
        while (i != wanted && i < width && i < height && width / (i + 1) >= 320 && height / (i + 1) >= 240) i++;
        return i;
    }
}
