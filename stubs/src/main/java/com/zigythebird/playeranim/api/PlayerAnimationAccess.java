// Stand-in for player-animation-library's PlayerAnimationAccess: not the real thing.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.class_11890;
import net.minecraft.class_2960;

public final class PlayerAnimationAccess {
    private PlayerAnimationAccess() {}

    /** The avatar's layer registered under id (the avatar's layers are made on first access); null if none. */
    public static IAnimation getPlayerAnimationLayer(class_11890 avatar, class_2960 id) {
        return AvatarAnimManager.of(avatar).get(id);
    }
}
