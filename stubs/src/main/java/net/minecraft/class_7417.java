// Stand-in for Minecraft 1.21.10's ComponentContents (intermediary class_7417): not the real thing.
package net.minecraft;

import java.util.Optional;

public interface class_7417 {
    /** visit(StyledContentConsumer, Style) */
    <T> Optional<T> method_27660(class_5348.class_5246<T> consumer, class_2583 style);
}
