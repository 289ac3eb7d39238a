// Stand-in for Minecraft 1.21.10's ResourceManager (intermediary class_3300): not the real thing.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.zip.ZipFile;

public class class_3300 {
    private final class_3283 packs;

    public class_3300(class_3283 packs) { this.packs = packs; }

    // getResource: assets/<ns>/<path> from the topmost selected pack that has it (built-in packs
    // from the classpath, "file/" packs from the resourcepacks folder, as folder or zip)
    public Optional<class_3298> method_14486(class_2960 id) {
        String p = "assets/" + id.method_12836() + "/" + id.method_12832();
        for (int i = packs.selected.size() - 1; i >= 0; i--) {
            String pack = packs.selected.get(i);
            URL u = null;
            try {
                if (packs.builtin.containsKey(pack)) {
                    u = class_3300.class.getClassLoader().getResource(packs.builtin.get(pack) + p);
                } else if (pack.startsWith("file/")) {
                    File f = new File(packs.dir, pack.substring(5));
                    if (f.isDirectory() && new File(f, p).isFile()) u = new File(f, p).toURI().toURL();
                    else if (f.isFile()) try (ZipFile z = new ZipFile(f)) {
                        if (z.getEntry(p) != null) u = new URL("jar:" + f.toURI() + "!/" + p);
                    }
                }
            } catch (IOException ignored) { }
            if (u != null) return Optional.of(new class_3298(u));
        }
        return Optional.empty();
    }
}
