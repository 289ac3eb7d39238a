/*
 * Routes each shader source string that method_62939 passes to class_5913.method_34229 through
 * HudScale.patchShader, so the patched text is what gets preprocessed.
 */
package lorvirio.map.mixin;

import lorvirio.map.HudScale;

import net.minecraft.class_10151;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** 着色器源码预处理前交给 HudScale 修补，作用见 HudScale */
@Mixin(class_10151.class)
public abstract class ShaderManagerMixin {

    @ModifyArg(method = "method_62939",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5913;method_34229(Ljava/lang/String;)Ljava/util/List;"))
    private static String fp$patchBetterHud(String resource) {
        // The returned string replaces the original argument to method_34229.
        return HudScale.patchShader(resource);
    }
}
