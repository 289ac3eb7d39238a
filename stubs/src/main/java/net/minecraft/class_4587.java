// Stand-in for Minecraft 1.21.10's PoseStack (intermediary class_4587): not the real thing.
package net.minecraft;

import java.util.ArrayDeque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** A real matrix stack on joml: each entry a pose matrix and its normal matrix. */
public class class_4587 {
    private final ArrayDeque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.addLast(new class_4665(new Matrix4f(), new Matrix3f())); }

    /** pushPose */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** popPose */
    public void method_22909() {
        if (stack.size() < 2) throw new IllegalStateException("PoseStack underflow");
        stack.removeLast();
    }

    /** last */
    public class_4665 method_23760() { return stack.getLast(); }

    /** translate(double, double, double) */
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }

    /** translate(float, float, float) */
    public void method_46416(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }

    /** scale */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) top.normal.scale(-1);
        } else {
            // Vanilla also multiplies these three factors by the inverse cube root of their
            // product; here the normal matrix keeps its size, and method_56820 normalising
            // afterwards gives the same directions.
            top.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    /** mulPose(Quaternionfc) */
    public void method_22907(Quaternionfc q) {
        class_4665 top = stack.getLast();
        top.pose.rotate(q);
        top.normal.rotate(q);
    }

    /** Pose: the position matrix and the normal matrix of one stack entry. */
    public static final class class_4665 {
        final Matrix4f pose;
        final Matrix3f normal;

        class_4665(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        /** pose */
        public Matrix4f method_23761() { return pose; }

        /** transformNormal: the normal matrix applied, then normalised. */
        public Vector3f method_56820(float x, float y, float z, Vector3f out) {
            normal.transform(x, y, z, out);
            return out.lengthSquared() > 0 ? out.normalize() : out;
        }

        /** Host side: copies another pose into this one. */
        public void set(class_4665 other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }
    }
}
