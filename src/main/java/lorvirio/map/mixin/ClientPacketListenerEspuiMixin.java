package lorvirio.map.mixin;

import lorvirio.map.EspuiDeferred;

import net.minecraft.class_2626;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the deferred ESPUI work right after the packet has been handled,
 * instead of waiting for the next frame. Only done on the client thread.
 */
@Mixin(class_634.class)
public abstract class ClientPacketListenerEspuiMixin {

	@Inject(method = "method_11136", at = @At("TAIL"))
	private void fp$espuiClearFakeWater(class_2626 packet,
			CallbackInfo ci) {
		class_310 mc = class_310.method_1551();
		// When the check fails, this hook does nothing and the deferred work waits for its usual
		// run.
		if (mc.method_18854()) {
			EspuiDeferred.tick(mc);
		}
	}
}
