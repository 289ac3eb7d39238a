// Stand-in for Minecraft 1.21.10's VoxelShape (intermediary class_265): not the real thing.
package net.minecraft;

import java.util.List;

/** A shape made of boxes in block-local coordinates (0..1). */
public final class class_265 {
    /**
     * Only these two shapes exist here, where vanilla also builds partial shapes such as slabs.
     */
    static final class_265 EMPTY = new class_265(List.of());
    static final class_265 BLOCK = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));
    private final List<class_238> boxes;

    private class_265(List<class_238> boxes) { this.boxes = boxes; }

    /** isEmpty */
    public boolean method_1110() { return boxes.isEmpty(); }
    /** toAabbs */
    public List<class_238> method_1090() { return boxes; }
}
