// Stand-in for Minecraft 1.21.10's RenderType (intermediary class_1921): not the real thing.
package net.minecraft;

/** A named render type with its texture (or null); used only as the key the counts are kept by. */
public class class_1921 {
    public final String name;
    public final class_2960 texture;

    public class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    @Override public String toString() { return texture == null ? name : name + "(" + texture + ")"; }
}
