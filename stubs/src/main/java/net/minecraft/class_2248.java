// Stand-in for Minecraft 1.21.10's Block (intermediary class_2248): not the real thing.
package net.minecraft;

/** A block kind: its id, map colour, fluid and whether it is a full solid cube. */
public class class_2248 {
    final String id;
    final class_3620 mapColor;
    final class_3610 fluid;
    final boolean solid;
    private final class_2680 defaultState;

    class_2248(String id, class_3620 mapColor, class_3610 fluid, boolean solid) {
        this.id = id; this.mapColor = mapColor; this.fluid = fluid; this.solid = solid;
        // Default states get no properties here; vanilla water's default state carries a level
        // property.
        defaultState = new class_2680(this, java.util.Map.of());
    }

    /** defaultBlockState */
    public class_2680 method_9564() { return defaultState; }

    @Override public String toString() { return "Block{minecraft:" + id + "}"; }
}
