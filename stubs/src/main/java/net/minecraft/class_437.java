// Stand-in for Minecraft 1.21.10's Screen (intermediary class_437): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * The lifecycle and the input routing of vanilla's Screen and ContainerEventHandler: clicks go to the
 * first widget under the mouse (which takes the focus), drags and releases to the focused one,
 * scrolls to the one under the mouse, keys and characters to the focused one; Esc closes.
 */
public class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** minecraft */
    protected class_310 field_22787;
    /** font */
    protected class_327 field_22793;
    /** width, height */
    public int field_22789, field_22790;
    private final List<class_339> widgets = new ArrayList<>();
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        field_22785 = title;
        field_22787 = class_310.method_1551();
        field_22793 = field_22787.field_1772;
    }

    /** init(width, height): sizes the screen and builds its widgets anew (the host's setScreen and resize call it). */
    public final void method_25423(int width, int height) {
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    /** init */
    protected void method_25426() {}

    /** rebuildWidgets */
    protected void method_41843() {
        method_37067();
        method_25426();
    }

    /** Host side (Fabric's Screens.getButtons and the runner's listing): the live widget list, in order. */
    public List<class_339> hostWidgets() { return widgets; }

    /** addRenderableWidget */
    protected <T extends class_339> T method_37063(T w) {
        widgets.add(w);
        return w;
    }

    /** removeWidget */
    protected void method_37066(class_339 w) {
        widgets.remove(w);
        if (focused == w) method_25395(null);
    }

    /** clearWidgets */
    protected void method_37067() {
        widgets.clear();
        method_25395(null);
    }

    /** setInitialFocus */
    protected void method_48265(class_339 w) { method_25395(w); }

    /** getFocused */
    public class_339 method_25399() { return focused; }

    /** setFocused */
    public void method_25395(class_339 w) {
        if (focused != null) focused.method_25365(false);
        if (w != null) w.method_25365(true);
        focused = w;
    }

    /** render: the widgets, in order. */
    public void method_25394(class_332 g, int mx, int my, float delta) {
        for (class_339 w : List.copyOf(widgets)) w.method_25394(g, mx, my, delta);
    }

    /** renderBackground: the in-world darkening. */
    public void method_25420(class_332 g, int mx, int my, float delta) {
        // Only this gradient is drawn; inside a world vanilla also blurs the scene behind the
        // screen.
        g.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
    }

    /** Host side: one frame as vanilla's renderWithTooltipAndSubtitles draws it (the GuiGraphics' flush() then draws the tooltip). */
    public void hostRender(class_332 g, int mx, int my, float delta) {
        method_25420(g, mx, my, delta);
        g.method_71048();
        method_25394(g, mx, my, delta);
    }

    private class_339 at(double mx, double my) {
        for (class_339 w : widgets) if (w.method_25405(mx, my)) return w;
        return null;
    }

    /** mouseClicked */
    public boolean method_25402(class_11909 e, boolean doubleClick) {
        class_339 w = at(e.comp_4798(), e.comp_4799());
        if (w == null) return false;
        // Unlike vanilla's ContainerEventHandler, the click counts as handled whenever a widget is
        // under the mouse, even if that widget declines it, and no other widget is tried.
        if (w.method_25402(e, doubleClick)) {
            method_25395(w);
            if (e.method_74245() == 0) dragging = true;
        }
        return true;
    }

    /** mouseReleased */
    public boolean method_25406(class_11909 e) {
        if (e.method_74245() == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(e);
        }
        return false;
    }

    /** mouseDragged */
    public boolean method_25403(class_11909 e, double dx, double dy) {
        return focused != null && dragging && e.method_74245() == 0 && focused.method_25403(e, dx, dy);
    }

    /** mouseScrolled */
    public boolean method_25401(double mx, double my, double sx, double sy) {
        class_339 w = at(mx, my);
        return w != null && w.method_25401(mx, my, sx, sy);
    }

    /** keyPressed: Esc closes, else the focused widget. */
    public boolean method_25404(class_11908 e) {
        // Only Esc is handled here; vanilla's Screen also moves the focus with Tab and the arrow
        // keys when the focused widget does not take the key.
        if (e.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(e);
    }

    /** keyReleased */
    public boolean method_16803(class_11908 e) { return focused != null && focused.method_16803(e); }

    /** charTyped */
    public boolean method_25400(class_11905 e) { return focused != null && focused.method_25400(e); }

    /** onClose */
    public void method_25419() { field_22787.method_1507(null); }

    /** isPauseScreen */
    public boolean method_25421() { return true; }

    /** tick */
    public void method_25393() {}

    /** removed */
    public void method_25432() {}
}
