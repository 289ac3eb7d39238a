// Stand-in for Minecraft 1.21.10's EntityType (intermediary class_1299): not the real thing.
package net.minecraft;

/** An entity kind: its id and size. */
public final class class_1299<T extends class_1297> {
    /** PLAYER */
    public static final class_1299<class_1657> field_6097 = new class_1299<>("player", 0.6f, 1.8f, 1.62f);
    /** ZOMBIE */
    public static final class_1299<class_1642> field_6051 = new class_1299<>("zombie", 0.6f, 1.95f, 1.74f);
    /** ITEM */
    public static final class_1299<class_1542> field_6052 = new class_1299<>("item", 0.25f, 0.25f, 0.2125f);
    /** ARMOR_STAND */
    public static final class_1299<class_1531> field_6131 = new class_1299<>("armor_stand", 0.5f, 1.975f, 1.7775f);
    /** ITEM_DISPLAY */
    public static final class_1299<class_8113.class_8122> field_42456 = new class_1299<>("item_display", 0f, 0f, 0f);
    /** TEXT_DISPLAY */
    public static final class_1299<class_8113> field_42457 = new class_1299<>("text_display", 0f, 0f, 0f);
    /** BLOCK_DISPLAY */
    public static final class_1299<class_8113> field_42460 = new class_1299<>("block_display", 0f, 0f, 0f);
    /** MANNEQUIN */
    public static final class_1299<class_1309> field_62515 = new class_1299<>("mannequin", 0.6f, 1.8f, 1.62f);

    /**
     * The game's EntityType keeps its size in an EntityDimensions value and gets its id from the
     * registry; this stub holds both as plain package fields.
     */
    final String id;
    final float width, height, eyeHeight;

    private class_1299(String id, float width, float height, float eyeHeight) {
        this.id = id; this.width = width; this.height = height; this.eyeHeight = eyeHeight;
    }

    @Override public String toString() { return "minecraft:" + id; }
}
