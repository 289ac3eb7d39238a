/*
 * Gives every model part a bend state made of a centre and angle, plus an optional second bend set
 * by a reference plane and its own angle. Callers set these through setBend and setAnk before the
 * part is compiled. At compile time, if either angle is non-zero, BendMesh bakes the part's cubes
 * into a mesh cached per centre and plane. That mesh is then emitted with the current angles in
 * place of the normal cube output. A new bake happens only when the centre or plane changes.
 */
package lorvirio.map.mixin;

import lorvirio.map.BendMesh;
import lorvirio.map.BendPart;

import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_630.class)
public class ModelPartBendMixin implements BendPart {

    @Shadow @Final private List<class_630.class_628> field_3663;

    /** 弯曲中心，决定弯的位置 */
    @Unique private float lorvirio$center;
    /**
     * Bend angle after BendMesh.safe; 0 means no first bend.
     */
    @Unique private float lorvirio$alpha;
    /** 第二段弯曲的参考面。NaN 表示未设置，此时第二段弯角为 0 */
    @Unique private float lorvirio$ankPlane = Float.NaN;
    /** 第二段弯角，0=不弯 */
    @Unique private float lorvirio$ank;
    /** 烘焙缓存，center 与 ankPlane 不变时不重烘 */
    @Unique private BendMesh.Baked lorvirio$baked;

    @Override public List<class_630.class_628> lorvirio$cubes() { return field_3663; }

    @Override public void lorvirio$setBend(float center, float alpha) {
        lorvirio$center = center;
        lorvirio$alpha = BendMesh.safe(alpha);
    }

    @Override public void lorvirio$setAnk(float plane, float ank) {
        lorvirio$ankPlane = plane;
        // A NaN plane forces the second angle to 0, so compile never applies a second bend without
        // a reference plane.
        lorvirio$ank = Float.isNaN(plane) ? 0f : BendMesh.safe(ank);
    }

    @Override public float lorvirio$bendAlpha() { return lorvirio$alpha; }

    @Override public float lorvirio$bendCenter() { return lorvirio$center; }

    /** 有弯曲时改用烘焙网格输出顶点；alpha 与 ank 均为 0 时走原逻辑 */
    @Inject(method = "method_22702", at = @At("HEAD"), cancellable = true)
    private void lorvirio$compileBent(class_4587.class_4665 pose, class_4588 vc,
                                       int light, int overlay, int col, CallbackInfo ci) {
        // Unbent parts and parts without cubes return without cancelling, so the original cube
        // loop draws them.
        if ((lorvirio$alpha == 0f && lorvirio$ank == 0f) || field_3663.isEmpty()) return;
        long t0 = BendMesh.TIMING ? System.nanoTime() : 0L;
        BendMesh.Baked mesh = lorvirio$baked;
        // The plane is compared with Float.compare because NaN never equals NaN under !=; that
        // would rebake every frame while no plane is set. Angles are not part of the cache key
        // because they go to emit on each call.
        if (mesh == null || mesh.center() != lorvirio$center || Float.compare(mesh.ank(), lorvirio$ankPlane) != 0) {
            lorvirio$baked = mesh = BendMesh.bake(field_3663, lorvirio$center, lorvirio$ankPlane);
        }
        BendMesh.emit(mesh, pose, vc, light, overlay, col, lorvirio$alpha, lorvirio$ank);
        if (BendMesh.TIMING) BendMesh.timed(System.nanoTime() - t0);
        // Cancelling skips the original cube loop, so the cubes are not drawn a second time.
        ci.cancel();
    }
}
