// Stand-in for Minecraft 1.21.10's AvatarRenderState (intermediary class_10055): not the real thing.
package net.minecraft;

/** HumanoidRenderState, its parent, is folded in (the equipment fields). */
public class class_10055 extends class_10426 {
    /** chestEquipment, legsEquipment, feetEquipment */
    public class_1799 field_53418 = class_1799.field_8037, field_53419 = class_1799.field_8037,
            field_53420 = class_1799.field_8037;
    /** Host side: the skin texture and whether the model is the slim one. */
    public class_2960 skin;
    public boolean slim;

    public class_10055() {}
}
