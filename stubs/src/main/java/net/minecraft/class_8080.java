// Stand-in for Minecraft 1.21.10's WalkAnimationState (intermediary class_8080): not the real thing.
package net.minecraft;

/** Limb swing speed; the host sets speed (nothing walks by itself here). */
public class class_8080 {
    /**
     * No limb position is kept, unlike the game's walk animation state.
     */
    public float speed, speedOld;

    /** speed(partialTick) */
    public float method_48570(float pt) { return speedOld + (speed - speedOld) * pt; }
}
