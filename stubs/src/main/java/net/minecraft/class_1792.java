// Stand-in for Minecraft 1.21.10's Item (intermediary class_1792): not the real thing.
package net.minecraft;

import java.util.Map;

/** An item kind: its translation key and default components. */
public class class_1792 implements class_1935 {
    final String descriptionId;
    final Map<class_9331<?>, Object> components;

    class_1792(String descriptionId, Map<class_9331<?>, Object> components) {
        this.descriptionId = descriptionId;
        this.components = components;
    }

    @Override public class_1792 method_8389() { return this; }

    @Override public String toString() { return String.valueOf(class_1802.REGISTRY.method_10221(this)); }

    /** TooltipContext */
    public interface class_9635 {
        /** of(Level) */
        static class_9635 method_59528(class_1937 level) { return new class_9635() {}; }
    }
}
