// Stand-in for Minecraft 1.21.10's ItemLore (intermediary class_9290): not the real thing.
package net.minecraft;

import java.util.List;

/** comp_2400 = lines */
public record class_9290(List<class_2561> comp_2400) {
}
