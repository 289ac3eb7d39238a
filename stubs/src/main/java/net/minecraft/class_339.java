// Stand-in for Minecraft 1.21.10's AbstractWidget (intermediary class_339): not the real thing.
package net.minecraft;

/** A widget is also its own GuiEventListener, Renderable and NarratableEntry here. */
public abstract class class_339 {
    private int x, y, width, height;
    private class_2561 message;
    private boolean focused;
    private class_7919 tooltip;
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    /** getMessage */
    public class_2561 method_25369() { return message; }
    /** setMessage */
    public void method_25355(class_2561 m) { message = m; }
    /** setTooltip */
    public void method_47400(class_7919 t) { tooltip = t; }
    public boolean method_25370() { return focused; }
    public void method_25365(boolean f) { focused = f; }

    /** isMouseOver */
    public boolean method_25405(double mx, double my) {
        return field_22763 && field_22764 && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** render: the widget, then its tooltip when hovered. */
    public void method_25394(class_332 g, int mx, int my, float delta) {
        if (!field_22764) return;
        method_48579(g, mx, my, delta);
        // The tooltip shows at once and only on hover here, unlike Minecraft, whose tooltip holder
        // also shows it for a focused widget and can delay it.
        if (tooltip != null && method_25405(mx, my)) g.tooltip(class_310.method_1551().field_1772, tooltip.lines(class_310.method_1551().field_1772), mx, my);
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 g, int mx, int my, float delta);

    /** onClick */
    protected void method_25348(class_11909 e, boolean doubleClick) {}

    /** mouseClicked: a left click inside an active widget. */
    public boolean method_25402(class_11909 e, boolean doubleClick) {
        if (e.method_74245() != 0 || !method_25405(e.comp_4798(), e.comp_4799())) return false;
        // No click sound is played here, unlike Minecraft's widget, which plays the button sound
        // before onClick.
        method_25348(e, doubleClick);
        return true;
    }

    /**
     * Always false here, unlike Minecraft's widget, which handles a left-button release or drag
     * through onRelease or onDrag and returns true.
     */
    public boolean method_25406(class_11909 e) { return false; }
    public boolean method_25403(class_11909 e, double dx, double dy) { return false; }
    public boolean method_25401(double mx, double my, double sx, double sy) { return false; }
    public boolean method_25404(class_11908 e) { return false; }
    public boolean method_16803(class_11908 e) { return false; }
    public boolean method_25400(class_11905 e) { return false; }

    /** Host side (the runner's screen listing): the widget's class and message. */
    @Override public String toString() {
        Class<?> c = getClass();
        while (c.isAnonymousClass()) c = c.getSuperclass();
        return c.getSimpleName() + " \"" + (message == null ? "" : class_5481.text(message.method_30937())) + "\" at " + x + "," + y + " " + width + "x" + height
                + (field_22763 ? "" : " inactive") + (field_22764 ? "" : " hidden");
    }
}
