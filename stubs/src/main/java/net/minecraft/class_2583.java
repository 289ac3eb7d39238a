// Stand-in for Minecraft 1.21.10's Style (intermediary class_2583): not the real thing.
package net.minecraft;

import java.util.Objects;

/** Immutable. The Font stand-in reads the public fields (null = inherit from the parent, unset). */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null);

    /**
     * This stub has no click event, hover event or shadow colour; vanilla Style also carries
     * these, compares them in equals and merges them in applyTo.
     */
    public final Integer color;            // RGB
    public final Boolean bold, italic, underlined, strikethrough, obfuscated;
    public final class_2960 font;          // null = default font
    public final String insertion;

    private class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                       Boolean obfuscated, class_2960 font, String insertion) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.obfuscated = obfuscated; this.font = font; this.insertion = insertion;
    }

    /** withColor(ChatFormatting): a format code (not a colour) clears the colour, as in vanilla. */
    public class_2583 method_10977(class_124 f) { return withColor(f == null ? null : f.method_532()); }
    /** withColor(int rgb) */
    public class_2583 method_36139(int rgb) { return withColor(rgb & 0xFFFFFF); }
    private class_2583 withColor(Integer c) { return new class_2583(c, bold, italic, underlined, strikethrough, obfuscated, font, insertion); }
    /** withBold */
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, strikethrough, obfuscated, font, insertion); }
    /** withItalic */
    public class_2583 method_10978(Boolean b) { return new class_2583(color, bold, b, underlined, strikethrough, obfuscated, font, insertion); }
    /** withInsertion */
    public class_2583 method_10975(String s) { return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, font, s); }
    /** getInsertion */
    public String method_10955() { return insertion; }

    /** applyFormat(ChatFormatting): reset gives EMPTY, a colour keeps the other attributes. */
    public class_2583 applyFormat(class_124 f) {
        return switch (f) {
            case field_1070 -> field_24360;
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1073 -> new class_2583(color, bold, italic, true, strikethrough, obfuscated, font, insertion);
            case field_1055 -> new class_2583(color, bold, italic, underlined, true, obfuscated, font, insertion);
            case field_1051 -> new class_2583(color, bold, italic, underlined, strikethrough, true, font, insertion);
            default -> method_10977(f);
        };
    }

    /** applyLegacyFormat (a § code): a colour also clears bold/italic/underline/strikethrough/obfuscated. */
    public class_2583 applyLegacyFormat(class_124 f) {
        if (!f.method_543()) return applyFormat(f);
        return new class_2583(f.method_532(), false, false, false, false, false, font, insertion);
    }

    /** applyTo(parent): this style's set attributes over the parent's. */
    public class_2583 applyTo(class_2583 p) {
        if (this == field_24360) return p;
        if (p == field_24360) return this;
        return new class_2583(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
                obfuscated != null ? obfuscated : p.obfuscated, font != null ? font : p.font,
                insertion != null ? insertion : p.insertion);
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(font, s.font) && Objects.equals(insertion, s.insertion);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, font, insertion); }
}
