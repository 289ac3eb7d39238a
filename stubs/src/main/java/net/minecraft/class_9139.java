// Stand-in for Minecraft 1.21.10's StreamCodec (intermediary class_9139): not the real thing.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** decode/encode carry plain names here (the mod never calls them; the Fabric replacement does). */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** of(encoder, decoder) */
    static <B, V> class_9139<B, V> method_56437(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        // Builds the codec from a plain BiConsumer and Function, where the game's of takes its own
        // StreamEncoder and StreamDecoder interfaces.
        return new class_9139<>() {
            @Override public V decode(B buf) { return decoder.apply(buf); }
            @Override public void encode(B buf, V value) { encoder.accept(buf, value); }
        };
    }
}
