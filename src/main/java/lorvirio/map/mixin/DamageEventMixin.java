package lorvirio.map.mixin;

import lorvirio.map.FrostFp;

import net.minecraft.class_634;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes each damage event the client receives on to FrostFp, which uses it
 * to confirm Frost hits.
 */
@Mixin(class_634.class)
public class DamageEventMixin {

	/**
	 * At TAIL, so FrostFp sees the event only after the vanilla handler has processed it.
	 */
	@Inject(method = "method_49034", at = @At("TAIL"))
	private void lorvirio$frostHitConfirm(class_8143 event, CallbackInfo ci) {
		// Both components are passed on unfiltered, for every damage event.
		FrostFp.onDamage(event.comp_1267(), event.comp_1269());
	}
}
