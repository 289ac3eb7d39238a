/*
 * Feeds bend values from the player-animation library into the player model's limbs and their
 * outer layers. At the start of each pose update, all eight limb and layer parts are reset, the
 * second-bend store is cleared, and the rigidity flags are recomputed from equipment. After the
 * library's pal$updatePart sets a bone, that bone's bend is copied through BendPart to the
 * matching limb and its outer layer, and rigid limbs get zero. Because the reset comes first, a
 * part the library leaves untouched in an update keeps no bend from the previous one.
 */
package lorvirio.map.mixin;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import lorvirio.map.BendMesh;
import lorvirio.map.BendPart;
import lorvirio.map.PoseGuard;
import lorvirio.map.SkinLayersCompat;

import net.minecraft.class_10055;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 把动画骨骼的 bend 写进手臂、腿及其外层部件。
 */
@Mixin(value = class_591.class, priority = 2100)
public abstract class PlayerModelBendMixin {

    @Shadow @Final public class_630 field_3484;
    @Shadow @Final public class_630 field_3486;
    @Shadow @Final public class_630 field_3482;
    @Shadow @Final public class_630 field_3479;

    /**
     * Set in resetBend and read in applyBend; when true, the arm bend of this update is forced to
     * 0.
     */
    @Unique private boolean lorvirio$rigidArms;
    @Unique private boolean lorvirio$rigidLegs;

    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("HEAD"))
    private void lorvirio$resetBend(class_10055 renderState, CallbackInfo ci) {
        class_591 self = (class_591) (Object) this;
        BendPart.reset(self.field_3401); BendPart.reset(self.field_27433);
        BendPart.reset(self.field_3392); BendPart.reset(self.field_3397);
        BendPart.reset(field_3486); BendPart.reset(field_3484);
        BendPart.reset(field_3479); BendPart.reset(field_3482);
        // Empties the second-bend values that the leg branch later reads through ankTake.
        BendMesh.ankClear();
        // 装备可中途更换，刚性每帧按 shaderArmor 重算
        lorvirio$rigidArms = BendMesh.shaderArmor(renderState.field_53418);
        // Legs are rigid if either of the two equipment fields qualifies.
        lorvirio$rigidLegs = BendMesh.shaderArmor(renderState.field_53419)
                || BendMesh.shaderArmor(renderState.field_53420);
    }

    /**
     * require = 0 lets the mixin apply even when pal$updatePart is not present; this hook then
     * never runs.
     */
    @SuppressWarnings("target")
    @Inject(method = "pal$updatePart", at = @At("RETURN"), remap = false, require = 0)
    private void lorvirio$applyBend(AvatarAnimManager self, class_630 part,
                                     PlayerAnimBone bone, CallbackInfo ci) {
        class_591 model = (class_591) (Object) this;
        // Leaves the part untouched when PoseGuard.part reports it.
        if (PoseGuard.part(part, "PAL 骨頭")) return;
        float alpha = bone.getBend();
        if (part == model.field_3401 || part == model.field_27433) {
            // A rigid arm still goes through BendPart.arm with 0, so any earlier bend on it is
            // overwritten.
            if (lorvirio$rigidArms) alpha = 0f;
            class_630 sleeve = part == model.field_3401 ? field_3486 : field_3484;
            BendPart.arm(part, alpha); BendPart.arm(sleeve, alpha);
            // dropMesh is called on the outer layer only when it actually bends.
            if (alpha != 0f) SkinLayersCompat.dropMesh(sleeve);
        } else if (part == model.field_3392 || part == model.field_3397) {
            // ankTake gets index 0 for field_3392 and 1 for field_3397, and it runs before the
            // rigid check, so it is called for rigid legs too.
            float ank = BendMesh.ankTake(part == model.field_3392 ? 0 : 1, alpha);
            class_630 leg = part == model.field_3392 ? field_3479 : field_3482;
            if (lorvirio$rigidLegs) { alpha = 0f; ank = 0f; }
            BendPart.leg(part, alpha, ank); BendPart.leg(leg, alpha, ank);
            // dropMesh runs when either bend is non-zero; after the rigid override, both are 0.
            if (alpha != 0f || ank != 0f) SkinLayersCompat.dropMesh(leg);
        }
    }
}
