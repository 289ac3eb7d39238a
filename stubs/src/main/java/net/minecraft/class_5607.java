// Stand-in for Minecraft 1.21.10's LayerDefinition (intermediary class_5607): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_5607 {
    private final class_5609 mesh;
    private final int texW, texH;

    private class_5607(class_5609 mesh, int texW, int texH) {
        this.mesh = mesh;
        this.texW = texW;
        this.texH = texH;
    }

    /** create */
    public static class_5607 method_32110(class_5609 mesh, int texW, int texH) { return new class_5607(mesh, texW, texH); }

    /** bakeRoot */
    public class_630 method_32109() { return bake(mesh.root); }

    private class_630 bake(class_5609.Part p) {
        List<class_630.class_628> cubes = new ArrayList<>();
        for (float[] b : p.boxes)
            cubes.add(new class_630.class_628((int) b[0], (int) b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8],
                    b[9] != 0, texW, texH));
        Map<String, class_630> kids = new LinkedHashMap<>();
        p.children.forEach((n, c) -> kids.put(n, bake(c)));
        class_630 part = new class_630(cubes, kids);
        // Rotation is always zero here because the stub's parts keep only a pivot; vanilla also
        // bakes each part's pose rotation.
        part.setInitialPose(p.px, p.py, p.pz, 0, 0, 0);
        return part;
    }
}
