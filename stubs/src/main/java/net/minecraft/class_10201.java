// Stand-in for Minecraft 1.21.10's EquipmentAssetManager (intermediary class_10201): not the real thing.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** No asset files: each asset is one humanoid layer named after it; leather is dyeable, undyed brown. */
public class class_10201 {
    public class_10201() {}

    /** get */
    public class_10186 method_64087(class_5321<?> key) {
        class_2960 id = key.method_29177();
        Optional<class_10186.Dyeable> dye = id.method_12832().equals("leather")
                ? Optional.of(new class_10186.Dyeable(Optional.of(0xA06540))) : Optional.empty();
        return new class_10186(Map.of(class_10186.class_10190.field_54125,
                List.of(new class_10186.class_10189(id, dye, false))));
    }
}
