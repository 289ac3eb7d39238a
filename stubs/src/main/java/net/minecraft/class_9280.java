// Stand-in for Minecraft 1.21.10's CustomModelData (intermediary class_9280): not the real thing.
package net.minecraft;

import java.util.List;

public record class_9280(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
}
