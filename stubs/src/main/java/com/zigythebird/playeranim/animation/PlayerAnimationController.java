// Stand-in for player-animation-library's PlayerAnimationController: not the real thing.
package com.zigythebird.playeranim.animation;

import java.util.function.Consumer;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;
import net.minecraft.class_11890;
import net.minecraft.class_2960;

/**
 * A layer that plays animations from {@link PlayerAnimResources}: one played stays active for its length
 * (a looping one until stopped or replaced), fading in its pose over the fade modifier.
 */
public class PlayerAnimationController implements IAnimation {
    /** Asked each tick while nothing plays; the setter starts an animation, STOP discards it. */
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, AnimationData state, Consumer<class_2960> setter);
    }

    protected final class_11890 avatar;
    private final AnimationStateHandler handler;
    private PlayerAnimResources.Animation animation;
    private AbstractFadeModifier fade;
    private int ticks;
    private float partial = 1f;

    public PlayerAnimationController(class_11890 avatar, AnimationStateHandler handler) {
        this.avatar = avatar;
        this.handler = handler;
    }

    @Override
    public boolean isActive() { return animation != null; }

    public void stop() { animation = null; }

    /** false when no animation has that id. The fade always starts from the pose of the layers below. */
    public boolean replaceAnimationWithFade(AbstractFadeModifier fade, class_2960 id, boolean fadeFromNothing) {
        PlayerAnimResources.Animation a = PlayerAnimResources.getAnimation(id);
        if (a == null) return false;
        animation = a;
        this.fade = fade;
        ticks = 0;
        return true;
    }

    @Override
    public void tick(AnimationData data) {
        if (animation == null) {
            if (handler.handle(this, data, id -> replaceAnimationWithFade(null, id, true)) == PlayState.STOP) stop();
        } else if (++ticks >= animation.length() && !animation.loop()) {
            stop();
        }
    }

    @Override
    public void setupAnim(AnimationData data) { partial = data.getPartialTick(); }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        // Each bone holds one fixed pose for the whole run in this stub, so only the fade weight
        // changes over time; the real controller samples the animation's keyframes at the current
        // tick.
        float[] p = animation == null ? null : animation.pose().get(bone.getName());
        if (p == null) return bone;
        float w = fade == null ? 1f : fade.getAlpha(bone.getName(), ticks + partial);
        bone.rotX = mix(bone.rotX, p[0], w);
        bone.rotY = mix(bone.rotY, p[1], w);
        bone.rotZ = mix(bone.rotZ, p[2], w);
        bone.positionX = mix(bone.positionX, p[3], w);
        bone.positionY = mix(bone.positionY, p[4], w);
        bone.positionZ = mix(bone.positionZ, p[5], w);
        bone.bend = mix(bone.bend, p[6], w);
        return bone;
    }

    /** A missing (NaN) target leaves the value as it came in. */
    private static float mix(float from, float to, float w) { return Float.isNaN(to) ? from : from + (to - from) * w; }
}
