/*
 * Checks the key-binding fixes and preset cycling by adding key mappings under other mods' ids and
 * ticking through Host. other() registers such a mapping and key() reads what the map's own
 * mappings are bound to. keyConflictFixed records how far the one-time migration has run: 9 means
 * done, and a lower value makes the next tick rerun the later steps. The Iris and voice-mute fixes
 * run on every tick regardless.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/** The one-time key-conflict fix, the per-tick Iris and voice-mute fixes, and preset cycling on Y. */
class MarkersKeysTest {
    @BeforeAll
    static void boot() { Host.boot(""); }

    static class_310 mc() { return Host.main.mc; }

    /** A key mapping another mod registered, bound to the named key. */
    static class_304 other(String id, String key) {
        // Registered through field_1690, so the migration finds it among field_1839 like any other
        // mod's key.
        class_304 k = new class_304(id, class_3675.class_307.field_1668,
                class_3675.method_15981("key.keyboard." + key).method_1444(), FpMapClient.mainCategory());
        mc().field_1690.addKeyMapping(k);
        return k;
    }

    /**
     * Returns the bound key name of the mapping with this id, or null if none is registered.
     */
    static String key(String id) {
        for (class_304 k : mc().field_1690.field_1839) if (k.method_1431().equals(id)) return k.method_1428();
        return null;
    }

    @Test
    void keyConflictMigration() throws Exception {
        FpMapConfig c = FpMapClient.config();
        assertEquals(9, c.keyConflictFixed);                  // the first tick after joining ran it
        class_304 jm = other("key.journeymap.create_waypoint", "j");
        class_304 stranger = other("key.stranger.k", "k");
        other("key.debug.r", "r");                            // debug keys never count as a clash
        c.keyConflictFixed = 5;                               // 3..7: JourneyMap keys already done
        Host.run("tick");
        assertEquals("key.keyboard.j", jm.method_1428());
        assertEquals("key.keyboard.u", key("key.lorvirio_map.open"));   // k, r, y taken → u
        assertEquals("key.keyboard.r", key("key.lorvirio_map.track"));
        // Reaching 9 is saved to the map config, and the moved open key to options.txt.
        assertEquals(9, c.keyConflictFixed);
        assertTrue(Files.readString(Host.dir.resolve("config/lorvirio_map.json")).contains("\"keyConflictFixed\": 9"));
        assertTrue(Files.readString(Host.dir.resolve("options.txt")).contains("key_key.lorvirio_map.open:key.keyboard.u"));

        // Five more mappings take r, h, z, v and i, and the full map key is unbound with
        // field_16237; resetting to 0 reruns every step, including the one that unbinds
        // JourneyMap's j.
        for (String k : new String[]{"r", "h", "z", "v", "i"}) other("key.stranger." + k, k);
        for (class_304 k : mc().field_1690.field_1839)
            if (k.method_1431().equals("key.lorvirio_map.fullmap")) k.method_1422(class_3675.field_16237);
        c.keyConflictFixed = 0;
        Host.run("tick");
        assertEquals("key.keyboard.unknown", jm.method_1428());
        assertEquals("key.keyboard.r", key("key.lorvirio_map.track"));    // every fallback clashes → kept
        assertEquals("key.keyboard.m", key("key.lorvirio_map.fullmap"));  // unbound map key restored

        // every tick: voice mute leaves the map key; Iris keys leave K, O and R (unless rebound)
        class_304 mute = other("key.mute_microphone", "m");
        class_304 shaders = other("iris.keybind.toggleShaders", "k");
        class_304 packs = other("iris.keybind.shaderPackSelection", "o");
        class_304 reload = other("iris.keybind.reload", "g");
        Host.run("tick");
        assertEquals("key.keyboard.unknown", mute.method_1428());
        assertEquals("key.keyboard.f7", shaders.method_1428());
        assertEquals("key.keyboard.f8", packs.method_1428());
        assertEquals("key.keyboard.g", reload.method_1428());
        // Moving reload onto R gets it unbound next tick, while mute on n is kept because only m
        // is taken from it.
        reload.method_1422(class_3675.method_15981("key.keyboard.r"));
        mute.method_1422(class_3675.method_15981("key.keyboard.n"));
        Host.run("tick");
        assertEquals("key.keyboard.unknown", reload.method_1428());
        assertEquals("key.keyboard.n", mute.method_1428());

        // Iris leaves K before the one-time fix looks for clashes, so the open key keeps K.
        stranger.method_1422(class_3675.field_16237);
        shaders.method_1422(class_3675.method_15981("key.keyboard.k"));
        for (class_304 k : mc().field_1690.field_1839)
            if (k.method_1431().equals("key.lorvirio_map.open")) k.method_1422(class_3675.method_15981("key.keyboard.k"));
        // Rerunning from 5 with the open key and shaders both on K shows the order: shaders move
        // to F7 first, so the open key finds no clash.
        c.keyConflictFixed = 5;
        Host.run("tick");
        assertEquals("key.keyboard.k", key("key.lorvirio_map.open"));
    }

    @Test
    void presetCycling() {
        FpMapConfig c = FpMapClient.config();
        c.presets.clear();
        Host.run("key y", "tick");
        assertEquals("§7還沒有地圖模板，按 " + FpMapClient.openKeyName() + " 開設定存一組",
                mc().field_1705.overlayMessage.getString());

        // Each preset hides one category; after the loop the live state equals the last, so
        // activePreset is 2.
        for (String cat : new String[]{"node", "mob", "quest"}) {
            c.hiddenCategories.clear();
            c.hiddenCategories.add(cat);
            c.presets.add(c.capture(cat.toUpperCase()));
        }
        assertEquals(2, c.activePreset());
        Host.run("key y", "tick");                                  // last → wraps to the first
        assertEquals("§e地圖模板：§fNODE §7(1/3)", mc().field_1705.overlayMessage.getString());
        Host.run("key y", "tick");
        assertEquals("§e地圖模板：§fMOB §7(2/3)", mc().field_1705.overlayMessage.getString());
        // An extra hidden category matches no preset, so Y starts again from the first.
        c.hiddenCategories.add("barrel");                           // matches none → the first
        Host.run("key y", "tick");
        assertEquals(0, c.activePreset());
        // Y from preset 0 applies preset 1, copying its icon size 48 into the config.
        c.presets.get(1).iconSize = 48;
        Host.run("key y", "tick");
        assertEquals(48, c.iconSize);
        c.presets.clear();
        c.iconSize = 34;
        c.hiddenCategories.clear();
    }
}
