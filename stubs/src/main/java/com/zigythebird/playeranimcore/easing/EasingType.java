// Stand-in for player-animation-library's EasingType: not the real thing.
package com.zigythebird.playeranimcore.easing;

public enum EasingType {
    /**
     * This stub defines only two easing curves, while the real EasingType offers many more, such
     * as linear and the in, out and in-out forms of several curve families.
     */
    EASE_OUT_SINE, EASE_IN_OUT_SINE;

    /** t in 0..1 to eased 0..1. */
    public float apply(float t) {
        return this == EASE_OUT_SINE ? (float) Math.sin(t * Math.PI / 2) : (float) (1 - Math.cos(Math.PI * t)) / 2;
    }
}
