// Stand-in for Minecraft 1.21.10's ARGB colour helpers (intermediary class_9848): not the real thing.
package net.minecraft;

public final class class_9848 {
    private class_9848() {}

    /** alpha(argb) */
    public static int method_61320(int c) { return c >>> 24; }

    /** color(alpha, rgb) */
    public static int method_61330(int a, int rgb) { return a << 24 | rgb & 0xFFFFFF; }

    /** lerp(delta, from, to): each channel as Mth.lerpInt. */
    public static int method_61319(float t, int a, int b) {
        int out = 0;
        for (int s = 0; s < 32; s += 8) {
            int x = a >>> s & 255, y = b >>> s & 255;
            out |= (x + (int) Math.floor(t * (y - x)) & 255) << s;
        }
        return out;
    }
}
