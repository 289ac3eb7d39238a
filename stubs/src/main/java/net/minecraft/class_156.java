// Stand-in for Minecraft 1.21.10's Util (intermediary class_156): not the real thing.
package net.minecraft;

public class class_156 {
    /** getMillis: monotonic milliseconds. */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }
}
