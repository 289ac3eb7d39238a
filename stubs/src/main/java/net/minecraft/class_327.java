// Stand-in for Minecraft 1.21.10's Font (intermediary class_327): not the real thing.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One java.awt font (logical "SansSerif", 8 GUI pixels; it shows Chinese wherever fontconfig has a CJK
 * font). Widths are the drawn glyphs' advances; "§x" codes in strings set the style as in vanilla.
 */
public class class_327 {
    private static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private final Map<Integer, Float> adv = new HashMap<>();

    public class_327() {}

    private float advance(int cp, class_2583 st) {
        float a = adv.computeIfAbsent(cp, c -> (float) AWT.getStringBounds(new String(Character.toChars(c)), FRC).getWidth());
        return Boolean.TRUE.equals(st.bold) ? a + 1 : a;
    }

    /** The glyphs of a sequence, flattened. */
    private record Glyphs(int[] cps, class_2583[] sts, int n) {
        static Glyphs of(class_5481 seq) {
            List<Integer> c = new ArrayList<>();
            List<class_2583> s = new ArrayList<>();
            seq.accept((i, st, cp) -> { c.add(cp); s.add(st); return true; });
            return new Glyphs(c.stream().mapToInt(Integer::intValue).toArray(), s.toArray(new class_2583[0]), c.size());
        }

        class_5481 slice(int from, int to) {
            return sink -> {
                for (int k = from; k < to; k++) if (!sink.accept(k - from, sts[k], cps[k])) return false;
                return true;
            };
        }
    }

    private float width(Glyphs g, int from, int to) {
        float w = 0;
        for (int k = from; k < to; k++) w += advance(g.cps[k], g.sts[k]);
        return w;
    }

    /** width(String) */
    public int method_1727(String s) { return method_30880(class_5481.formatted(s, class_2583.field_24360)); }

    /** width(FormattedText) */
    public int method_27525(class_5348 t) { return method_30880(class_5481.of(t)); }

    /** width(FormattedCharSequence) */
    public int method_30880(class_5481 seq) {
        Glyphs g = Glyphs.of(seq);
        return (int) Math.ceil(width(g, 0, g.n));
    }

    /** plainSubstrByWidth(String, maxWidth): the longest start that fits. */
    public String method_27523(String s, int max) {
        float[] w = {0};
        int[] end = {s.length()};
        class_5481.formatted(s, class_2583.field_24360).accept((i, st, cp) -> {
            w[0] += advance(cp, st);
            if (w[0] > max) { end[0] = i; return false; }
            return true;
        });
        return s.substring(0, end[0]);
    }

    /** split(FormattedText, maxWidth): lines broken at newlines, else at the last space, else mid-word. */
    public List<class_5481> method_1728(class_5348 text, int max) {
        Glyphs g = Glyphs.of(class_5481.of(text));
        List<class_5481> lines = new ArrayList<>();
        int start = 0, space = -1;
        float w = 0;
        for (int i = 0; i < g.n; i++) {
            int cp = g.cps[i];
            if (cp == '\n') { lines.add(g.slice(start, i)); start = i + 1; space = -1; w = 0; continue; }
            float a = advance(cp, g.sts[i]);
            if (w + a > max && i > start) {
                if (space >= start) { lines.add(g.slice(start, space)); start = space + 1; }
                else { lines.add(g.slice(start, i)); start = i; }
                space = -1;
                w = width(g, start, i);
            }
            if (cp == ' ') space = i;
            w += a;
        }
        lines.add(g.slice(start, g.n));
        return lines;
    }

    /** Host side (GuiGraphics): draws at the current transform; the text's own colour wins, the alpha is the caller's. */
    void draw(Graphics2D g2, class_5481 seq, float x, float y, int argb, boolean shadow) {
        g2.setFont(AWT);
        if (shadow) pass(g2, seq, x + 1, y + 1, argb, true);
        pass(g2, seq, x, y, argb, false);
    }

    private void pass(Graphics2D g2, class_5481 seq, float x, float y, int argb, boolean dim) {
        float[] cx = {x};
        seq.accept((i, st, cp) -> {
            int rgb = st.color == null ? argb : st.color;
            if (dim) rgb = rgb >> 2 & 0x3F3F3F;   // the shadow is the colour at a quarter
            g2.setColor(new Color(argb & 0xFF000000 | rgb & 0xFFFFFF, true));
            String glyph = new String(Character.toChars(cp));
            g2.drawString(glyph, cx[0], y + 7);
            if (Boolean.TRUE.equals(st.bold)) g2.drawString(glyph, cx[0] + 1, y + 7);
            cx[0] += advance(cp, st);
            return true;
        });
    }
}
