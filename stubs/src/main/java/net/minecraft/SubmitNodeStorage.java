// Stand-in for Minecraft 1.21.10's SubmitNodeStorage (the game renderer's submit node collector): not the real thing.
package net.minecraft;

import java.util.Map;
import java.util.TreeMap;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Counts what is submitted; each renderer runs at once into a counting consumer, nothing is drawn. */
public final class SubmitNodeStorage implements class_11659 {
    /** Host side: per kind ("custom " + render type), {submits, vertices}. */
    public final Map<String, int[]> counts = new TreeMap<>();
    /** Host side: renderAllFeatures calls (FeatureRenderDispatcher.method_73002). */
    public int flushes;

    public SubmitNodeStorage() {}

    @Override public void method_73483(class_4587 ps, class_1921 type, CustomGeometryRenderer renderer) {
        int[] c = counts.computeIfAbsent("custom " + type, k -> new int[2]);
        c[0]++;
        class_4587.class_4665 pose = new class_4587.class_4665(new Matrix4f(), new Matrix3f());
        pose.set(ps.method_23760());
        renderer.render(pose, new class_4597.Counter(c, 1));
    }

    /** Host side: total submits and vertices over all kinds. */
    public int[] total() {
        int[] t = new int[2];
        counts.values().forEach(c -> { t[0] += c[0]; t[1] += c[1]; });
        return t;
    }
}
