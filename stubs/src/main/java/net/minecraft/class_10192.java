// Stand-in for Minecraft 1.21.10's Equippable component (intermediary class_10192): not the real thing.
package net.minecraft;

import java.util.Optional;

/** Only the slot and the equipment asset id. */
public record class_10192(class_1304 comp_3174, Optional<class_5321<?>> comp_3176) {}
