package lorvirio.map.mixin;

import lorvirio.map.ItemSearch;

import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the item-search overlay on container screens, at the end of the
 * hooked render step so it sits on top of the screen contents.
 */
@Mixin(class_465.class)
public abstract class AbstractContainerScreenMixin {

	/**
	 * The double cast through Object is needed because, at compile time, the mixin class is not a
	 * subtype of class_465.
	 */
	@Inject(method = "method_64508", at = @At("TAIL"))
	private void fp$searchOverlay(class_332 g, int mouseX, int mouseY, CallbackInfo ci) {
		ItemSearch.renderOverlay((class_465<?>) (Object) this, g);
	}
}
