package lorvirio.map.mixin;

import lorvirio.map.ChatImages;

import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chat images, background pass: when ChatImages draws a row as an image,
 * the vanilla handling of that line is skipped.
 */
@Mixin(targets = "net.minecraft.class_338$class_12333")
public abstract class ChatBackgroundAccessMixin {

	@Shadow @Final private class_332 field_64427;

	/**
	 * drawRow gets null for its last argument here, where the focused pass passes its vector
	 * field.
	 */
	@Inject(method = "method_75807", at = @At("HEAD"), cancellable = true)
	private void fp$chatImage(int y, float opacity,
			class_5481 text, CallbackInfoReturnable<Boolean> cir) {
		if (ChatImages.drawRow(field_64427, y, opacity, text, null)) {
			// Cancelling at HEAD with false means the vanilla body never runs for a row that
			// drawRow has drawn.
			cir.setReturnValue(false);
		}
	}
}
