// Stand-in for Minecraft 1.21.10's MutableComponent (intermediary class_5250): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * No equals or hashCode here, so two components with the same contents, style and siblings are
 * unequal; vanilla compares all three.
 */
public class class_5250 implements class_2561 {
    private final class_7417 contents;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    public class_5250(class_7417 contents) { this.contents = contents; }

    @Override public class_7417 method_10851() { return contents; }
    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }

    /** setStyle */
    public class_5250 method_10862(class_2583 s) { style = s; return this; }
    /** append */
    public class_5250 method_10852(class_2561 c) { siblings.add(c); return this; }
    /** append(String) */
    public class_5250 method_27693(String s) { return method_10852(class_2561.method_43470(s)); }
    /** withStyle(UnaryOperator) */
    public class_5250 method_27694(UnaryOperator<class_2583> op) { return method_10862(op.apply(style)); }
    /** withStyle(Style) */
    public class_5250 method_27696(class_2583 s) { return method_10862(s.applyTo(style)); }
    /** withStyle(ChatFormatting) */
    public class_5250 method_27692(class_124 f) { return method_10862(style.applyFormat(f)); }
    /** withColor(int) */
    public class_5250 method_54663(int rgb) { return method_10862(style.method_36139(rgb)); }

}
