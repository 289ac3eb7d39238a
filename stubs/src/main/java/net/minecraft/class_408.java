// Stand-in for Minecraft 1.21.10's ChatScreen (intermediary class_408): not the real thing.
package net.minecraft;

/** The input line at the bottom; Enter closes it (messages are posted by the runner's say command). */
public class class_408 extends class_437 {
    private final String initial;
    /** input */
    protected class_342 field_2382;

    public class_408(String initial, boolean draft) {
        super(class_2561.method_43470("Chat"));
        this.initial = initial;
    }

    @Override protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43470("Chat"));
        field_2382.method_1880(256);
        field_2382.method_1858(false);
        field_2382.method_1852(initial);
        method_48265(method_37063(field_2382));
    }

    @Override public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
        super.method_25394(g, mx, my, delta);
    }

    @Override public boolean method_25404(class_11908 e) {
        if (e.comp_4795() != 257 && e.comp_4795() != 335) return super.method_25404(e);
        // Enter and keypad Enter only close the screen; vanilla's ChatScreen first sends the typed
        // text as a chat message or command.
        field_22787.method_1507(null);
        return true;
    }

    /** mouseScrolled: scrolls the chat 7 lines a step. */
    @Override public boolean method_25401(double mx, double my, double sx, double sy) {
        int step = (int) Math.max(-1, Math.min(1, sy));
        field_22787.field_1705.method_1743().method_1802(step * 7);
        return true;
    }

    @Override public boolean method_25421() { return false; }
}
