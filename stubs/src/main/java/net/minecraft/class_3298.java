// Stand-in for Minecraft 1.21.10's Resource (intermediary class_3298): not the real thing.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

/** A resource found on the classpath under assets/&lt;namespace&gt;/&lt;path&gt;. */
public class class_3298 {
    private final URL url;

    public class_3298(URL url) { this.url = url; }

    /** Host side: the resource for {@code id} (assets/ns/path on the classpath), as ResourceManager.getResource returns it. */
    public static Optional<class_3298> lookup(class_2960 id) {
        URL u = class_3298.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return Optional.ofNullable(u).map(class_3298::new);
    }

    /** open */
    public InputStream method_14482() throws IOException { return url.openStream(); }
}
