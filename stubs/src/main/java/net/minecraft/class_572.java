// Stand-in for Minecraft 1.21.10's HumanoidModel (intermediary class_572): not the real thing.
package net.minecraft;

public class class_572<T extends class_10426> {
    private final class_630 root;
    /** head, hat, body, rightArm, leftArm, rightLeg, leftLeg */
    public final class_630 field_3398, field_3394, field_3391, field_3401, field_27433, field_3392, field_3397;

    public class_572(class_630 root) {
        this.root = root;
        field_3398 = root.method_32086("head");
        field_3394 = field_3398.method_32086("hat");
        field_3391 = root.method_32086("body");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
        field_3392 = root.method_32086("right_leg");
        field_3397 = root.method_32086("left_leg");
    }

    /** root */
    public class_630 method_63512() { return root; }

    /** getArm */
    public class_630 method_2808(class_1306 arm) { return arm == class_1306.field_6182 ? field_27433 : field_3401; }

    /** Host side: every part back to its initial pose, overlays included. */
    protected void resetAll(class_630... more) {
        for (class_630 p : new class_630[]{field_3398, field_3394, field_3391, field_3401, field_27433, field_3392, field_3397})
            p.method_41923();
        for (class_630 p : more) p.method_41923();
    }

    /** setupAnim: head from the look angles, arms and legs swing with the walk animation. */
    public void method_62110(T s) {
        resetAll();
        field_3398.field_3675 = (float) Math.toRadians(s.yRot);
        field_3398.field_3654 = (float) Math.toRadians(s.xRot);
        // Only the walk swing is applied here; vanilla also poses crouching, swimming, attacking
        // and held items, and bobs the arms.
        float swing = s.walkPos * 0.6662f, amount = s.walkSpeed;
        field_3401.field_3654 = (float) Math.cos(swing + Math.PI) * amount;
        field_27433.field_3654 = (float) Math.cos(swing) * amount;
        field_3392.field_3654 = (float) Math.cos(swing) * 1.4f * amount;
        field_3397.field_3654 = (float) Math.cos(swing + Math.PI) * 1.4f * amount;
    }

    /** Host side: HumanoidModel.createMesh for deformation {@code g}. */
    static class_5609 humanoidMesh(class_5605 g) {
        class_5609 mesh = new class_5609();
        class_5609.Part r = mesh.root;
        r.child("head", 0, 0, 0).box(0, 0, -4, -8, -4, 8, 8, 8, g, false)
                .child("hat", 0, 0, 0).box(32, 0, -4, -8, -4, 8, 8, 8, g.plus(0.5f), false);
        r.child("body", 0, 0, 0).box(16, 16, -4, 0, -2, 8, 12, 4, g, false);
        r.child("right_arm", -5, 2, 0).box(40, 16, -3, -2, -2, 4, 12, 4, g, false);
        r.child("left_arm", 5, 2, 0).box(40, 16, -1, -2, -2, 4, 12, 4, g, true);
        r.child("right_leg", -1.9f, 12, 0).box(0, 16, -2, 0, -2, 4, 12, 4, g, false);
        r.child("left_leg", 1.9f, 12, 0).box(0, 16, -2, 0, -2, 4, 12, 4, g, true);
        return mesh;
    }
}
