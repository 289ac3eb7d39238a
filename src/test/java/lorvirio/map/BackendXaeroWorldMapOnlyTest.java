/*
 * Boots with only Xaero's world map. The Xaero pack is registered and the world map shows markers
 * and the toggle button. No minimap corner fix is applied, no other minimap is named, and the own
 * minimap stays on and is drawn.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import lorvirio.map.own.MinimapSwitch;
import lorvirio.map.xaero.XaeroBackend;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xaero.hud.minimap.BuiltInHudModules;

/** Xaero's world map without its minimap: pack and world-map layer yes; corner fix and minimap switch no. */
class BackendXaeroWorldMapOnlyTest {
    @BeforeAll
    static void boot() { Host.boot("xaeroworldmap"); }

    @Test
    void worldMapAloneGetsMarkersAndThePackButLeavesTheMinimapsAlone() throws Exception {
        List<String> packs = class_310.method_1551().method_1520().method_29210();
        assertTrue(packs.contains("lorvirio_map:xaero_zh_tw"), packs.toString());
        assertFalse(packs.contains("lorvirio_map:journeymap_zh_tw"), packs.toString());

        // Three ticks give any first-tick corner fix time to run, yet the transform, the config
        // file and mapCornerFixed stay untouched.
        Host.run("tick 3");
        assertFalse(BuiltInHudModules.MINIMAP.transform.fromRight);
        assertFalse(Files.exists(Host.dir.resolve("config/xaerominimap.txt")));
        assertTrue(FpMapClient.config().mapCornerFixed.isEmpty());

        // With no other minimap installed, ownMinimap defaults to true.
        assertNull(MinimapSwitch.OTHER_MAP);
        assertEquals(Boolean.TRUE, FpMapClient.config().ownMinimap);
        // Without replace, this update is merged over any stored markers.
        Host.run("payload markers {\"op\":\"set\",\"markers\":[{\"id\":\"b\",\"cat\":\"boss\",\"kind\":\"drake\",\"kindName\":\"Drake\",\"highlight\":true,\"x\":-20,\"z\":-10}]}", "tick");
        assertTrue(Host.run("render").contains("  text N\n"), "own minimap drawn");
        XaeroBackend.devOpenWorldMap();
        String out = Host.run("render");
        assertTrue(out.contains("text Drake\n"), out);
        assertTrue(out.contains("text 【伺服器】標記：開"), out);
    }
}
