// Stand-in for Minecraft 1.21.10's ChatComponent (intermediary class_338): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private final class_310 mc;
    /**
     * Nothing is ever dropped or wrapped here, unlike Minecraft's chat, which keeps at most 100
     * messages and splits them into width-wrapped lines, the lines that scrolling counts.
     */
    public final List<class_2561> messages = new ArrayList<>(); // every added message, oldest first (the runner prints them)
    public int scroll;                                          // lines scrolled up
    public double heightFocused = 1.0, heightUnfocused = 0.44366195797920227; // chat height settings

    public class_338(class_310 mc) { this.mc = mc; }

    // addMessage
    public void method_1812(class_2561 text) { messages.add(text); }

    // scrollChat: clamped to the lines above the page
    public void method_1802(int lines) { scroll = Math.max(0, Math.min(scroll + lines, messages.size() - method_1813())); }

    // resetChatScroll
    public void method_1820() { scroll = 0; }

    // getLinesPerPage: chat height over line height
    public int method_1813() {
        double h = mc.field_1755 instanceof class_408 ? heightFocused : heightUnfocused;
        return (int) Math.floor(h * 160.0 + 20.0) / method_44752();
    }

    // getLineHeight
    private int method_44752() { return (int) (9.0 * (mc.field_1690.method_42546().method_41753() + 1.0)); }

    // getWidth(width setting)
    public static int method_1806(double width) { return (int) Math.floor(width * 280.0 + 40.0); }
}
