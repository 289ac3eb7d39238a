package lorvirio.map.mixin;

import lorvirio.map.BendPart;

import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Straightens the hand before it is drawn: the rendered arm and two parts
 * of the player model get their bend reset first.
 */
@Mixin(class_1007.class)
public class AvatarRendererHandMixin {

	/**
	 * Runs at HEAD, so all three resets are in place before the hooked method does any of its own
	 * work on the arm.
	 */
	@Inject(method = "method_23205", at = @At("HEAD"))
	private void lorvirio$straightHand(class_4587 ps, class_11659 buf, int lightCoord,
			class_2960 skin, class_630 arm, boolean sleeve, CallbackInfo ci) {
		// The cast assumes method_4038 returns a class_591; any other model type fails here with a
		// ClassCastException.
		class_591 model = (class_591) (Object) ((class_922) (Object) this).method_4038();
		BendPart.reset(arm);
		BendPart.reset(model.field_3486);
		BendPart.reset(model.field_3484);
	}
}
