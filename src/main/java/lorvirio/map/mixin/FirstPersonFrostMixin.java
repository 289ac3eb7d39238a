package lorvirio.map.mixin;

import lorvirio.map.FrostFp;
import lorvirio.map.FrostHand;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frost first-person hand. For the main hand, while FrostHand draws the
 * first-person hand or the weapon is being sheathed, FrostFp renders the
 * hand and vanilla's render is skipped if it did.
 */
@Mixin(class_759.class)
public class FirstPersonFrostMixin {

	@Inject(method = "method_3228", at = @At("HEAD"), cancellable = true)
	private void lorvirio$frostFirstPerson(class_742 entity, float tickDelta,
			float xRot, class_1268 hand, float attackTime, class_1799 stack,
			float equipProgress, class_4587 ps, class_11659 dispatcher, int light,
			CallbackInfo ci) {
		// Off-hand calls always go on to vanilla.
		if (hand != class_1268.field_5808) return;
		// Either condition is enough to attempt FrostFp's render.
		if (!FrostHand.drawFirstPerson(entity, entity.method_6047())
				&& !FrostFp.sheathing(entity, tickDelta)) {
			return;
		}
		// If renderHand returns false, vanilla still renders, so FrostFp can decline a frame.
		if (FrostFp.renderHand(ps, dispatcher, light, tickDelta)) ci.cancel();
	}

	/**
	 * Main hand only: lets FrostFp adjust the equip progress after a sheathe,
	 * so the item rises back in instead of snapping into place.
	 */
	@ModifyVariable(method = "method_3228", at = @At("HEAD"), argsOnly = true, ordinal = 3)
	private float lorvirio$raiseAfterSheath(float equipProgress, class_742 entity,
			float tickDelta, float xRot, class_1268 hand) {
		// ordinal = 3 picks the fourth float argument: tickDelta is 0, xRot 1, attackTime 2 and
		// equipProgress 3. The off hand keeps its value.
		return hand == class_1268.field_5808
				? FrostFp.equipAfterSheath(entity, equipProgress, tickDelta)
				: equipProgress;
	}

}
