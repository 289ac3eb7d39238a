// Stand-in for Minecraft 1.21.10's FormattedCharSink (intermediary class_5224): not the real thing.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    /** One code point at char index {@code index} with its style; false stops the walk. */
    boolean accept(int index, class_2583 style, int codePoint);
}
