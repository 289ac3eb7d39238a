// Stand-in for Minecraft 1.21.10's MouseButtonEvent (intermediary class_11909): not the real thing.
package net.minecraft;

// x, y in GUI coordinates, and the button with its modifiers
public record class_11909(double comp_4798, double comp_4799, class_11910 comp_4800) {
    public int method_74245() { return comp_4800.comp_4801(); }
    public int comp_4797() { return comp_4800.comp_4797(); }
}
