/*
 * Runs when the hooked camera method returns, so the offset lands on top of the camera position
 * vanilla has just computed; FrostFp receives the frame's partialTick with each request.
 */
package lorvirio.map.mixin;

import lorvirio.map.FrostFp;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// After the camera is set up, shift the local player's first-person view
// by the offset FrostFp supplies, if any.
@Mixin(class_4184.class)
public abstract class CameraPushMixin {

    @Shadow protected abstract void method_19322(class_243 pos);
    @Shadow public abstract class_243 method_71156();

    /**
     * The two shadows are the target's own methods: method_71156 supplies the current value, which
     * is combined with the push through method_1019 and handed back through method_19322.
     */
    @Inject(method = "method_19321", at = @At("RETURN"))
    private void lorvirio$camPush(class_1937 level, class_1297 entity,
            boolean detached, boolean mirror, float partialTick, CallbackInfo ci) {
        // Detached cameras and any entity other than the client's own player skip the push.
        if (!detached && entity == class_310.method_1551().field_1724) {
            class_243 push = FrostFp.camPush(partialTick);
            // A null offset means no push this frame, so the camera stays untouched.
            if (push != null) {
                method_19322(method_71156().method_1019(push));
            }
        }
    }
}
