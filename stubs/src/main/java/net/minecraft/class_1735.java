// Stand-in for Minecraft 1.21.10's Slot (intermediary class_1735): not the real thing.
package net.minecraft;

/** One slot of a menu: a container index and its position on the screen. */
public class class_1735 {
    private final class_1661 container;
    private final int index;
    /** x, y */
    public final int field_7873, field_7872;

    public class_1735(class_1661 container, int index, int x, int y) {
        this.container = container; this.index = index; field_7873 = x; field_7872 = y;
    }

    /** getItem */
    public class_1799 method_7677() { return container.method_5438(index); }
    /** isActive */
    public boolean method_7682() { return true; }
}
