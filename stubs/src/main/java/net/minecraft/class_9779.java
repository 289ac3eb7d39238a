// Stand-in for Minecraft 1.21.10's DeltaTracker (intermediary class_9779): not the real thing.
package net.minecraft;

/** The host makes one as a lambda: {@code ignored -> partialTick}. */
@FunctionalInterface
public interface class_9779 {
    /** getGameTimeDeltaPartialTick(runsNormally) */
    float method_60637(boolean runsNormally);
}
