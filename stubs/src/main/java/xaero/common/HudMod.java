// Stand-in for Xaero's Minimap HudMod: not the real thing.
package xaero.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_332;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.element.render.over.MinimapElementOverMapRendererHandler;

public class HudMod {
    public static HudMod INSTANCE = new HudMod();

    private final Settings settings = new Settings();
    private final Minimap minimap = new Minimap();

    public Settings getSettings() { return settings; }

    public Minimap getMinimap() { return minimap; }

    public static final class Settings {
        /** Writes the minimap placement to <gameDir>/config/xaerominimap.txt. */
        public void saveSettings() throws IOException {
            Path p = class_310.method_1551().field_1697.toPath().resolve("config").resolve("xaerominimap.txt");
            Files.createDirectories(p.getParent());
            Files.writeString(p, "minimap.fromRight=" + BuiltInHudModules.MINIMAP.transform.fromRight + "\n");
        }
    }

    public static final class Minimap {
        /** Edge of the square minimap in GUI pixels. */
        public static final int SIZE = 64;
        private final MinimapElementOverMapRendererHandler handler = new MinimapElementOverMapRendererHandler();

        public MinimapElementOverMapRendererHandler getOverMapRendererHandler() { return handler; }

        /** Host side: draws the minimap frame in its corner (left, or right when placed from the right) and the elements over it. */
        public void render(class_332 g) {
            int w = class_310.method_1551().method_22683().method_4486();
            int x = BuiltInHudModules.MINIMAP.transform.fromRight ? w - SIZE - 4 : 4, y = 4;
            g.method_25294(x - 1, y - 1, x + SIZE + 1, y + SIZE + 1, 0xFF000000);
            g.method_25294(x, y, x + SIZE, y + SIZE, 0xFF3A4A2A);
            handler.render(g, x + SIZE / 2, y + SIZE / 2, SIZE / 2);
        }
    }
}
