// Stand-in for Minecraft 1.21.10's ClientLevel (intermediary class_638): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The client's world: the generated terrain of class_1937, its loaded chunks and an entity list the host fills. */
public class class_638 extends class_1937 {
    private final List<class_1297> entities = new ArrayList<>();
    private final class_631 chunkSource = new class_631();

    public class_638() {}

    /** Host side: adds an entity (the local player too); it gets this level. */
    public void addEntity(class_1297 e) {
        e.field_6002 = this;
        e.removed = false;
        if (!entities.contains(e)) entities.add(e);
    }

    /** Host side: removes an entity; it reports isRemoved from now on. */
    public void removeEntity(class_1297 e) {
        entities.remove(e);
        e.removed = true;
    }

    /** Host side: one tick of the clocks and of every entity (see class_1297.method_5773). */
    public void tick() {
        tickTime();
        for (class_1297 e : new ArrayList<>(entities)) e.method_5773();
    }

    /**
     * Host side: loads every chunk within {@code radius} chunks of (cx, cz), nearest first, and returns those
     * that were not loaded before (fire ClientChunkEvents.CHUNK_LOAD for each).
     */
    public List<class_2818> loadChunksAround(int cx, int cz, int radius) {
        List<class_2818> added = new ArrayList<>();
        for (int r = 0; r <= radius; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    class_1923 p = new class_1923(cx + dx, cz + dz);
                    if (!chunkSource.chunks.containsKey(p.method_8324())) {
                        class_2818 c = new class_2818(this, p);
                        chunkSource.chunks.put(p.method_8324(), c);
                        added.add(c);
                    }
                }
        return added;
    }

    /** Host side: the chunk at a chunk position, loaded now if it was not (no event is fired here). */
    public class_2818 loadChunk(int cx, int cz) {
        return chunkSource.chunks.computeIfAbsent(new class_1923(cx, cz).method_8324(), k -> new class_2818(this, new class_1923(cx, cz)));
    }

    /** getChunkSource */
    public class_631 method_2935() { return chunkSource; }

    /** entitiesForRendering */
    public Iterable<class_1297> method_18112() { return Collections.unmodifiableList(entities); }

    /** players */
    public List<class_742> method_18456() {
        List<class_742> out = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_742 p) out.add(p);
        return out;
    }

    /** getEntity(id) */
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) if (e.method_5628() == id) return e;
        return null;
    }

    /** getPlayerByUUID */
    public class_1657 method_18470(UUID id) {
        for (class_1297 e : entities) if (e instanceof class_1657 p && p.method_5667().equals(id)) return p;
        return null;
    }
}
