// Stand-in for Minecraft 1.21.10's ArmedEntityRenderState (intermediary class_10426): not the real thing.
package net.minecraft;

/** LivingEntityRenderState, its parent, is folded in (the host-side look and walk fields). */
public class class_10426 extends class_10017 {
    /** mainArm */
    public class_1306 field_55303 = class_1306.field_6183;
    /** Host side: body yaw, head yaw relative to the body, pitch (degrees); walk animation position and speed. */
    public float bodyRot, yRot, xRot, walkPos, walkSpeed;
    /** Host side: the held stacks and their item render states. */
    public class_1799 rightHandStack = class_1799.field_8037, leftHandStack = class_1799.field_8037;
    public final class_10444 rightHandItem = new class_10444(), leftHandItem = new class_10444();

    public class_10426() {}
}
