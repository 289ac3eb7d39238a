package lorvirio.map.mixin;

import lorvirio.map.EspuiEscKey;

import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Key events that EspuiEscKey.onKey claims are swallowed before vanilla's
 * keyboard handling sees them; everything else goes through unchanged.
 */
@Mixin(class_309.class)
public abstract class EspuiEscKeyMixin {

	@Inject(method = "method_1466(JILnet/minecraft/class_11908;)V",
		at = @At("HEAD"), cancellable = true)
	private void fpmap$espuiEsc(long window, int action,
			class_11908 event, CallbackInfo ci) {
		// Only comp_4795 and action reach onKey, and window is ignored. A true result cancels at
		// HEAD, so vanilla never handles the key.
		if (EspuiEscKey.onKey(event.comp_4795(), action)) {
			ci.cancel();
		}
	}
}
