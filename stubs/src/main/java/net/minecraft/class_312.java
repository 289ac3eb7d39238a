// Stand-in for Minecraft 1.21.10's MouseHandler (intermediary class_312): not the real thing.
package net.minecraft;

public class class_312 {
    public double xpos, ypos;          // cursor in window pixels (GUI coordinates times the GUI scale)
    public boolean mouseGrabbed;

    public double method_1603() { return xpos; }
    public double method_1604() { return ypos; }

    // releaseMouse
    public void method_1610() { mouseGrabbed = false; }

    // onButton(window, button, action): with no screen open, presses and clicks the key mappings
    // bound to that mouse button (a release always lets them go). Screens get clicks from the runner.
    public void method_1601(long window, class_11910 button, int action) {
        class_3675.class_306 key = class_3675.class_307.field_1672.method_1447(button.comp_4801());
        if (action == 0) {
            class_304.method_1416(key, false);
        } else if (class_310.method_1551().field_1755 == null) {
            class_304.method_1416(key, true);
            class_304.method_1420(key);
        }
    }
}
