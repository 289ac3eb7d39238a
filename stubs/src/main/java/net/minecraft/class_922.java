// Stand-in for Minecraft 1.21.10's LivingEntityRenderer (intermediary class_922): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10426, M extends class_572<S>>
        implements class_3883<S, M> {
    /** model */
    protected final M field_4737;
    /** layers */
    protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();

    protected class_922(M model) { this.field_4737 = model; }

    /** getModel */
    @Override public M method_4038() { return field_4737; }

    /** addLayer (public here so the Fabric stand-in's layer registration can call it). */
    public final boolean method_4046(class_3887<S, M> layer) { return field_4738.add(layer); }

    /** Host side: a fresh render state. */
    protected abstract S createState();

    /** Host side: the render type the model body is submitted with. */
    protected abstract class_1921 renderType(S state);

    /** Host side (createRenderState): position, look, walk and held items of {@code e} at {@code partial}. */
    public S extract(T e, float partial) {
        S s = createState();
        class_243 p = e.method_30950(partial);
        s.field_53325 = p.field_1352;
        s.field_53326 = p.field_1351;
        s.field_53327 = p.field_1350;
        s.bodyRot = class_3532.method_17821(partial, e.field_6220, e.field_6283);
        s.yRot = class_3532.method_17821(partial, e.field_6259, e.field_6241) - s.bodyRot;
        s.xRot = e.method_36455();
        s.walkSpeed = e.field_42108.method_48570(partial);
        s.walkPos = (e.field_6012 + partial) * s.walkSpeed; // stand-in: no walk distance is kept
        s.rightHandStack = e.method_6047();
        s.leftHandStack = e.method_6079();
        s.rightHandItem.set(s.rightHandStack);
        s.leftHandItem.set(s.leftHandStack);
        return s;
    }

    /** Host side (submit): the model posed by setupAnim, then every layer, into {@code out}. */
    public void submit(S s, class_4587 ps, class_11659 out) {
        ps.method_22903();
        // Turns by body yaw alone; the game's rotation step also tips dying entities over and lays
        // sleeping ones down.
        ps.method_22907(class_7833.field_40716.rotationDegrees(180f - s.bodyRot));
        ps.method_22905(-1f, -1f, 1f);
        ps.method_46416(0f, -1.501f, 0f);
        field_4737.method_62110(s);
        out.method_73483(ps, renderType(s), (pose, vc) -> {
            class_4587 m = new class_4587();
            m.method_23760().set(pose);
            // The overlay is always none and the colour always white, where the game flashes a
            // hurt entity red through the overlay.
            field_4737.method_63512().method_22699(m, vc, s.field_61820, class_4608.field_21444, -1);
        });
        for (class_3887<S, M> layer : field_4738) layer.method_4199(ps, out, s.field_61820, s, s.yRot, s.xRot);
        ps.method_22909();
    }
}
