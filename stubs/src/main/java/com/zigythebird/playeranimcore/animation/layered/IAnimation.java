// Stand-in for player-animation-library's IAnimation (an animation layer): not the real thing.
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public interface IAnimation {
    void tick(AnimationData data);

    void setupAnim(AnimationData data);

    boolean isActive();

    /** Takes the pose from the layers below and returns this layer's result. */
    PlayerAnimBone get3DTransform(PlayerAnimBone bone);
}
