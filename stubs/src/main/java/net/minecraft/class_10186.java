// Stand-in for Minecraft 1.21.10's EquipmentClientInfo (intermediary class_10186): not the real thing.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class class_10186 {
    private final Map<class_10190, List<class_10189>> layers;

    public class_10186(Map<class_10190, List<class_10189>> layers) { this.layers = layers; }

    /** getLayers */
    public List<class_10189> method_63996(class_10190 type) { return layers.getOrDefault(type, List.of()); }

    /** LayerType */
    public enum class_10190 {
        /** HUMANOID */
        field_54125
    }

    /** Layer: texture id, dye info, whether the player's own texture is used. */
    public record class_10189(class_2960 comp_3171, Optional<Dyeable> comp_3172, boolean comp_3173) {
        /** getTextureLocation */
        public class_2960 method_64007(class_10190 type) {
            // The layer type is ignored and the humanoid folder is always used. The game builds
            // the folder name from the type.
            return class_2960.method_60655(comp_3171.method_12836(),
                    "textures/entity/equipment/humanoid/" + comp_3171.method_12832() + ".png");
        }
    }

    /** Dyeable: the colour used while undyed. */
    public record Dyeable(Optional<Integer> comp_3170) {}
}
