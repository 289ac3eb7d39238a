package lorvirio.map.mixin;

import lorvirio.map.EspuiSignal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Iris counterpart of FogRendererMixin: while the ESPUI window is open,
 * Iris's `isEyeInWater` answer of 1 becomes 0. Optional; does nothing when
 * Iris is absent.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
public abstract class IrisEyeInWaterMixin {

	@Inject(method = "isEyeInWater", at = @At("RETURN"), cancellable = true, require = 0)
	private static void fp$airInEspuiWindow(CallbackInfoReturnable<Integer> cir) {
		// Only the value 1 is rewritten; every other value passes through unchanged.
		if (cir.getReturnValueI() == 1 && EspuiSignal.windowOpen()) {
			cir.setReturnValue(0);
		}
	}
}
