package lorvirio.map;

import java.util.List;

import net.minecraft.class_630;

/**
 * Bend accessors added to {@link class_630} by a mixin. Parts are cast to this
 * interface to reach them.
 */
public interface BendPart {
    /** Sets the bend centre and angle. */
    void lorvirio$setBend(float center, float alpha);

    /** The live bend angle (radians). */
    float lorvirio$bendAlpha();

    /** Sets the ankle plane Y and its angle. */
    void lorvirio$setAnk(float ankY, float ank);

    /** The bend centre (hinge Y in cube-local space). */
    float lorvirio$bendCenter();

    /** The part's cubes. */
    List<class_630.class_628> lorvirio$cubes();

    /** Arm bend about centre 4, with the angle negated. */
    static void arm(class_630 part, float bend) {
        ((BendPart) (Object) part).lorvirio$setBend(4.0f, -bend);
    }

    /** Leg bend with a straight ankle. */
    static void leg(class_630 part, float bend) {
        // emit skips the ankle step when the angle is 0, so the foot stays straight.
        leg(part, bend, 0.0f);
    }

    /** Leg bend about centre 6, with the ankle plane at 11 turned by {@code ank}. */
    static void leg(class_630 part, float bend, float ank) {
        ((BendPart) (Object) part).lorvirio$setBend(6.0f, bend);
        ((BendPart) (Object) part).lorvirio$setAnk(BendMesh.LEG_ANK_Y, ank);
    }

    /** Reset to the no-bend state (center 0, alpha 0, no ankle plane). */
    static void reset(class_630 part) {
        ((BendPart) (Object) part).lorvirio$setBend(0.0f, 0.0f);
        ((BendPart) (Object) part).lorvirio$setAnk(Float.NaN, 0.0f);
    }

    /** The live bend angle of {@code part}. */
    static float alpha(class_630 part) {
        // The cast throws ClassCastException if the part does not implement BendPart through the
        // mixin.
        return ((BendPart) (Object) part).lorvirio$bendAlpha();
    }
}
