/*
 * Lets SkillKeys claim keyboard events before the game handles them. Two fields of the event and
 * the action are passed to onKey, and a true result cancels method_1466 at its start.
 */
package lorvirio.map.mixin;

import lorvirio.map.SkillKeys;

import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 劫技能键：SkillKeys.onKey 处理了该键时取消原按键处理。*/
@Mixin(class_309.class)
public abstract class SkillKeyboardMixin {

    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void fpmap$skillKey(long window, int action, class_11908 rawEvent, CallbackInfo ci) {
        // A false result lets the event continue to the normal key handling unchanged.
        if (SkillKeys.onKey(rawEvent.comp_4795(), rawEvent.comp_4797(), action)) ci.cancel();
    }
}
