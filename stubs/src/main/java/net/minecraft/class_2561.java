// Stand-in for Minecraft 1.21.10's Component (intermediary class_2561): not the real thing.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_2561 extends class_5348 {
    /** getStyle */
    class_2583 method_10866();
    /** getContents */
    class_7417 method_10851();
    /** getSiblings */
    List<class_2561> method_10855();

    @Override default <T> Optional<T> method_27658(class_5348.class_5246<T> c, class_2583 parent) {
        class_2583 s = method_10866().applyTo(parent);
        Optional<T> r = method_10851().method_27660(c, s);
        if (r.isPresent()) return r;
        for (class_2561 sib : method_10855()) {
            r = sib.method_27658(c, s);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** getVisualOrderText: the styled pieces in order, § codes applied (see class_5481). */
    default class_5481 method_30937() { return class_5481.of(this); }

    /** literal */
    static class_5250 method_43470(String text) { return new class_5250(new class_8828.class_2585(text)); }
    /** translatable */
    static class_5250 method_43471(String key) { return new class_5250(new class_2588(key)); }
    /** empty */
    static class_5250 method_43473() { return method_43470(""); }
}
