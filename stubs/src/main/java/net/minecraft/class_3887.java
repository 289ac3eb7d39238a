// Stand-in for Minecraft 1.21.10's RenderLayer (intermediary class_3887): not the real thing.
package net.minecraft;

public abstract class class_3887<S extends class_10017, M> {
    private final class_3883<S, M> parent;

    public class_3887(class_3883<S, M> parent) { this.parent = parent; }

    /** getParentModel */
    public M method_17165() { return parent.method_4038(); }

    /** submit */
    public abstract void method_4199(class_4587 ps, class_11659 out, int light, S state, float yRot, float xRot);
}
