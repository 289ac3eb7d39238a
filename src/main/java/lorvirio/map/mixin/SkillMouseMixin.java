/*
 * Does for mouse buttons what SkillKeyboardMixin does for keys: two fields of the button and the
 * action go to SkillKeys.onMouse, and a true result cancels method_1601 at its start.
 */
package lorvirio.map.mixin;

import lorvirio.map.SkillKeys;

import net.minecraft.class_11910;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 与键盘同理，劫鼠标技能键：SkillKeys.onMouse 处理了该键时取消原处理 */
@Mixin(class_312.class)
public abstract class SkillMouseMixin {

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void fpmap$skillButton(long window, class_11910 button, int action, CallbackInfo ci) {
        // Cancelling at HEAD means the click never reaches the game's own button handling.
        if (SkillKeys.onMouse(button.comp_4801(), button.comp_4797(), action)) ci.cancel();
    }
}
