// Stand-in for Minecraft 1.21.10's ItemEntity (intermediary class_1542): not the real thing.
package net.minecraft;

/** A dropped stack. */
public class class_1542 extends class_1297 {
    private final class_1799 stack;

    public class_1542(class_1937 level, double x, double y, double z, class_1799 stack) {
        super(class_1299.field_6052, level);
        method_5808(x, y, z, 0, 0);
        this.stack = stack;
    }

    /** getItem */
    public class_1799 method_6983() { return stack; }
}
