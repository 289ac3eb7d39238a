/*
 * Hooks the start of the focused chat pass's per-line method and, for rows ChatImages draws
 * itself, returns false instead of running the vanilla work.
 */
package lorvirio.map.mixin;

import lorvirio.map.ChatImages;

import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.joml.Vector2f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chat images, focused pass: like the background pass, but ChatImages also
 * gets this pass's vector field.
 */
@Mixin(targets = "net.minecraft.class_338$class_12235")
public abstract class ChatFocusedAccessMixin {

	@Shadow @Final private class_332 field_63876;
	/**
	 * Passed to drawRow as its last argument, where the background pass passes null.
	 */
	@Shadow @Final private Vector2f field_63882;

	@Inject(method = "method_75807", at = @At("HEAD"), cancellable = true)
	private void fp$chatImage(int y, float opacity,
			class_5481 text, CallbackInfoReturnable<Boolean> cir) {
		// When drawRow handles the row and returns true, the hooked method returns false at once;
		// otherwise the vanilla body runs normally.
		if (ChatImages.drawRow(field_63876, y, opacity, text, field_63882)) {
			cir.setReturnValue(false);
		}
	}
}
