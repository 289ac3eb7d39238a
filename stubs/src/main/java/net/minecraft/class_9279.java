// Stand-in for Minecraft 1.21.10's CustomData (intermediary class_9279): not the real thing.
package net.minecraft;

/** A compound tag kept as a copy. */
public final class class_9279 {
    private final class_2487 tag;

    private class_9279(class_2487 tag) { this.tag = tag; }

    /** of */
    public static class_9279 method_57456(class_2487 tag) { return new class_9279(tag.method_10553()); }
    /** isEmpty */
    public boolean method_57458() { return tag.method_33133(); }
    /** copyTag */
    public class_2487 method_57461() { return tag.method_10553(); }

    @Override public String toString() { return tag.toString(); }
}
