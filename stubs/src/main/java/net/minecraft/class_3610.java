// Stand-in for Minecraft 1.21.10's FluidState (intermediary class_3610): not the real thing.
package net.minecraft;

/** A fluid (its tag, or null for none). */
public final class class_3610 {
    static final class_3610 EMPTY = new class_3610(null), WATER = new class_3610(class_3486.field_15517);
    private final class_6862 tag;

    private class_3610(class_6862 tag) { this.tag = tag; }

    /** isEmpty */
    public boolean method_15769() { return tag == null; }
    /** is(TagKey) */
    public boolean method_15767(class_6862 t) { return tag != null && tag.equals(t); }
}
