// Stand-in for Minecraft 1.21.10's Button (intermediary class_4185): not the real thing.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int w, int h, class_2561 message, class_4241 onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    /** builder(message, onPress) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    /** onPress */
    public void method_25306() { onPress.method_25345(this); }

    @Override protected void method_25348(class_11909 e, boolean doubleClick) { method_25306(); }

    /** Enter, keypad Enter or Space presses a focused button. */
    @Override public boolean method_25404(class_11908 e) {
        int k = e.comp_4795();
        if (!field_22763 || !field_22764 || k != 257 && k != 335 && k != 32) return false;
        method_25306();
        return true;
    }

    /** A plain grey box with the message centred. */
    @Override protected void method_48579(class_332 g, int mx, int my, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        boolean hot = field_22763 && (method_25405(mx, my) || method_25370());
        // Vanilla draws a nine-sliced button sprite here instead of these two filled rectangles.
        g.method_25294(x, y, x + w, y + h, hot ? 0xFFFFFFFF : 0xFF000000);
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, !field_22763 ? 0xFF2C2C2C : hot ? 0xFF8090C0 : 0xFF6B6B6B);
        class_327 font = class_310.method_1551().field_1772;
        // Text wider than the button is cut off by this scissor; vanilla's button scrolls such
        // text back and forth instead.
        g.method_44379(x + 2, y, x + w - 2, y + h);
        g.method_27534(font, method_25369(), x + w / 2, y + (h - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.method_44380();
    }

    /** OnPress */
    @FunctionalInterface
    public interface class_4241 { void method_25345(class_4185 button); }

    /** Builder */
    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, w = 150, h = 20;
        private class_7919 tooltip;

        class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }

        /** pos */
        public class_7840 method_46433(int x, int y) { this.x = x; this.y = y; return this; }
        /** size */
        public class_7840 method_46437(int w, int h) { this.w = w; this.h = h; return this; }
        /** bounds */
        public class_7840 method_46434(int x, int y, int w, int h) { return method_46433(x, y).method_46437(w, h); }
        /** tooltip */
        public class_7840 method_46436(class_7919 t) { tooltip = t; return this; }

        /** build */
        public class_4185 method_46431() {
            class_4185 b = new class_4185(x, y, w, h, message, onPress);
            b.method_47400(tooltip);
            return b;
        }
    }
}
