// Stand-in for Minecraft 1.21.10's AABB (intermediary class_238): not the real thing.
package net.minecraft;

public class class_238 {
    public final double field_1323, field_1322, field_1321, field_1320, field_1325, field_1324;

    /** Corners in any order (sorted, as vanilla does). */
    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_1323 = Math.min(x1, x2); field_1322 = Math.min(y1, y2); field_1321 = Math.min(z1, z2);
        field_1320 = Math.max(x1, x2); field_1325 = Math.max(y1, y2); field_1324 = Math.max(z1, z2);
    }

    /** getXsize */
    public double method_17939() { return field_1320 - field_1323; }
    /** getYsize */
    public double method_17940() { return field_1325 - field_1322; }
    /** getZsize */
    public double method_17941() { return field_1324 - field_1321; }
    /** getCenter */
    public class_243 method_1005() {
        return new class_243(class_3532.method_16436(0.5, field_1323, field_1320), class_3532.method_16436(0.5, field_1322, field_1325),
                class_3532.method_16436(0.5, field_1321, field_1324));
    }
}
