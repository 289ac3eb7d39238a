// Stand-in for Minecraft 1.21.10's DynamicTexture (intermediary class_1043): not the real thing.
package net.minecraft;

import java.util.function.Supplier;

/** Blits read the image directly, so an upload has nothing left to do. */
public class class_1043 extends class_1044 {
    public class_1043(Supplier<String> label, class_1011 image) { super(image); }

    /** getPixels */
    public class_1011 method_4525() { return pixels; }

    /** upload */
    public void method_4524() {}

    @Override public void close() { pixels.close(); }
}
