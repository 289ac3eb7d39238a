// Stand-in for Minecraft 1.21.10's Display (intermediary class_8113): not the real thing.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    protected class_8113(class_1299<?> type, class_1937 level) { super(type, level); }

    /** ItemDisplay: shows one stack */
    public static class class_8122 extends class_8113 {
        private final class_1799 stack;

        /**
         * Takes the stack when built; the game's item display keeps it in synced entity data.
         */
        public class_8122(class_1937 level, class_1799 stack) {
            super(class_1299.field_42456, level);
            this.stack = stack;
        }

        /** getItemStack */
        public class_1799 method_48896() { return stack; }
    }
}
