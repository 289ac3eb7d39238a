// Stand-in for JourneyMap's JourneymapClient (reached by the mod through reflection): not the real thing.
package journeymap.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

/** Only the two minimap property sets and their HUD render layer. */
public class JourneymapClient {
    private static final JourneymapClient INSTANCE = new JourneymapClient();
    private final MiniMapProperties props1 = new MiniMapProperties(1), props2 = new MiniMapProperties(2);

    public static JourneymapClient getInstance() { return INSTANCE; }

    public MiniMapProperties getMiniMapProperties1() { return props1; }

    public MiniMapProperties getMiniMapProperties2() { return props2; }

    public static final class MiniMapProperties {
        private final int id;
        /** null until set: JourneyMap's default layer. */
        public final Property hudRenderLayer = new Property();

        MiniMapProperties(int id) { this.id = id; }

        /** Writes <gameDir>/config/journeymap/minimap<id>.txt. */
        public void save() throws IOException {
            // This stub writes a one-line text file holding only hudRenderLayer, while the real
            // minimap properties carry many other settings and are saved through JourneyMap's own
            // config files.
            Path p = class_310.method_1551().field_1697.toPath().resolve("config/journeymap/minimap" + id + ".txt");
            Files.createDirectories(p.getParent());
            Files.writeString(p, "hudRenderLayer=" + hudRenderLayer.value + "\n");
        }
    }

    public static final class Property {
        public Object value;

        public void set(Object v) { value = v; }
    }
}
