// Stand-in for Minecraft 1.21.10's ClientboundDamageEventPacket (intermediary class_8143): not the real thing.
package net.minecraft;

/** comp_1267 = entityId, comp_1269 = sourceCauseId (-1 when none). */
public record class_8143(int comp_1267, int comp_1269) {
}
