package lorvirio.map.mixin;

import lorvirio.map.BendMesh;
import lorvirio.map.BendPart;
import lorvirio.map.FrostHand;

import net.minecraft.class_10426;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Item-in-hand layer, two splices: hides the item FrostHand wants hidden in
 * the state's matching arm, and before the first pose rotation applies the
 * forearm bend of the holding arm so the item follows it.
 */
@Mixin(class_989.class)
public class ItemInHandForearmMixin {

    @Inject(method = "method_4192", at = @At("HEAD"), cancellable = true)
    private void lorvirio$hideFrostItem(class_10426 state, class_10444 item,
            class_1799 stack, class_1306 arm, class_4587 ps, class_11659 buf,
            int light, CallbackInfo ci) {
        // Only an item in the arm matching state.field_55303 can be hidden; the other arm's item
        // always renders.
        if (arm != state.field_55303) return;
        class_11890 holder = FrostHand.avatarOf(state);
        // When avatarOf returns null, nothing is hidden and the item renders normally.
        if (holder != null && FrostHand.hideHandItem(holder, stack)) ci.cancel();
    }

    /**
     * With ordinal 0, the bend goes in just before the first method_22907 call, so that rotation
     * and everything after it happen in the bent frame.
     */
    @Inject(method = "method_4192", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_4587;method_22907(Lorg/joml/Quaternionfc;)V",
            ordinal = 0))
    private void lorvirio$forearm(class_10426 state, class_10444 item,
            class_1799 stack, class_1306 arm, class_4587 ps, class_11659 buf,
            int light, CallbackInfo ci) {
        Object model = ((class_3887) (Object) this).method_17165();
        // Models that are not a class_572 get no forearm bend.
        if (!(model instanceof class_572<?> biped)) return;
        class_630 part = biped.method_2808(arm);
        float a = BendPart.alpha(part);
        // An alpha of 0 means no bend, so ps is left unchanged.
        if (a == 0) return;
        // The cast assumes every class_630 carries the BendPart interface, which supplies
        // lorvirio$bendCenter.
        BendMesh.forearm(ps, ((BendPart) part).lorvirio$bendCenter(), a);
    }
}
