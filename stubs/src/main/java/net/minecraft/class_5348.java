// Stand-in for Minecraft 1.21.10's FormattedText (intermediary class_5348): not the real thing.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    /** visit(StyledContentConsumer, Style): styled pieces in order; stops at the first non-empty result. */
    <T> Optional<T> method_27658(class_5246<T> consumer, class_2583 style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        method_27658((s, t) -> { sb.append(t); return Optional.empty(); }, class_2583.field_24360);
        return sb.toString();
    }

    /** of(String, Style) */
    static class_5348 method_29431(String text, class_2583 style) {
        return new class_5348() {
            @Override public <T> Optional<T> method_27658(class_5246<T> c, class_2583 parent) {
                return c.accept(style.applyTo(parent), text);
            }
        };
    }

    /** StyledContentConsumer */
    @FunctionalInterface
    interface class_5246<T> { Optional<T> accept(class_2583 style, String text); }
}
