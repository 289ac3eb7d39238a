// Stand-in for Minecraft 1.21.10's PackRepository (intermediary class_3283): not the real thing.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_3283 {
    final File dir;   // <gameDir>/resourcepacks: "file/<name>" packs (folders or zips)
    // Host side: built-in packs, id -> classpath prefix of their root ("" for the game and mods).
    // Fabric's registerBuiltinResourcePack adds to it (and to selected when always enabled).
    public final Map<String, String> builtin = new LinkedHashMap<>(Map.of("vanilla", "", "fabric", ""));
    public final List<String> selected = new ArrayList<>(List.of("vanilla", "fabric")); // bottom first

    public class_3283(File gameDir) { dir = new File(gameDir, "resourcepacks"); }

    // getSelectedIds
    public List<String> method_29210() { return List.copyOf(selected); }

    // addPack(id): false when already selected or not available
    public boolean method_49427(String id) {
        boolean available = builtin.containsKey(id) || id.startsWith("file/") && new File(dir, id.substring(5)).exists();
        if (selected.contains(id) || !available) return false;
        selected.add(id);
        return true;
    }
}
