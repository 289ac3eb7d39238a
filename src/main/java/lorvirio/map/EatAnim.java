/*
 * Poses the head and arms in third person while eating or showcasing, and draws the showcase item.
 * register() adds the animation layer factory under LAYER at PRIORITY and attaches a ShowcaseLayer
 * to each class_1007 renderer. Layer's tick moves a 0–1 blend weight from the Eating and Showcase
 * state, and get3DTransform blends arm bones toward a target pose and adds a head dip by that
 * weight. lastStyle and lastShow keep the last pose while the weight eases out after the source
 * ends.
 */
package lorvirio.map;

import com.zigythebird.playeranim.accessors.IAvatarAnimationState;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_591;

/**
 * Third-person eating and showcase posture. A player-animation layer poses only the head and the
 * two arms while eating or while a showcase item is shown, leaving every other bone untouched.
 *
 * - Hand foods:  the right arm is raised and bent toward the mouth, the left arm stays low.
 *   - Bowls:       both arms hold at the chest while the head dips.
 */
final class EatAnim {

    static final class_2960 LAYER = class_2960.method_60655("lorvirio", "eat");
    private static final int PRIORITY = 1550;

    private EatAnim() {
    }

    static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, PRIORITY, Layer::new);
        // The callback runs for each living-entity renderer, and only class_1007 renderers get the
        // layer.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, ctx) -> {
            if (renderer instanceof class_1007<?> pr) {
                // The cast goes through Object because pr's generic types are wildcards.
                @SuppressWarnings("unchecked") class_3883<class_10055, class_591> cast =
                        (class_3883<class_10055, class_591>) (Object) pr;
                helper.register(new ShowcaseLayer(cast));
            }
        });
    }

    /**
     * Submits the showcase item for the third-person player model; skipped in the first-person pass.
     */
    static final class ShowcaseLayer extends class_3887<class_10055, class_591> {

        ShowcaseLayer(class_3883<class_10055, class_591> parent) {
            super(parent);
        }

        @Override
        public void method_4199(class_4587 matrices, class_11659 queue, int light,
                                class_10055 state, float limbAngle, float limbDistance) {
            // Skips states without the accessor and the first-person pass; the avatar and tick
            // delta come from the animation manager.
            if (!(state instanceof IAvatarAnimationState a) || a.playerAnimLib$isFirstPersonPass()) {
                return;
            }
            AvatarAnimManager mgr = a.playerAnimLib$getAnimManager();
            if (mgr == null) {
                return;
            }
            class_11890 avatar = mgr.getAvatar();
            if (Showcase.of(avatar) == null) {
                return;
            }
            Showcase.submitThirdPerson(matrices, queue, light, avatar,
                    this.method_17165(), mgr.getTickDelta());
        }
    }

    static final class Layer implements IAnimation {
        private final class_11890 avatar;
        /**
         * Starts at 1 so that, before the first setupAnim, interpolation uses w directly.
         */
        private float partial = 1f;
        /**
         * w is this tick's blend weight and wPrev the previous tick's; rendering interpolates
         * between them by partial.
         */
        private float w;
        private float wPrev;
        private Eating.Style lastStyle;
        // Whether the showcase pose was active; kept while easing out.
        private boolean lastShow;

        Layer(class_11890 avatar) {
            this.avatar = avatar;
        }

        private Eating.Style style() {
            return avatar == null ? null : Eating.eating(avatar);
        }

        private boolean show() {
            return Showcase.of(avatar) != null;
        }

        @Override
        public void tick(AnimationData data) {
            Eating.Style now = style();
            boolean showNow = show();
            if (now != null) {
                lastStyle = now;
            }
            // Stays true during ease-out from showcasing, but clears once eating starts or w
            // reaches zero.
            lastShow = showNow || (lastShow && now == null && w > 0f);
            wPrev = w;
            float target = (now == null && !showNow) ? 0f : 1f;
            // Ease in over three ticks, out over four.
            w = (target > w) ? Math.min(target, w + 1f / 3f) : Math.max(target, w - 0.25f);
            // Cleared at zero so the next start does not reuse an old style or pose.
            if (w <= 0f) {
                lastStyle = null;
                lastShow = false;
            }
        }

        @Override
        public void setupAnim(AnimationData data) {
            partial = data.getPartialTick();
        }

        @Override
        public boolean isActive() {
            // Active while easing, eating or showing.
            return w > 0f || wPrev > 0f || style() != null || show();
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // For example, wPrev 1/3, w 2/3 and partial 0.5 give t = 0.5.
            float t = class_3532.method_16439(partial, wPrev, w);
            if (t <= 0f || avatar == null) {
                return bone;
            }
            String n = bone.getName();
            // Fall back to the last showing state and style while easing out.
            boolean showing = show() || (lastShow && lastStyle == null);
            Eating.Style st = style() != null ? style() : lastStyle;
            float mouth = 0f;
            float nod = 0f;
            // mouth and nod stay 0 unless a style is active and method_6115 is true, which leaves
            // arms at their start values.
            if (!showing && st != null && avatar.method_6115()) {
                float p = Eating.progress(avatar, partial);
                mouth = Eating.mouth(p);
                nod = Eating.nod(p);
            }
            // Target arm pose: rx/ry/rz rotation, bend = elbow bend.
            float vx, vy, vz, bend;
            switch (n) {
                case "right_arm" -> {
                    if (showing) {
                        vx = -0.72f;
                        vy = -0.38f;
                        vz = 0f;
                        bend = 0.55f;
                    } else if (st == Eating.Style.HAND) {
                        // mouth picks the pose between two ends, e.g. mouth 0.5 gives vx = -1.1,
                        // halfway from -0.55 to -1.65.
                        vx = class_3532.method_16439(mouth, -0.55f, -1.65f);
                        vy = class_3532.method_16439(mouth, -0.15f, -0.62f);
                        vz = 0f;
                        bend = class_3532.method_16439(mouth, 0.5f, 1.9f);
                    } else if (st == Eating.Style.BOWL) {
                        vx = class_3532.method_16439(mouth, -0.95f, -1.45f);
                        vy = -0.45f;
                        vz = 0f;
                        bend = class_3532.method_16439(mouth, 1.0f, 1.55f);
                    } else {
                        // Other styles: fixed hold in front.
                        vx = -0.95f;
                        vy = -0.35f;
                        vz = 0f;
                        bend = 1.05f;
                    }
                }
                case "left_arm" -> {
                    if (showing) {
                        vx = -0.72f;
                        vy = 0.38f;
                        vz = 0f;
                        bend = 0.55f;
                    } else if (st == Eating.Style.HAND) {
                        // Free arm stays low.
                        vx = -0.25f;
                        vy = 0.1f;
                        vz = -0.05f;
                        bend = 0.35f;
                    } else if (st == Eating.Style.BOWL) {
                        vx = class_3532.method_16439(mouth, -0.95f, -1.45f);
                        vy = 0.45f;
                        vz = 0f;
                        bend = class_3532.method_16439(mouth, 1.0f, 1.55f);
                    } else {
                        // In other styles the left arm follows mouth, while the right arm holds a
                        // fixed pose.
                        vx = class_3532.method_16439(mouth, -0.85f, -1.7f);
                        vy = class_3532.method_16439(mouth, 0.25f, 0.6f);
                        vz = 0f;
                        bend = class_3532.method_16439(mouth, 0.8f, 1.9f);
                    }
                }
                case "head" -> {
                    // Head tilts down, plus a small nod on each bite.
                    float dip = showing ? 0.38f
                                        : (st == Eating.Style.BOWL) ? 0.12f * mouth
                                          : (st == Eating.Style.PLATE) ? 0.18f : 0f;
                    // The head rotation adds to the incoming rotX rather than replacing it, scaled
                    // by t; showcasing at t = 1 adds 0.38.
                    bone.rotX += (dip + 0.14f * nod) * t;
                    return bone;
                }
                default -> {
                    return bone;
                }
            }
            // Arms blend from the incoming pose toward the target by t, and are fully replaced at
            // t = 1.
            bone.rotX = class_3532.method_16439(t, bone.rotX, vx);
            bone.rotY = class_3532.method_16439(t, bone.rotY, vy);
            bone.rotZ = class_3532.method_16439(t, bone.rotZ, vz);
            bone.bend = class_3532.method_16439(t, bone.bend, bend);
            return bone;
        }
    }
}
