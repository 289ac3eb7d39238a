// Stand-in for Minecraft 1.21.10's AvatarRenderer (intermediary class_1007): not the real thing.
package net.minecraft;

public class class_1007<T extends class_11890> extends class_922<T, class_10055, class_591> {
    /** Host side: the wide or slim player model, with the item-in-hand layer. */
    public class_1007(boolean slim) {
        super(new class_591(class_5607.method_32110(class_591.method_32028(class_5605.field_27715, slim), 64, 64)
                .method_32109(), slim));
        // Only the held-item layer is added. The game's avatar renderer also adds armour, cape,
        // elytra and other layers.
        method_4046(new class_989<>(this));
    }

    @Override protected class_10055 createState() { return new AnimatedState(); }

    /** The render state with the animation library's accessor, as that library's own mixin gives it. */
    static final class AnimatedState extends class_10055 implements com.zigythebird.playeranim.accessors.IAvatarAnimationState {
        com.zigythebird.playeranim.animation.AvatarAnimManager animManager;

        @Override public com.zigythebird.playeranim.animation.AvatarAnimManager playerAnimLib$getAnimManager() { return animManager; }

        @Override public boolean playerAnimLib$isFirstPersonPass() { return false; }
    }

    @Override protected class_1921 renderType(class_10055 s) { return class_12249.method_76000(s.skin); }

    @Override public class_10055 extract(T e, float partial) {
        class_10055 s = super.extract(e, partial);
        s.field_53418 = e.method_6118(class_1304.field_6174);
        s.field_53419 = e.method_6118(class_1304.field_6172);
        s.field_53420 = e.method_6118(class_1304.field_6166);
        s.slim = field_4737.slim;
        if (e instanceof class_742 p) s.skin = p.method_52814().comp_1626().comp_3627();
        ((AnimatedState) s).animManager = com.zigythebird.playeranim.animation.AvatarAnimManager.of(e);
        return s;
    }

    /** renderRightHand */
    public void method_4220(class_4587 ps, class_11659 out, int light, class_2960 skin, boolean sleeve) {
        method_23205(ps, out, light, skin, field_4737.field_3401, sleeve);
    }

    /** renderHand: the arm in its initial pose, its sleeve shown or not. */
    private void method_23205(class_4587 ps, class_11659 out, int light, class_2960 skin, class_630 arm, boolean sleeve) {
        class_630 sl = arm == field_4737.field_3401 ? field_4737.field_3486 : field_4737.field_3484;
        arm.method_41923();
        sl.field_3665 = sleeve;
        out.method_73483(ps, class_12249.method_76000(skin), (pose, vc) -> {
            class_4587 m = new class_4587();
            m.method_23760().set(pose);
            arm.method_22699(m, vc, light, class_4608.field_21444, -1);
        });
        sl.field_3665 = true;
    }
}
