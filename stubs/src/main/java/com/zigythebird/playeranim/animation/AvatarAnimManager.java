// Stand-in for player-animation-library's AvatarAnimManager (one avatar's layer stack): not the real thing.
package com.zigythebird.playeranim.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** Host side: {@link #of}, {@link #tickAll}, {@link #pose}. */
public class AvatarAnimManager {
    public static final List<String> BONES = List.of("body", "head", "torso", "right_arm", "left_arm", "right_leg", "left_leg");
    private static final Map<class_11890, AvatarAnimManager> MANAGERS = new WeakHashMap<>();

    private final class_11890 avatar;
    /** The registered layers in ascending priority. */
    private final Map<class_2960, IAnimation> layers = new LinkedHashMap<>();
    private float tickDelta = 1f;

    private AvatarAnimManager(class_11890 avatar) {
        this.avatar = avatar;
        for (PlayerAnimationFactory.Entry e : PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories) {
            layers.put(e.id(), e.factory().invoke(avatar));
        }
    }

    /** The avatar's manager; its layers are created from the registered factories on first access. */
    public static AvatarAnimManager of(class_11890 avatar) {
        AvatarAnimManager m = MANAGERS.get(avatar);
        if (m == null) MANAGERS.put(avatar, m = new AvatarAnimManager(avatar));
        return m;
    }

    public class_11890 getAvatar() { return avatar; }

    /** Partial tick of the last {@link #pose}. */
    public float getTickDelta() { return tickDelta; }

    public IAnimation get(class_2960 id) { return layers.get(id); }

    /** Host side, once per client tick: every avatar in the level ticks its layers in priority order. */
    public static void tickAll() {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        AnimationData data = new AnimationData(1f, false);
        for (class_1297 e : level.method_18112()) {
            if (e instanceof class_11890 a) for (IAnimation l : of(a).layers.values()) l.tick(data);
        }
    }

    /**
     * Host side, when the avatar is drawn: sets every layer up, then passes each bone, starting from rest,
     * through the active layers in priority order; returns the final transforms.
     */
    public List<PlayerAnimBone> pose(float partialTick, boolean firstPersonPass) {
        tickDelta = partialTick;
        AnimationData data = new AnimationData(partialTick, firstPersonPass);
        for (IAnimation l : layers.values()) l.setupAnim(data);
        List<PlayerAnimBone> out = new ArrayList<>();
        for (String name : BONES) {
            PlayerAnimBone b = new PlayerAnimBone(name);
            for (IAnimation l : layers.values()) if (l.isActive()) b = l.get3DTransform(b);
            out.add(b);
        }
        return out;
    }
}
