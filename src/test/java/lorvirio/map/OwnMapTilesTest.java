/*
 * Checks the lifecycle of the map tiles on disk. Leaving the world writes each 256×256 tile as a
 * PNG under lorvirio_map/<server>/<map key>. The next session reloads the tile, merging file-only
 * pixels with freshly scanned ones. Then one map is cleared, and then all of them. The tile thread
 * writes and deletes in the background, so every disk check goes through await. The steps must run
 * in order, because each session reuses the files the previous one left.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lorvirio.map.own.OwnMap;

/** Job 9: loaded chunks painted into 256×256 tiles, saved as PNG, reloaded, cleared. */
class OwnMapTilesTest {
    @BeforeAll
    static void boot() { Host.boot(""); }

    /** Waits (the tile thread writes and deletes) until the condition holds, at most 5 s. */
    private static void await(java.util.function.BooleanSupplier ok) throws InterruptedException {
        // The loop polls at most 100 times 50 ms. The final assertion re-checks once, so a
        // condition that is still false fails the test.
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(ok.getAsBoolean());
    }

    @Test
    void tilesSavedReloadedAndCleared() throws Exception {
        Path root = Host.dir.resolve("lorvirio_map"), map = root.resolve("localhost").resolve("dim~overworld");
        Path tile = map.resolve("0_0.png");
        // After 100 ticks the per-dimension map is known; the loaded chunks around (0, 0) are painted
        // and written when the world is left.
        Host.run("tick 120", "disconnect");
        // Tiles 0_0 and −1_−1 meet at the origin, so both must exist after the chunks around (0,
        // 0) are painted.
        await(() -> Files.exists(tile) && Files.exists(map.resolve("-1_-1.png")));
        BufferedImage img = ImageIO.read(tile.toFile());
        assertEquals(256, img.getWidth());
        assertEquals(256, img.getHeight());
        int terrain = img.getRGB(0, 0);
        assertEquals(255, terrain >>> 24);           // scanned column: opaque map colour
        // A pixel that was never scanned keeps alpha 0, which is how the reload step tells
        // file-only data from scanned data.
        assertEquals(0, img.getRGB(200, 200) >>> 24); // never loaded: transparent

        // Reload: a pixel only the file has survives the next session's rescan and save; a scanned
        // pixel changed on disk is painted again from the chunk.
        img.setRGB(200, 200, 0xFF123456);
        img.setRGB(0, 0, 0xFF654321);
        ImageIO.write(img, "png", tile.toFile());
        Host.run("join", "tick 120", "disconnect");
        // The wait ends only when the scanned pixel has been repainted from the chunk, which
        // proves the second save happened.
        await(() -> { try { return ImageIO.read(tile.toFile()).getRGB(0, 0) == terrain; } catch (Exception e) { return false; } });
        assertEquals(0xFF123456, ImageIO.read(tile.toFile()).getRGB(200, 200));

        // Clear this map, then all maps.
        Host.run("join", "tick 110");
        Files.createDirectories(root.resolve("localhost").resolve("other~map"));
        // The empty 9_9 tile exists only on disk. The first get with false must return null
        // because the read is queued, not done inline.
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", map.resolve("9_9.png").toFile());
        assertNull(OwnMap.TILES.get("dim~overworld", 9, 9, false));   // a background read is queued
        OwnMap.clearCurrentMap();
        await(() -> !Files.exists(map));
        Host.run("tick");
        // After the clear and a tick, the queued read must not bring the deleted tile back.
        assertNull(OwnMap.TILES.get("dim~overworld", 9, 9, false));   // and the cleared tile stays gone
        // Clearing the current map removes only the dim~overworld folder. The sibling map under
        // the same server stays until clearAllMaps removes the whole root.
        assertTrue(Files.exists(root.resolve("localhost").resolve("other~map")));
        OwnMap.clearAllMaps();
        await(() -> !Files.exists(root));
    }
}
