// Stand-in for Minecraft 1.21.10's Blocks (intermediary class_2246): not the real thing.
package net.minecraft;

/** The blocks the generated terrain is made of. */
public final class class_2246 {
    /** AIR */
    public static final class_2248 field_10124 = new class_2248("air", class_3620.field_16008, class_3610.EMPTY, false);
    /** STONE */
    public static final class_2248 field_10340 = new class_2248("stone", class_3620.field_16023, class_3610.EMPTY, true);
    /** GRASS_BLOCK */
    public static final class_2248 field_10219 = new class_2248("grass_block", class_3620.field_15999, class_3610.EMPTY, true);
    /** DIRT */
    public static final class_2248 field_10566 = new class_2248("dirt", class_3620.field_16000, class_3610.EMPTY, true);
    /** SAND */
    public static final class_2248 field_10102 = new class_2248("sand", class_3620.field_15986, class_3610.EMPTY, true);
    /** BEDROCK */
    public static final class_2248 field_9987 = new class_2248("bedrock", class_3620.field_16023, class_3610.EMPTY, true);
    /** WATER */
    public static final class_2248 field_10382 = new class_2248("water", class_3620.field_16019, class_3610.WATER, false);

    private class_2246() {}
}
