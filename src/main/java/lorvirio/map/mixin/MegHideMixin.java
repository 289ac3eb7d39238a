/*
 * Stops the entity renderer from drawing class_8113.class_8122 display entities that
 * FrostHand.hideMeg selects, by answering the visibility check with false before it runs.
 */
package lorvirio.map.mixin;

import lorvirio.map.FrostHand;

import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_8113;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 在实体层隐藏显示实体：FrostHand.hideMeg 判定为真时不渲染 */
@Mixin(class_898.class)
public class MegHideMixin {

    /**
     * Cancelling at HEAD skips the frustum test entirely; entities that are not matched fall
     * through to the normal check.
     */
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private <E extends class_1297> void lorvirio$hideFloatingFrost(
            E entity, class_4604 frustum, double cx, double cy, double cz,
            CallbackInfoReturnable<Boolean> cir) {
        // The Object cast lets instanceof test the generic E against a type outside its bound.
        if ((Object) entity instanceof class_8113.class_8122 d && FrostHand.hideMeg(d)) {
            cir.setReturnValue(false);
        }
    }
}
