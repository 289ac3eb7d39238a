// Stand-in for Minecraft 1.21.10's Axis (intermediary class_7833): not the real thing.
package net.minecraft;

import org.joml.Quaternionf;

/**
 * Only XP and YP exist here; the game's Axis also has XN, YN, ZN and ZP.
 */
public interface class_7833 {
    /** XP */
    class_7833 field_40714 = a -> new Quaternionf().rotationX(a);
    /** YP */
    class_7833 field_40716 = a -> new Quaternionf().rotationY(a);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
