/*
 * While EspuiSignal reports a window open, overwrites the fog values computed by this fog
 * environment. It runs at TAIL, so its values replace the ones just calculated.
 */
package lorvirio.map.mixin;

import lorvirio.map.EspuiSignal;

import net.minecraft.class_11403;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_7285;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Espui 窗口打开时，在原雾参数计算完成后把雾推到极远处 */
@Mixin(class_11403.class)
public abstract class WaterFogEnvironmentMixin {

    @Inject(method = "method_42591", at = @At("TAIL"))
    private void fp$noFogInEspuiWindow(class_7285 fog, class_4184 cam, class_638 level,
                                       float renderDistance, class_9779 delta, CallbackInfo ci) {
        // With no window open, the computed values stay as they are.
        if (!EspuiSignal.windowOpen()) return;
        // Start and end move to 1e6 and 1e6 + 1, keeping end above start with the fog band placed
        // a million units away.
        fog.field_60582 = 1e6f;
        fog.field_60584 = 1e6f + 1f;
        // 没有正值时回落到渲染距离
        float far = fog.field_60585 > 0f ? fog.field_60585 : renderDistance;
        fog.field_60099 = far;
        fog.field_60100 = far;
    }
}
