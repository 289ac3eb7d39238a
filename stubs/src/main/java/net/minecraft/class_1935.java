// Stand-in for Minecraft 1.21.10's ItemLike (intermediary class_1935): not the real thing.
package net.minecraft;

public interface class_1935 {
    /** asItem */
    class_1792 method_8389();
}
