// Stand-in for Minecraft 1.21.10's Avatar entity (intermediary class_11890): not the real thing.
package net.minecraft;

/** The common parent of players and mannequins; everything it does comes from LivingEntity. */
public abstract class class_11890 extends class_1309 {
    protected class_11890(class_1299<?> type, class_1937 level) { super(type, level); }
}
