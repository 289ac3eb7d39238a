// Stand-in for Minecraft 1.21.10's Frustum (intermediary class_4604): not the real thing.
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection test;
    private double cx, cy, cz;

    /** From the view rotation and the projection. */
    public class_4604(Matrix4f view, Matrix4f projection) {
        test = new FrustumIntersection(new Matrix4f(projection).mul(view));
    }

    /** prepare: the camera position the boxes are taken relative to. */
    public void method_23088(double x, double y, double z) { cx = x; cy = y; cz = z; }

    /** isVisible */
    public boolean method_23093(class_238 b) {
        return test.testAab((float) (b.field_1323 - cx), (float) (b.field_1322 - cy), (float) (b.field_1321 - cz),
                (float) (b.field_1320 - cx), (float) (b.field_1325 - cy), (float) (b.field_1324 - cz));
    }
}
