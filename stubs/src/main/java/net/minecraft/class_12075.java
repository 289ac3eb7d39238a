// Stand-in for Minecraft 1.21.10's CameraRenderState (intermediary class_12075): not the real thing.
package net.minecraft;

public class class_12075 {
    /** pos */
    public class_243 field_63078;

    public class_12075() {}
}
