package lorvirio.map.mixin;

import lorvirio.map.ChatPartyLimit;

import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Lets ChatPartyLimit choose the number of lines the chat screen scrolls
 * per step.
 */
@Mixin(class_408.class)
public abstract class ChatScreenScrollMixin {

	/**
	 * Rewrites only the argument of the method_1802(I) call inside method_25401. Other uses of
	 * that value are untouched.
	 */
	@ModifyArg(method = "method_25401",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/class_338;method_1802(I)V"))
	private int fp$scrollStep(int lines) {
		return ChatPartyLimit.scrollStep(lines);
	}
}
