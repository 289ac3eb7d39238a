// Stand-in for Minecraft 1.21.10's AbstractContainerScreen (intermediary class_465): not the real thing.
package net.minecraft;

/** A grey panel with its slots and their items; clicks go to the widgets only. */
public abstract class class_465<T extends class_1703> extends class_437 {
    private final T menu;
    /** imageWidth, imageHeight */
    protected int field_2792 = 176, field_2779 = 166;
    /** leftPos, topPos */
    protected int field_2776, field_2800;

    protected class_465(T menu, class_1661 inventory, class_2561 title) {
        super(title);
        this.menu = menu;
    }

    /** getMenu */
    public T method_17577() { return menu; }

    @Override protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override public void method_25420(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        // A flat panel and outline; vanilla's container screens draw their background texture in
        // renderBg.
        g.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFFC6C6C6);
        g.method_73198(field_2776, field_2800, field_2792, field_2779, 0xFF555555);
    }

    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25394(g, mx, my, delta);
        g.method_51448().pushMatrix().translate(field_2776, field_2800);
        method_64508(g, mx, my);
        g.method_51448().popMatrix();
    }

    /** renderSlots: in the panel's coordinates. */
    protected void method_64508(class_332 g, int mx, int my) {
        for (class_1735 s : menu.field_7761) {
            if (!s.method_7682()) continue;
            int x = s.field_7873, y = s.field_7872;
            boolean hot = mx - field_2776 >= x - 1 && mx - field_2776 < x + 17 && my - field_2800 >= y - 1 && my - field_2800 < y + 17;
            g.method_25294(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
            g.method_25294(x, y, x + 16, y + 16, hot ? 0xFFC5C5C5 : 0xFF9E9E9E);
            g.method_51427(s.method_7677(), x, y);
        }
    }

    /** The inventory key (E) closes, as in vanilla. */
    @Override public boolean method_25404(class_11908 e) {
        if (super.method_25404(e)) return true;
        // Fixed to E here; vanilla matches the inventory key binding, so a rebound key closes the
        // screen instead.
        if (e.comp_4795() != 69) return false;
        method_25419();
        return true;
    }

    @Override public boolean method_25421() { return false; }
}
