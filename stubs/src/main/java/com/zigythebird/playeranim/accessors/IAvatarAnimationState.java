// Stand-in for player-animation-library's IAvatarAnimationState (its accessor on the avatar render state): not the real thing.
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.AvatarAnimManager;

public interface IAvatarAnimationState {
    AvatarAnimManager playerAnimLib$getAnimManager();

    boolean playerAnimLib$isFirstPersonPass();
}
