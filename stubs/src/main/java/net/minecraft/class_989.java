// Stand-in for Minecraft 1.21.10's ItemInHandLayer (intermediary class_989): not the real thing.
package net.minecraft;

public class class_989<S extends class_10426, M extends class_572<?>> extends class_3887<S, M> {
    public class_989(class_3883<S, M> parent) { super(parent); }

    @Override public void method_4199(class_4587 ps, class_11659 out, int light, S s, float yRot, float xRot) {
        method_4192(s, s.rightHandItem, s.rightHandStack, class_1306.field_6183, ps, out, light);
        method_4192(s, s.leftHandItem, s.leftHandStack, class_1306.field_6182, ps, out, light);
    }

    /** submitArmWithItem: into the arm's frame, turned to the hand, then the item. */
    protected void method_4192(S s, class_10444 item, class_1799 stack, class_1306 arm, class_4587 ps,
                               class_11659 out, int light) {
        if (stack.method_7960()) return;
        ps.method_22903();
        method_17165().method_2808(arm).method_22703(ps);
        ps.method_22907(class_7833.field_40714.rotationDegrees(-90f));
        ps.method_22907(class_7833.field_40716.rotationDegrees(180f));
        ps.method_46416((arm == class_1306.field_6182 ? -1 : 1) / 16f, 0.125f, -0.625f);
        item.method_65604(ps, out, light, class_4608.field_21444, 0);
        ps.method_22909();
    }
}
