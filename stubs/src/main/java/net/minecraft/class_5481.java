// Stand-in for Minecraft 1.21.10's FormattedCharSequence (intermediary class_5481): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Visual-order text. {@link #accept} yields every code point with its resolved style, in order
 * (this is how the Font stand-in reads text and colours); {@link #text} collects the plain string.
 */
@FunctionalInterface
public interface class_5481 {
    /** Walks the code points; returns false when the sink stopped early. */
    boolean accept(class_5224 sink);

    /** Host side: a string with its § codes applied as vanilla's StringDecomposer.iterateFormatted does. */
    static class_5481 formatted(String text, class_2583 base) {
        return sink -> {
            class_2583 style = base;
            for (int i = 0; i < text.length(); ) {
                char ch = text.charAt(i);
                if (ch == '\u00a7') {
                    if (i + 1 >= text.length()) break;
                    class_124 f = class_124.method_544(text.charAt(i + 1));
                    if (f != null) style = f == class_124.field_1070 ? base : style.applyLegacyFormat(f);
                    i += 2;
                    continue;
                }
                // A lone surrogate is passed on as its own code point here, whereas vanilla's
                // StringDecomposer substitutes U+FFFD for it.
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** Host side: FormattedText in visual order (vanilla Language.getVisualOrder): its styled pieces, § codes applied. */
    static class_5481 of(class_5348 text) {
        List<class_5481> parts = new ArrayList<>();
        text.method_27658((s, t) -> { parts.add(formatted(t, s)); return Optional.empty(); }, class_2583.field_24360);
        return sink -> {
            for (class_5481 p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }

    /** Host side: the plain text of a sequence. */
    static String text(class_5481 seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((i, s, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
