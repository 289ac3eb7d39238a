// Stand-in for player-animation-library's AnimationData: not the real thing.
package com.zigythebird.playeranimcore.animation;

public class AnimationData {
    private final float partialTick;
    private final boolean firstPersonPass;

    public AnimationData(float partialTick, boolean firstPersonPass) {
        this.partialTick = partialTick;
        this.firstPersonPass = firstPersonPass;
    }

    public float getPartialTick() { return partialTick; }

    public boolean isFirstPersonPass() { return firstPersonPass; }
}
