package lorvirio.map.mixin;

import lorvirio.map.EspuiSignal;

import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the ESPUI window is open, a camera in water reports air instead,
 * so no underwater fog is applied. Other camera fluids keep their real
 * answer.
 */
@Mixin(class_758.class)
public abstract class FogRendererMixin {

	@Inject(method = "method_71652", at = @At("RETURN"), cancellable = true)
	private void fp$airFogInEspuiWindow(class_4184 camera,
			CallbackInfoReturnable<class_5636> cir) {
		// Checked at RETURN, so the vanilla answer is always computed first and only replaced.
		// Every other result passes through.
		if (cir.getReturnValue() == class_5636.field_27886
				&& EspuiSignal.windowOpen()) {
			cir.setReturnValue(class_5636.field_60563);
		}
	}
}
