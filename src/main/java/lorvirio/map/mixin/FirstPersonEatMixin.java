package lorvirio.map.mixin;

import lorvirio.map.Eating;
import lorvirio.map.Showcase;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person takeover for Showcase and Eating: when either wants to draw
 * the local player's hands, vanilla's first-person item render is skipped
 * and their own hand render runs instead.
 */
@Mixin(value = class_759.class, priority = 900)
public class FirstPersonEatMixin {

	/**
	 * Priority 900 sets this mixin's order relative to FirstPersonFrostMixin, which also injects
	 * at HEAD of method_3228 with the default priority.
	 */
	@Inject(method = "method_3228", at = @At("HEAD"), cancellable = true)
	private void lorvirio$eatFirstPerson(class_742 entity, float tickDelta,
			float xRot, class_1268 hand, float attackTime, class_1799 stack,
			float equipProgress, class_4587 ps, class_11659 dispatcher, int light,
			CallbackInfo ci) {
		// Only class_746 entities are handled here; any other class_742 goes on to vanilla.
		if (entity instanceof class_746 local) {
			// Showcase is checked first and takes precedence over Eating.
			if (Showcase.drawFirstPerson(local)) {
				// Only the main-hand call draws; the off-hand call is just cancelled.
				if (hand == class_1268.field_5808) {
					Showcase.renderHand(local, ps, dispatcher, light, tickDelta);
				}
				// Both hand calls are cancelled, so the off hand gets no vanilla render either
				// while Showcase draws.
				ci.cancel();
			} else if (Eating.drawFirstPerson(local)) {
				if (hand == class_1268.field_5808) {
					Eating.renderHand(local, ps, dispatcher, light, tickDelta);
				}
				// Same rule for Eating: both hand calls are cancelled, and only the main-hand call
				// draws.
				ci.cancel();
			}
		}
	}
}
