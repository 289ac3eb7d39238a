// Stand-in for Minecraft 1.21.10's Camera (intermediary class_4184): not the real thing.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private class_243 position = new class_243(0, 0, 0);
    private float yRot, xRot;
    private final Quaternionf rotation = new Quaternionf();
    private class_5636 fluid = class_5636.field_60563;
    private boolean detached;

    public class_4184() {}

    /** setup: at the entity's eyes, looking its way; detached puts it four blocks behind. */
    public void method_19321(class_1937 level, class_1297 entity, boolean detached, boolean mirror, float partial) {
        this.detached = detached;
        class_243 at = entity.method_30950(partial);
        method_19325(entity.method_36454(), entity.method_36455());
        method_19322(new class_243(at.field_1352, at.field_1351 + entity.method_23320() - entity.method_23318(), at.field_1350));
        if (detached) {
            // Always a full four blocks; vanilla's Camera shortens this when blocks lie between
            // the eyes and that spot.
            org.joml.Vector3f back = rotation.transform(new org.joml.Vector3f(0, 0, mirror ? -4 : 4));
            if (mirror) method_19325(yRot + 180f, -xRot);
            method_19322(new class_243(position.field_1352 + back.x, position.field_1351 + back.y, position.field_1350 + back.z));
        }
        class_2338 pos = new class_2338(class_3532.method_15357(position.field_1352),
                class_3532.method_15357(position.field_1351), class_3532.method_15357(position.field_1350));
        // Only the block in the camera's cell is tested; vanilla's getFluidInCamera also compares
        // the fluid's surface height.
        fluid = level.method_8320(pos).method_27852(class_2246.field_10382) ? class_5636.field_27886 : class_5636.field_60563;
    }

    /** setRotation (degrees) */
    protected void method_19325(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
    }

    /** setPosition */
    protected void method_19322(class_243 pos) { this.position = pos; }

    /** position */
    public class_243 method_71156() { return position; }

    /** rotation */
    public Quaternionf method_23767() { return rotation; }

    /** isDetached */
    public boolean method_19333() { return detached; }

    /** getFluidInCamera */
    public class_5636 method_19334() { return fluid; }
}
