// Stand-in for Minecraft 1.21.10's ItemInHandRenderer (intermediary class_759): not the real thing.
package net.minecraft;

public class class_759 {
    private final class_10444 item = new class_10444();

    public class_759() {}

    /** renderHandsWithItems: main hand, then off hand. */
    public void method_22976(float partial, class_4587 ps, class_11659 out, class_746 player, int light) {
        float xRot = player.method_36455();
        // Attack and equip progress are always zero here, so held items never animate; vanilla
        // passes each hand's swing and equip progress.
        method_3228(player, partial, xRot, class_1268.field_5808, 0f, player.method_6047(), 0f, ps, out, light);
        method_3228(player, partial, xRot, class_1268.field_5810, 0f, player.method_6079(), 0f, ps, out, light);
    }

    /** renderArmWithItem: the held item at the hand's screen corner, or the bare main arm. */
    private void method_3228(class_742 player, float partial, float xRot, class_1268 hand, float attack,
                             class_1799 stack, float equip, class_4587 ps, class_11659 out, int light) {
        boolean main = hand == class_1268.field_5808;
        float side = main ? 1f : -1f;
        ps.method_22903();
        if (stack.method_7960()) {
            if (main) {
                ps.method_46416(side * 0.64f, -0.6f - equip * 0.6f, -0.72f);
                class_310.method_1551().method_1561().method_74405(player).method_4220(ps, out, light,
                        player.method_52814().comp_1626().comp_3627(), player.method_74091(class_1664.field_7570));
            }
        } else {
            ps.method_46416(side * 0.56f, -0.52f - equip * 0.6f, -0.72f);
            item.set(stack);
            item.method_65604(ps, out, light, class_4608.field_21444, 0);
        }
        ps.method_22909();
    }
}
