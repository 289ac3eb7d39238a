/*
 * Hooks the world render pass so EspuiDeferred receives per-frame data at three points. The start
 * of method_22710 hands it the view rotation, projection and fog slice. The end of method_72917
 * hands it the collected render state. The end of method_22710 asks it to draw what it deferred.
 * Both method_22710 hooks bracket the same call, so the matrices given to beginFrame belong to the
 * frame that renderDeferred finishes.
 */
package lorvirio.map.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import lorvirio.map.EspuiDeferred;

import net.minecraft.class_11658;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 世界渲染捕获：记下视图/投影/雾参数，并捕获渲染状态交给 EspuiDeferred。*/
@Mixin(class_761.class)
public abstract class LevelRendererEspuiMixin {

    /** 帧头捕获：把视图旋转、投影矩阵与雾参数交给 EspuiDeferred */
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void fp$rememberMatrices(class_9922 allocator, class_9779 delta, boolean outline,
                                     class_4184 camera, Matrix4f viewRotation, Matrix4f projection,
                                     Matrix4f culling, GpuBufferSlice fog, Vector4f fogColor,
                                     boolean sky, CallbackInfo ci) {
        // Runs before any world drawing in this call, so these are the matrices the frame will
        // use; camera, culling and the other arguments are ignored.
        EspuiDeferred.beginFrame(viewRotation, projection, fog);
    }

    /** 整個世界畫完後補畫延後的 UI 實體 */
    @Inject(method = "method_22710", at = @At("TAIL"))
    private void fp$drawDeferred(class_9922 allocator, class_9779 delta, boolean outline,
                                 class_4184 camera, Matrix4f viewRotation, Matrix4f projection,
                                 Matrix4f culling, GpuBufferSlice fog, Vector4f fogColor,
                                 boolean sky, CallbackInfo ci) {
        // TAIL runs only when method_22710 returns normally, after every other draw in that
        // method, so the deferred UI entities are drawn last.
        EspuiDeferred.renderDeferred();
    }

    /** 收集结束时捕获渲染状态 */
    @Inject(method = "method_72917", at = @At("TAIL"))
    private void fp$deferEspui(class_4184 camera, class_4604 frustum, class_9779 delta,
                               class_11658 state, CallbackInfo ci) {
        // Passes the state as method_72917 leaves it on return, after its collection is complete.
        EspuiDeferred.capture(state);
    }
}
