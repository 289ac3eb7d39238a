package lorvirio.map.mixin;

import lorvirio.map.FrostHand;

import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores FrostHand's Frost flag, together with the key it was set for, on
 * item display entities.
 */
@Mixin(class_8113.class_8122.class)
public class ItemDisplayFrostMixin implements FrostHand.MegFlag {

	@Unique private Object lorvirio$frostKey;

	@Unique private boolean lorvirio$frost;

	@Override
	public Object lorvirio$frostKey() {
		return lorvirio$frostKey;
	}

	@Override
	public boolean lorvirio$frost() {
		return lorvirio$frost;
	}

	@Override
	public void lorvirio$setFrost(Object key, boolean frost) {
		// Key and flag are always written together, so the flag read back belongs to the stored
		// key. Before the first call they are null and false.
		lorvirio$frostKey = key;
		lorvirio$frost = frost;
	}
}
