// Stand-in for Minecraft 1.21.10's render type factory (intermediary class_12249): not the real thing.
package net.minecraft;

/** Each factory names the render type after its own intermediary method; nothing else differs here. */
public class class_12249 {
    public static class_1921 method_76000(class_2960 texture) { return new class_1921("method_76000", texture); }

    public static class_1921 method_75966(class_2960 texture) { return new class_1921("method_75966", texture); }

    public static class_1921 method_75994(class_2960 texture) { return new class_1921("method_75994", texture); }

    public static class_1921 method_76010(class_2960 texture) { return new class_1921("method_76010", texture); }

    public static class_1921 method_75988(class_2960 texture, boolean outline) {
        return new class_1921(outline ? "method_75988+outline" : "method_75988", texture);
    }
}
