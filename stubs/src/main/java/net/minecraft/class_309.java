// Stand-in for Minecraft 1.21.10's KeyboardHandler (intermediary class_309): not the real thing.
package net.minecraft;

public class class_309 {
    // keyPress(window, action, event): action 1 press, 0 release. Keeps the window's held keys and,
    // with no screen open, presses and clicks the key mappings (a release always lets them go).
    // The host runner hands the open screen its key events itself.
    public void method_1466(long window, int action, class_11908 e) {
        // F1, the F3 debug combinations and the other keys the game's handler acts on itself are
        // not handled here.
        class_310 mc = class_310.method_1551();
        class_3675.class_306 key = e.comp_4795() == -1
                ? class_3675.class_307.field_1671.method_1447(e.comp_4796())
                : class_3675.class_307.field_1668.method_1447(e.comp_4795());
        if (action == 0) {
            mc.method_22683().keysDown.remove(e.comp_4795());
            class_304.method_1416(key, false);
        } else {
            mc.method_22683().keysDown.add(e.comp_4795());
            if (mc.field_1755 == null) {
                class_304.method_1416(key, true);
                if (action == 1) class_304.method_1420(key);
            }
        }
    }
}
