/*
 * Post-processes the hooked line-count method: its vanilla result and the value of method_44752 go
 * to ChatPartyLimit, whose answer becomes the return value.
 */
package lorvirio.map.mixin;

import lorvirio.map.ChatPartyLimit;

import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets ChatPartyLimit clamp the number of chat lines so the chat stays
 * below the party panel.
 */
@Mixin(class_338.class)
public abstract class ChatLinesLimitMixin {

	/**
	 * Shadow stub: the body never runs, because calls resolve to the target class's own
	 * method_44752.
	 */
	@Shadow private int method_44752() { throw new AssertionError(); }

	@Inject(method = "method_1813", at = @At("RETURN"), cancellable = true)
	private void fp$belowParty(CallbackInfoReturnable<Integer> cir) {
		int lines = cir.getReturnValueI();
		int clamped = ChatPartyLimit.clampLines(lines, method_44752());
		// The return value is replaced only when the clamp changed it.
		if (clamped != lines) cir.setReturnValue(clamped);
	}
}
