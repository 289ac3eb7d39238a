// Stand-in for Minecraft 1.21.10's TooltipFlag (intermediary class_1836): not the real thing.
package net.minecraft;

public interface class_1836 {
    /** NORMAL */
    class_1836 field_41071 = () -> false;

    /** isAdvanced */
    boolean method_8035();
}
