// Stand-in for Minecraft 1.21.10's LevelRenderState (intermediary class_11658): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11658 {
    /** entityRenderStates */
    public final List<class_10017> field_61735 = new ArrayList<>();
    /** cameraRenderState */
    public class_12075 field_63082 = new class_12075();

    public class_11658() {}
}
