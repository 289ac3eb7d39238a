// Stand-in for player-animation-library's AbstractFadeModifier: not the real thing.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.easing.EasingType;

public abstract class AbstractFadeModifier {
    /** Weight 0..1 of the new animation, ticks after it started. */
    public abstract float getAlpha(String boneName, float ticks);

    public static AbstractFadeModifier standardFadeIn(int length, EasingType easing) {
        return new AbstractFadeModifier() {
            @Override
            public float getAlpha(String boneName, float ticks) {
                return length <= 0 ? 1f : easing.apply(Math.min(1f, Math.max(0f, ticks / length)));
            }
        };
    }
}
