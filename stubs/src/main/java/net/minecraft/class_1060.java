// Stand-in for Minecraft 1.21.10's TextureManager (intermediary class_1060): not the real thing.
package net.minecraft;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Registered textures by id; an unknown id is read from the classpath (assets/<ns>/<path>), else blank. */
public class class_1060 {
    private final Map<class_2960, class_1044> byId = new HashMap<>();

    public class_1060() {}

    /** register(id, texture): replaces (and closes) an earlier one. */
    public void method_4616(class_2960 id, class_1044 tex) {
        class_1044 old = byId.put(id, tex);
        if (old != null && old != tex) old.close();
    }

    /** release(id) */
    public void method_4615(class_2960 id) {
        class_1044 old = byId.remove(id);
        if (old != null) old.close();
    }

    /** getTexture(id) */
    public class_1044 method_4619(class_2960 id) { return byId.computeIfAbsent(id, class_1060::load); }

    private static class_1044 load(class_2960 id) {
        try (InputStream in = class_1060.class.getClassLoader()
                .getResourceAsStream("assets/" + id.method_12836() + "/" + id.method_12832())) {
            if (in != null) return new class_1044(class_1011.method_4309(in));
        } catch (Exception ignored) {
            // unreadable: blank like a missing one
        }
        // A missing or unreadable file gives a blank 16 x 16 image. The game shows its
        // missing-texture pattern instead.
        return new class_1044(new class_1011(16, 16, true));
    }
}
