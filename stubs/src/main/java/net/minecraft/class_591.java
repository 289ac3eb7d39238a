// Stand-in for Minecraft 1.21.10's PlayerModel (intermediary class_591): not the real thing.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    /** rightSleeve, leftSleeve, rightPants, leftPants, jacket */
    public final class_630 field_3486, field_3484, field_3479, field_3482, field_3483;
    /** Host side: slim (three-pixel) arms. */
    public final boolean slim;

    public class_591(class_630 root, boolean slim) {
        super(root);
        this.slim = slim;
        field_3486 = field_3401.method_32086("right_sleeve");
        field_3484 = field_27433.method_32086("left_sleeve");
        field_3479 = field_3392.method_32086("right_pants");
        field_3482 = field_3397.method_32086("left_pants");
        field_3483 = field_3391.method_32086("jacket");
    }

    @Override public void method_62110(class_10055 s) {
        resetAll(field_3486, field_3484, field_3479, field_3482, field_3483);
        super.method_62110(s);
    }

    /** createMesh: the humanoid mesh with the player's arms, and the overlay layers as children. */
    public static class_5609 method_32028(class_5605 g, boolean slim) {
        class_5609 mesh = humanoidMesh(g);
        class_5609.Part r = mesh.root;
        class_5605 o = g.plus(0.25f);
        int w = slim ? 3 : 4;
        // Slim arms keep the 2-pixel pivot height here, while vanilla lowers both arm pivots to
        // 2.5 for slim arms.
        r.child("left_arm", 5, 2, 0).box(32, 48, -1, -2, -2, w, 12, 4, g, false)
                .child("left_sleeve", 0, 0, 0).box(48, 48, -1, -2, -2, w, 12, 4, o, false);
        r.child("right_arm", -5, 2, 0).box(40, 16, -w + 1, -2, -2, w, 12, 4, g, false)
                .child("right_sleeve", 0, 0, 0).box(40, 32, -w + 1, -2, -2, w, 12, 4, o, false);
        r.child("left_leg", 1.9f, 12, 0).box(16, 48, -2, 0, -2, 4, 12, 4, g, false)
                .child("left_pants", 0, 0, 0).box(0, 48, -2, 0, -2, 4, 12, 4, o, false);
        r.children.get("right_leg").child("right_pants", 0, 0, 0).box(0, 32, -2, 0, -2, 4, 12, 4, o, false);
        r.children.get("body").child("jacket", 0, 0, 0).box(16, 32, -4, 0, -2, 8, 12, 4, o, false);
        return mesh;
    }

    /** createArmorMeshSet: only the chest piece, the humanoid mesh at the outer deformation. */
    public static ArmorModelSet<class_5609> method_72857(class_5605 inner, class_5605 outer) {
        // The inner deformation is ignored and only one mesh is built, whereas vanilla builds
        // separate head, chest, legs and feet meshes.
        return new ArmorModelSet<>(humanoidMesh(outer));
    }
}
