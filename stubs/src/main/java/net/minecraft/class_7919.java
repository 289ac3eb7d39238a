// Stand-in for Minecraft 1.21.10's Tooltip (intermediary class_7919): not the real thing.
package net.minecraft;

import java.util.List;

/**
 * Keeps only the message; the game's tooltip also holds narration text.
 */
public final class class_7919 {
    private final class_2561 message;

    private class_7919(class_2561 message) { this.message = message; }

    /** create(Component) */
    public static class_7919 method_47407(class_2561 message) { return new class_7919(message); }

    /** Host side: the lines, wrapped at 170 as in vanilla. */
    List<class_5481> lines(class_327 font) { return font.method_1728(message, 170); }
}
