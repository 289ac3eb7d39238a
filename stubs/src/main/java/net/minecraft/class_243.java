// Stand-in for Minecraft 1.21.10's Vec3 (intermediary class_243): not the real thing.
package net.minecraft;

/**
 * There is no equals or hashCode here, so two vectors compare by identity, unlike vanilla Vec3,
 * which compares their coordinates.
 */
public class class_243 {
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) { field_1352 = x; field_1351 = y; field_1350 = z; }

    /** atCenterOf */
    public static class_243 method_24953(class_2338 p) { return new class_243(p.method_10263() + 0.5, p.method_10264() + 0.5, p.method_10260() + 0.5); }
    /** atBottomCenterOf */
    public static class_243 method_24955(class_2338 p) { return new class_243(p.method_10263() + 0.5, p.method_10264(), p.method_10260() + 0.5); }

    /** directionFromRotation(xRot, yRot), degrees */
    public static class_243 method_1030(float xRot, float yRot) {
        float f = class_3532.method_15362(-yRot * (float) (Math.PI / 180.0) - (float) Math.PI);
        float g = class_3532.method_15374(-yRot * (float) (Math.PI / 180.0) - (float) Math.PI);
        float h = -class_3532.method_15362(-xRot * (float) (Math.PI / 180.0));
        float i = class_3532.method_15374(-xRot * (float) (Math.PI / 180.0));
        return new class_243(g * h, i, f * h);
    }

    /** add(Vec3) */
    public class_243 method_1019(class_243 o) { return method_1031(o.field_1352, o.field_1351, o.field_1350); }
    /** add(x, y, z) */
    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }
    /** distanceTo */
    public double method_1022(class_243 o) { return Math.sqrt(method_1025(o)); }
    /** distanceToSqr */
    public double method_1025(class_243 o) {
        double dx = o.field_1352 - field_1352, dy = o.field_1351 - field_1351, dz = o.field_1350 - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
}
