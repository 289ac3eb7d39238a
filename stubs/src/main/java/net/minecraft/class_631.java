// Stand-in for Minecraft 1.21.10's ClientChunkCache (intermediary class_631): not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The client's loaded chunks, keyed by packed chunk position. */
public class class_631 {
    final Map<Long, class_2818> chunks = new LinkedHashMap<>();

    /** getChunk(x, z, status, load): the loaded chunk or null (never loads here) */
    public class_2818 method_2857(int x, int z, class_2806 status, boolean load) {
        // This gives null even when load is true, whereas vanilla then returns its empty chunk.
        return chunks.get(new class_1923(x, z).method_8324());
    }
}
