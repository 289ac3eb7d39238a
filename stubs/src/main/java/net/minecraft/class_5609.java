// Stand-in for Minecraft 1.21.10's MeshDefinition (intermediary class_5609): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A tree of named parts, each a pivot, a rotation and boxes; baked by LayerDefinition. */
public class class_5609 {
    final Part root = new Part(0, 0, 0);

    public class_5609() {}

    /** Stand-in for PartDefinition: pivot (model pixels), boxes {u, v, x, y, z, w, h, d, grow, mirror}. */
    static final class Part {
        final float px, py, pz;
        final List<float[]> boxes = new ArrayList<>();
        final Map<String, Part> children = new LinkedHashMap<>();

        Part(float px, float py, float pz) { this.px = px; this.py = py; this.pz = pz; }

        Part child(String name, float px, float py, float pz) {
            Part p = new Part(px, py, pz);
            children.put(name, p);
            return p;
        }

        Part box(int u, int v, float x, float y, float z, float w, float h, float d, class_5605 g, boolean mirror) {
            boxes.add(new float[]{u, v, x, y, z, w, h, d, g.grow, mirror ? 1 : 0});
            return this;
        }
    }
}
