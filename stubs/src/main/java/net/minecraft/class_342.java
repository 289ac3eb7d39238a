// Stand-in for Minecraft 1.21.10's EditBox (intermediary class_342): not the real thing.
package net.minecraft;

import java.util.function.Consumer;

/** A one-line text field: cursor, typing, Backspace/Delete, arrows, Home/End. */
public class class_342 extends class_339 {
    private final class_327 font;
    private String value = "";
    private int maxLength = 32, cursor;
    private boolean bordered = true;
    private Consumer<String> responder;
    private class_2561 hint;

    public class_342(class_327 font, int x, int y, int w, int h, class_2561 message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    /** setValue: cut to the maximum length, cursor to the end, the responder told. */
    public void method_1852(String s) {
        value = s.length() > maxLength ? s.substring(0, maxLength) : s;
        cursor = value.length();
        changed();
    }

    /** getValue */
    public String method_1882() { return value; }

    /** setMaxLength */
    public void method_1880(int n) {
        maxLength = n;
        if (value.length() > n) method_1852(value);
    }

    /** setBordered */
    public void method_1858(boolean b) { bordered = b; }

    /** setResponder */
    public void method_1863(Consumer<String> r) { responder = r; }

    /** setHint */
    public void method_47404(class_2561 h) { hint = h; }

    private void changed() { if (responder != null) responder.accept(value); }

    private boolean editable() { return field_22763 && field_22764 && method_25370(); }

    private void insert(String s) {
        s = s.substring(0, Math.min(s.length(), maxLength - value.length()));
        if (s.isEmpty()) return;
        value = value.substring(0, cursor) + s + value.substring(cursor);
        cursor += s.length();
        changed();
    }

    private void delete(int from, int to) {
        from = Math.max(0, from);
        to = Math.min(value.length(), to);
        if (from >= to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        changed();
    }

    @Override public boolean method_25400(class_11905 e) {
        int cp = e.comp_4793();
        if (!editable() || cp < 32 || cp == 127 || cp == '\u00a7') return false;
        insert(new String(Character.toChars(cp)));
        return true;
    }

    @Override public boolean method_25404(class_11908 e) {
        if (!editable()) return false;
        // Only these keys are handled here, with no selection, Shift or Ctrl combinations;
        // Minecraft's EditBox also does select-all, copy, cut, paste and word jumps.
        switch (e.comp_4795()) {
            case 259 -> delete(value.offsetByCodePoints(cursor, cursor > 0 ? -1 : 0), cursor);   // Backspace
            case 261 -> delete(cursor, value.offsetByCodePoints(cursor, cursor < value.length() ? 1 : 0)); // Delete
            case 262 -> cursor = value.offsetByCodePoints(cursor, cursor < value.length() ? 1 : 0); // Right
            case 263 -> cursor = value.offsetByCodePoints(cursor, cursor > 0 ? -1 : 0);              // Left
            case 268 -> cursor = 0;                // Home
            case 269 -> cursor = value.length();   // End
            default -> { return false; }
        }
        return true;
    }

    /** A click puts the cursor at the clicked character. */
    @Override protected void method_25348(class_11909 e, boolean doubleClick) {
        int x = (int) e.comp_4798() - textX();
        cursor = font.method_27523(value, x).length();
    }

    private int textX() { return method_46426() + (bordered ? 4 : 0); }

    @Override protected void method_48579(class_332 g, int mx, int my, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        if (bordered) {
            g.method_25294(x, y, x + w, y + h, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
        }
        int tx = textX(), ty = bordered ? y + (h - 8) / 2 : y, inner = bordered ? w - 8 : w;
        // the start scrolls so the cursor stays in view
        int start = 0;
        while (start < cursor && font.method_1727(value.substring(start, cursor)) > inner) start = value.offsetByCodePoints(start, 1);
        String shown = font.method_27523(value.substring(start), inner);
        if (value.isEmpty() && hint != null && !method_25370()) g.method_51439(font, hint, tx, ty, 0xFF707070, true);
        else g.method_51433(font, shown, tx, ty, field_22763 ? 0xFFE0E0E0 : 0xFF707070, true);
        // The cursor is drawn on every focused frame, unlike Minecraft's EditBox, where it blinks.
        if (method_25370() && cursor - start <= shown.length()) {
            int cx = tx + font.method_1727(value.substring(start, cursor));
            g.method_25294(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }

    @Override public String toString() { return super.toString() + " value \"" + value + "\"" + (method_25370() ? " focused" : ""); }
}
