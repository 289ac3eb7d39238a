// Stand-in for Minecraft 1.21.10's ArmorModelSet (returned by PlayerModel.method_72857): not the real thing.
package net.minecraft;

/** Only the chest piece (comp_4543) is kept: it is the one the mod reads. */
public record ArmorModelSet<T>(T comp_4543) {}
