// Stand-in for Minecraft 1.21.10's EntityRenderState (intermediary class_10017): not the real thing.
package net.minecraft;

public class class_10017 {
    /** x, y, z */
    public double field_53325, field_53326, field_53327;
    /** distanceToCameraSq */
    public double field_53332;
    /** entityType */
    public class_1299<?> field_58171;
    /** lightCoords */
    public int field_61820;

    public class_10017() {}
}
