// Stand-in for Minecraft 1.21.10's Gui, the HUD (intermediary class_329): not the real thing.
package net.minecraft;

public class class_329 {
    private final class_338 chat;
    public class_2561 overlayMessage;   // the action bar text
    public int overlayMessageTime;      // ticks it stays (the runner counts down)

    public class_329(class_310 mc) { chat = new class_338(mc); }

    public class_338 method_1743() { return chat; }

    // setOverlayMessage (action bar)
    public void method_1758(class_2561 text, boolean animateColor) {
        // Ignores animateColor, unlike Minecraft's Gui, which stores it to animate the action bar
        // colour.
        overlayMessage = text;
        overlayMessageTime = 60;
    }
}
