/*
 * Accessor interface: Mixin generates getters that return three private int fields of the
 * container screen.
 */
package lorvirio.map.mixin;

import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_465.class)
public interface ContainerScreenAccessor {

	@Accessor("field_2776")
	int fp$leftPos();

	@Accessor("field_2800")
	int fp$topPos();

	@Accessor("field_2792")
	int fp$imageWidth();
}
