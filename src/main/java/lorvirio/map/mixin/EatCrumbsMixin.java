package lorvirio.map.mixin;

import lorvirio.map.Eating;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the vanilla item crumbs for the local player in first person when
 * Eating replaces them. Other entities are untouched.
 */
@Mixin(class_1309.class)
public class EatCrumbsMixin {

	@Inject(method = "method_6037", at = @At("HEAD"), cancellable = true)
	private void lorvirio$eatCrumbs(class_1799 stack, int count, CallbackInfo ci) {
		class_310 mc = class_310.method_1551();
		// Both conditions must hold: the entity is field_1724, and method_31034 is true.
		// replacesCrumbs is asked only then.
		boolean watching = (Object) this == mc.field_1724 && mc.field_1690.method_31044().method_31034();
		// Cancelling at HEAD drops the whole call for this stack and count.
		if (watching && Eating.replacesCrumbs(stack)) ci.cancel();
	}
}
