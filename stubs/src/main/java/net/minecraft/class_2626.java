// Stand-in for Minecraft 1.21.10's ClientboundBlockUpdatePacket (intermediary class_2626): not the real thing.
package net.minecraft;

/** Named only by a mixin's handler signature; a block change as the server sends it. */
public record class_2626(class_2338 pos, class_2680 state) {
}
