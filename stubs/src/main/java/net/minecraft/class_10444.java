// Stand-in for Minecraft 1.21.10's ItemStackRenderState (intermediary class_10444): not the real thing.
package net.minecraft;

import java.util.List;
import java.util.Map;

/** Draws any item as its flat sprite: a 16 x 16 x 1 pixel slab, submitted as custom geometry. */
public class class_10444 {
    private static final class_630 SLAB =
            new class_630(List.of(new class_630.class_628(0, 0, 0, 0, 7.5f, 16, 16, 1, 0, false, 16, 16)), Map.of());
    private class_1799 stack = class_1799.field_8037;

    public class_10444() {}

    /** Host side (what ItemModelResolver's update does): the stack this state draws. */
    public void set(class_1799 stack) { this.stack = stack == null ? class_1799.field_8037 : stack; }

    /** submit */
    public void method_65604(class_4587 ps, class_11659 out, int light, int overlay, int outlineColor) {
        if (stack.method_7960()) return;
        out.method_73483(ps, new class_1921("item", null), (pose, vc) -> {
            class_4587 s = new class_4587();
            s.method_23760().set(pose);
            SLAB.method_22699(s, vc, light, overlay, -1);
        });
    }

    /** getModelBoundingBox */
    public class_238 method_72173() { return new class_238(0, 0, 7.5 / 16, 1, 1, 8.5 / 16); }
}
