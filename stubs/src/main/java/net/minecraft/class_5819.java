// Stand-in for Minecraft 1.21.10's RandomSource (intermediary class_5819): not the real thing.
package net.minecraft;

import java.util.Random;

public interface class_5819 {
    /** nextInt(bound) */
    int method_43048(int bound);

    /** nextFloat */
    float method_43057();

    /** create(seed): vanilla's legacy source is the java.util.Random generator. */
    static class_5819 method_43049(long seed) {
        Random r = new Random(seed);
        return new class_5819() {
            @Override public int method_43048(int bound) { return r.nextInt(bound); }
            @Override public float method_43057() { return r.nextFloat(); }
        };
    }
}
