/*
 * Unlike the background and focused passes, this pass draws nothing itself; it only asks
 * ChatImages whether a line is an image.
 */
package lorvirio.map.mixin;

import lorvirio.map.ChatImages;

import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chat images, clickable pass: lines that ChatImages shows as images are
 * skipped here.
 */
@Mixin(targets = "net.minecraft.class_338$class_12234")
public abstract class ChatClickableAccessMixin {

	@Inject(method = "method_75807", at = @At("HEAD"), cancellable = true)
	private void fp$chatImage(int y, float opacity,
			class_5481 text, CallbackInfoReturnable<Boolean> cir) {
		// Cancelling at HEAD returns false before the vanilla body runs; all other lines go
		// through unchanged.
		if (ChatImages.isImageLine(text)) {
			cir.setReturnValue(false);
		}
	}
}
