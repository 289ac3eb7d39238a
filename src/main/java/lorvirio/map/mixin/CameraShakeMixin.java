package lorvirio.map.mixin;

import lorvirio.map.FrostFp;

import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frost first-person camera shake, applied to the view pose once the hooked
 * camera step has run.
 */
@Mixin(class_757.class)
public class CameraShakeMixin {

	/**
	 * At RETURN, so the shake is applied on top of the transforms the hooked method has already
	 * put on ps.
	 */
	@Inject(method = "method_3198", at = @At("RETURN"))
	private void lorvirio$frostShake(class_4587 ps, float partialTick, CallbackInfo ci) {
		FrostFp.applyShake(ps, partialTick);
	}
}
