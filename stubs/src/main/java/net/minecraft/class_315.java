// Stand-in for Minecraft 1.21.10's Options (intermediary class_315): not the real thing.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_315 {
    // Vanilla key mappings: a word alone starts a category, "id:key" makes a mapping.
    private static final String VANILLA = "movement forward:w left:a back:s right:d jump:space sneak:left.shift"
            + " sprint:left.control gameplay attack:mouse.left use:mouse.right pickItem:mouse.middle inventory drop:q"
            + " inventory:e swapOffhand:f hotbar.1:1 hotbar.2:2 hotbar.3:3 hotbar.4:4 hotbar.5:5 hotbar.6:6 hotbar.7:7"
            + " hotbar.8:8 hotbar.9:9 creative saveToolbarActivator:c loadToolbarActivator:x multiplayer chat:t"
            + " playerlist:tab command:slash socialInteractions:p misc advancements:l screenshot:f2"
            + " togglePerspective:f5 smoothCamera:unknown fullscreen:f11 spectatorOutlines:unknown";

    private static final Map<String, class_304.class_11900> CATEGORIES = new HashMap<>();
    private final File file;
    // All key mappings. Vanilla ones, then those made before the options; KeyBindingHelper appends later
    // ones (the mod's, made during its init) with addKeyMapping.
    public class_304[] field_1839;
    public final class_304 field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1867, field_1904, field_1890;
    public boolean field_1827;          // advanced tooltips
    public boolean field_1837 = true;   // pause on lost focus
    public boolean field_1842;          // HUD hidden
    public int renderDistance = 12;
    private class_5498 cameraType = class_5498.field_26664;
    /**
     * GUI scale starts at 2 here; the game's default is 0, which picks the largest scale that fits
     * the window.
     */
    private final class_7172<Integer> guiScale = new class_7172<>(2), maxFps = new class_7172<>(120);
    private final class_7172<Boolean> vsync = new class_7172<>(true), entityShadows = new class_7172<>(true);
    private final class_7172<class_4063> clouds = new class_7172<>(class_4063.field_18164);
    private final class_7172<Double> chatLineSpacing = new class_7172<>(0.0), chatScale = new class_7172<>(1.0),
            chatWidth = new class_7172<>(1.0);

    public class_315(File gameDir) {
        file = new File(gameDir, "options.txt");
        List<class_304> keys = new ArrayList<>();
        class_304.class_11900 cat = null;
        for (String e : VANILLA.split(" ")) {
            int c = e.indexOf(':');
            if (c < 0) { cat = CATEGORIES.computeIfAbsent(e, n -> class_304.class_11900.method_74698(class_2960.method_60655("minecraft", n))); continue; }
            String k = e.substring(c + 1);
            class_3675.class_306 key = class_3675.method_15981(k.startsWith("mouse.") ? "key." + k : "key.keyboard." + k);
            keys.add(new class_304("key." + e.substring(0, c), key.method_1442(), key.method_1444(), cat));
        }
        for (class_304 k : class_304.ALL.values()) if (!keys.contains(k)) keys.add(k);
        field_1839 = keys.toArray(new class_304[0]);
        field_1894 = find("key.forward"); field_1913 = find("key.left"); field_1881 = find("key.back");
        field_1849 = find("key.right"); field_1903 = find("key.jump"); field_1832 = find("key.sneak");
        field_1867 = find("key.sprint"); field_1904 = find("key.use"); field_1890 = find("key.chat");
    }

    // load: the saved bindings ("key_<id>:<key name>"). The runner calls it once the client entrypoints have
    // run, so the mappings registered through Fabric's key binding API are in the list, as in the game.
    public void method_1636() {
        try {
            if (file.exists()) for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int c = line.indexOf(':');
                // Only key_ lines are read; the game's options file holds every other option too,
                // which this stub neither loads nor saves.
                class_304 k = c > 4 && line.startsWith("key_") ? find(line.substring(4, c)) : null;
                if (k != null) k.method_1422(class_3675.method_15981(line.substring(c + 1)));
            }
        } catch (IOException | IllegalArgumentException ignored) { }
        class_304.method_1426();
    }

    private class_304 find(String id) {
        for (class_304 k : field_1839) if (k.method_1431().equals(id)) return k;
        return null;
    }

    // Host side (KeyBindingHelper): appends a mapping unless it is already listed.
    public void addKeyMapping(class_304 k) {
        if (find(k.method_1431()) != k) { field_1839 = Arrays.copyOf(field_1839, field_1839.length + 1); field_1839[field_1839.length - 1] = k; }
    }

    // save: writes the key bindings to <gameDir>/options.txt
    public void method_1640() {
        StringBuilder b = new StringBuilder();
        // Only key bindings are written, so any other options already in the file are lost.
        for (class_304 k : field_1839) b.append("key_").append(k.method_1431()).append(':').append(k.method_1428()).append('\n');
        try { Files.writeString(file.toPath(), b, StandardCharsets.UTF_8); } catch (IOException ignored) { }
    }

    public class_5498 method_31044() { return cameraType; }
    public void method_31043(class_5498 type) { cameraType = type; }
    public int method_38521() { return renderDistance; }
    public class_7172<Integer> method_42474() { return guiScale; }
    public class_7172<Integer> method_42524() { return maxFps; }
    public class_7172<Boolean> method_42433() { return vsync; }
    public class_7172<Boolean> method_42435() { return entityShadows; }
    public class_7172<class_4063> method_42528() { return clouds; }
    public class_7172<Double> method_42546() { return chatLineSpacing; }
    public class_7172<Double> method_42554() { return chatScale; }
    public class_7172<Double> method_42556() { return chatWidth; }
}
