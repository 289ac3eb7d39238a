package lorvirio.map.mixin;

import lorvirio.map.EspuiSignal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Iris report that the underwater overlay should render while the
 * ESPUI window is open. Optional; does nothing when Iris is absent.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class IrisUnderwaterOverlayMixin {

	@Inject(method = "shouldRenderUnderwaterOverlay", at = @At("RETURN"),
			cancellable = true, require = 0)
	private void fp$espuiCursor(CallbackInfoReturnable<Boolean> cir) {
		// Only turns false into true; an existing true is never touched, and nothing changes while
		// the window is closed.
		if (!cir.getReturnValueZ() && EspuiSignal.windowOpen()) {
			cir.setReturnValue(true);
		}
	}
}
