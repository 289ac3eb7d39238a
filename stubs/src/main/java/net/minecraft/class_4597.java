// Stand-in for Minecraft 1.21.10's MultiBufferSource (intermediary class_4597): not the real thing.
package net.minecraft;

import java.util.Map;
import java.util.TreeMap;

public interface class_4597 {
    /** getBuffer */
    class_4588 method_73477(class_1921 type);

    /** BufferSource: hands out counting consumers; nothing is drawn. */
    class class_4598 implements class_4597 {
        /** Host side: per render type, {buffers asked for, vertices added}. */
        public final Map<String, int[]> counts = new TreeMap<>();
        /** Host side: endBatch calls. */
        public int batches;

        public class_4598() {}

        @Override public class_4588 method_73477(class_1921 type) {
            // Tallies are keyed by the type's toString, so two types that print alike share one
            // tally.
            int[] c = counts.computeIfAbsent(type.toString(), k -> new int[2]);
            c[0]++;
            return new Counter(c, 1);
        }

        /** endBatch */
        public void method_22993() { batches++; }
    }

    /** Host side: a vertex consumer that only counts the vertices added, in {@code c[slot]}. */
    final class Counter implements class_4588 {
        private final int[] c;
        private final int slot;

        public Counter(int[] c, int slot) { this.c = c; this.slot = slot; }

        @Override public class_4588 method_22912(float x, float y, float z) { c[slot]++; return this; }
        @Override public class_4588 method_39415(int argb) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22922(int overlay) { return this; }
        @Override public class_4588 method_60803(int light) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
    }
}
