package lorvirio.map.mixin;

import lorvirio.map.ChatImages;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chat images on the chat component: frame start (beginFrame), frame end
 * (renderPreview) and clearing together with the chat (clear).
 */
@Mixin(class_338.class)
public abstract class ChatComponentMixin {

	// Start of the chat render: reset the per-frame image state.
	@Inject(method = "method_75804(Lnet/minecraft/class_332;Lnet/minecraft/class_327;IIIZZ)V",
			at = @At("HEAD"))
	private void fp$beginChat(class_332 g, class_327 font, int mouseX, int mouseY,
			int textOpacity, boolean addBackground, boolean selected,
			CallbackInfo ci) {
		// Must run at HEAD so the previous frame's state is gone before the row passes draw any
		// image.
		ChatImages.beginFrame();
	}

	// End of the chat render: draw the image preview on top.
	@Inject(method = "method_75804(Lnet/minecraft/class_332;Lnet/minecraft/class_327;IIIZZ)V",
			at = @At("TAIL"))
	private void fp$previewChatImage(class_332 g, class_327 font, int mouseX, int mouseY,
			int textOpacity, boolean addBackground, boolean selected,
			CallbackInfo ci) {
		// At TAIL, after every row has been handled, so the preview is drawn over the chat lines.
		ChatImages.renderPreview(g);
	}

	// Chat cleared: drop the tracked images as well.
	@Inject(method = "method_1808", at = @At("HEAD"))
	private void fp$clearChatImages(boolean clearUnit, CallbackInfo ci) {
		// Runs for every clear, whatever clearUnit is, since the flag is not checked.
		ChatImages.clear();
	}
}
