/*
 * Checks the minimap HUD by reading pixels from the runner's last rendered window image and text
 * from the render output. One long test walks through exploration delay, zoom keys with config
 * saving, opacity, rotation, shape, corner, size, markers and the cave slice. Each step mutates
 * the shared FpMapConfig in place, and later steps rely on that state. For example, the cave badge
 * expects the ×1.3 zoom left by the zoom keys. Helpers turn GUI coordinates into window pixels by
 * multiplying by guiScale.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_746;

/** Job 7: the own minimap HUD, driven through the host runner (no optional mods). */
class OwnMapHudTest {
    /**
     * Any pixel outside the minimap must match this value exactly.
     */
    private static final int BG = 0x78A7FF;   // the runner's sky colour behind the HUD

    @BeforeAll
    static void boot() { Host.boot(""); }

    /** RGB of the last rendered frame at a GUI point. */
    private static int px(int gx, int gy) {
        var w = Host.main.mc.method_22683();
        // The alpha byte is masked off, so the result compares directly with BG and the 24-bit
        // colour constants.
        return w.image.getRGB(gx * w.guiScale, gy * w.guiScale) & 0xFFFFFF;
    }

    /** Dark pixels (window resolution) in a GUI rectangle: the "N" badge is a dark 10×10 box. */
    private static int darkIn(int gx0, int gy0, int gx1, int gy1) {
        var w = Host.main.mc.method_22683();
        int n = 0;
        // Both loops run over window pixels, so the count for a GUI box grows with guiScale
        // squared. The thresholds of 150 and 50 assume the badge covers most of a 12×12 GUI box or
        // almost none of it.
        for (int y = gy0 * w.guiScale; y < gy1 * w.guiScale; y++)
            for (int x = gx0 * w.guiScale; x < gx1 * w.guiScale; x++) if (dark(w.image.getRGB(x, y) & 0xFFFFFF)) n++;
        return n;
    }

    private static boolean light(int rgb) {
        // Each channel must exceed 0xC0 to count as light, and in dark below each channel must be
        // under 0x40. Mid-tones count as neither.
        return (rgb >> 16 & 255) > 0xC0 && (rgb >> 8 & 255) > 0xC0 && (rgb & 255) > 0xC0;
    }

    private static boolean dark(int rgb) {
        return (rgb >> 16 & 255) < 0x40 && (rgb >> 8 & 255) < 0x40 && (rgb & 255) < 0x40;
    }

    @Test
    void minimapCornerSizeShapeRotationOpacityZoomMarkersAndCave() throws Exception {
        FpMapConfig cfg = FpMapClient.config();
        class_746 p = Host.main.mc.field_1724;
        // Top-right (corner 1, size 96 → x 538..634); the terrain stays unexplored for the first 100 ticks.
        Host.run("tick 5", "render");
        // Before the first 100 ticks the map area is drawn dark instead of as terrain.
        assertTrue(dark(px(566, 54)));
        String out = Host.run("tick 100", "render");
        assertTrue(out.contains("text N") && out.contains("text ×2"), out);
        assertTrue(out.contains("text " + p.method_31477() + ", " + p.method_31478() + ", " + p.method_31479()), out);
        assertFalse(dark(px(566, 54)));
        assertNotEquals(BG, px(566, 54));
        // GUI x 34 lies on the left side, which is empty while the map is in the top-right corner.
        assertEquals(BG, px(34, 54));
        assertEquals(BG, px(546, 14));              // round: the box corner stays empty
        assertTrue(darkIn(580, 0, 592, 12) > 150);   // "N" badge on top of the ring

        // Zoom keys: = zooms in, - zooms out; the level is saved.
        assertTrue(Host.run("key equal", "tick 1", "render").contains("text ×2.7"));
        // The zoom level is 4 at ×2, 5 at ×2.7 and 3 at ×1.3. The saved JSON must hold the new
        // level right after the key press.
        assertEquals(5, cfg.mmZoom);
        assertTrue(Files.readString(Host.dir.resolve("config/lorvirio_map.json")).matches("(?s).*\"mmZoom\":\\s*5,.*"));
        assertTrue(Host.run("key minus", "key minus", "tick 1", "render").contains("text ×1.3"));
        assertEquals(3, cfg.mmZoom);

        // Opacity: the terrain lets more of the sky through at 40 % than at 100 %.
        cfg.mmOpacity = 100;
        Host.run("render");
        // Only the blue channel is compared. The sky is brighter in blue, so a more transparent
        // map raises it by more than 40.
        int opaque = px(566, 54) & 255;
        cfg.mmOpacity = 40;
        Host.run("render");
        assertTrue((px(566, 54) & 255) > opaque + 40);
        cfg.mmOpacity = 90;

        // Rotation: facing west (yaw 90) the rotating map puts north on the right-hand rim.
        Host.run("tp " + p.method_23317() + " " + p.method_23318() + " " + p.method_23321() + " 90 0");
        Host.run("render");
        // With north-up, the right rim at x 626..640 holds no badge.
        assertTrue(darkIn(626, 48, 640, 62) < 50);
        cfg.mmRotate = true;
        Host.run("render");
        // After rotation the "N" badge moves from the top of the ring to the right rim, and the
        // top spot empties.
        assertTrue(darkIn(626, 48, 640, 62) > 150);
        assertTrue(darkIn(580, 0, 592, 12) < 50);
        // Above the centre the pixel is light and below it is not, which shows the player arrow
        // still points up on the rotating map.
        assertTrue(light(px(582, 52)) && !light(px(582, 62)));   // the arrow points up
        cfg.mmRotate = false;

        // Square shape fills the box corner.
        cfg.mmShape = 1;
        Host.run("render");
        assertNotEquals(BG, px(546, 14));

        // Corner 0 (top-left) and size 4 (128 px).
        cfg.mmCorner = 0;
        Host.run("render");
        assertNotEquals(BG, px(34, 54));
        assertEquals(BG, px(566, 54));
        // The top-right box spans 538..634, a 6 px margin, so at the left a 96 px box ends at 102
        // and GUI x 125 is empty. A 128 px box ends at 134 and covers it.
        assertEquals(BG, px(125, 70));
        cfg.mmSize = 4;
        Host.run("render");
        assertNotEquals(BG, px(125, 70));

        // Markers: an out-of-range quest is pinned to the rim with a distance tray; the far node is not.
        Host.run("payload markers {\"op\":\"set\",\"markers\":["
                + "{\"id\":\"q1\",\"cat\":\"quest\",\"kind\":\"objective\",\"label\":\"主線\",\"x\":" + (p.method_31477() + 300) + ",\"y\":70,\"z\":" + p.method_31479() + "},"
                + "{\"id\":\"n1\",\"cat\":\"node\",\"kind\":\"ore\",\"x\":" + (p.method_31477() - 400) + ",\"y\":70,\"z\":" + p.method_31479() + "}]}");
        // The quest 300 blocks east is shown pinned with a distance label. The node 400 blocks
        // west leaves no label.
        out = Host.run("render");
        assertTrue(out.contains("text 300 格"), out);
        assertFalse(out.contains("text 400 格"), out);

        // Cave slice: under cover for three checks in a row → the badge shows the cave level.
        int y = Host.main.mc.field_1687.top(p.method_31477(), p.method_31479()) - 15;
        Host.run("tp " + p.method_23317() + " " + y + " " + p.method_23321());
        // Ten ticks are not enough for the required three cover checks in a row.
        assertFalse(Host.run("tick 10", "render").contains("洞穴"));
        out = Host.run("tick 30", "render");
        // The badge shows the exact teleport Y and the current zoom, ×1.3 from the zoom steps
        // above.
        assertTrue(out.contains("text 洞穴 Y " + y + "  ×1.3"), out);
    }
}
