// Stand-in for Minecraft 1.21.10's PlainTextContents (intermediary class_8828): not the real thing.
package net.minecraft;

import java.util.Optional;

public interface class_8828 extends class_7417 {
    /** LiteralContents */
    record class_2585(String comp_737) implements class_8828 {
        @Override public <T> Optional<T> method_27660(class_5348.class_5246<T> c, class_2583 style) {
            return c.accept(style, comp_737);
        }
    }
}
