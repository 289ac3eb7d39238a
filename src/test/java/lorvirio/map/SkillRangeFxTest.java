/*
 * Tests the rangefx channel. "set N" applies the bit mask N to the config switches and frostPips,
 * saves the config and replies "state N". "ask" replies with the current mask, and every settings
 * save sends one too. From the masks below: bit 1 is frostTelegraph, bit 2 frostSlamTelegraph, bit
 * 4 rangeCrosshair, bit 8 frostReach, and bit 16 together with frostPips 2 gives 0.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 29 (range-effects sync) and its parsing of the server's messages. */
class SkillRangeFxTest {
    @BeforeAll
    static void boot() { Host.boot(""); }

    @Test
    void serverSetsTheSwitchesAndAsksForThem() throws Exception {
        Host.run("serve lorvirio:rangefx", "sent");
        // 13 is 1 + 4 + 8, so every switch but frostSlamTelegraph is on.
        String out = Host.run("payload rangefx set 13", "sent");
        assertEquals("sent lorvirio:rangefx state 13\n", out);
        FpMapConfig c = FpMapClient.config();
        assertTrue(c.frostTelegraph && !c.frostSlamTelegraph && c.rangeCrosshair && c.frostReach);
        // Bit 16 is clear, so frostPips becomes 2.
        assertEquals(2, c.frostPips);
        String saved = Files.readString(Host.dir.resolve("config/lorvirio_map.json"));
        assertTrue(saved.contains("\"frostSlamTelegraph\": false") && saved.contains("\"frostPips\": 2"), saved);
        assertEquals("sent lorvirio:rangefx state 13\n", Host.run("payload rangefx ask", "sent"));
    }

    @Test
    void setAndAskParsing() {
        Host.run("serve lorvirio:rangefx");
        FpMapConfig c = FpMapClient.config();
        c.frostPips = 2;
        // Bit 16 turns frostPips 2 into 0 ...
        assertEquals("sent lorvirio:rangefx state 18\n", Host.run("payload rangefx  set  18 ", "sent"));
        assertEquals(0, c.frostPips);
        assertTrue(!c.frostTelegraph && c.frostSlamTelegraph && !c.rangeCrosshair && !c.frostReach);
        // ... but keeps any other value; without it frostPips becomes 2.
        c.frostPips = 1;
        assertEquals("sent lorvirio:rangefx state 16\n", Host.run("payload rangefx set 16", "sent"));
        assertEquals(1, c.frostPips);
        assertEquals("sent lorvirio:rangefx state 15\n", Host.run("payload rangefx set 15", "sent"));
        assertEquals(2, c.frostPips);
        // Malformed or unknown messages change nothing and get no answer.
        for (String bad : new String[]{"set x", "set", "set 99999999999", "SET 1", "ask me", "state 3", ""})
            assertEquals("", Host.run("payload rangefx " + bad, "sent"), bad);
        assertTrue(c.frostTelegraph && c.frostSlamTelegraph && c.rangeCrosshair && c.frostReach);
        assertEquals("sent lorvirio:rangefx state 15\n", Host.run("payloadhex rangefx 0a61736b0a", "sent"));
        // Any save of the settings reports too; nothing goes out once the server no longer accepts it.
        c.frostReach = false;
        // The save reports on its own. Clearing frostReach takes away bit 8, so 15 becomes 7.
        c.save();
        assertEquals("sent lorvirio:rangefx state 7\n", Host.run("sent"));
        Host.run("disconnect", "join");
        // After reconnecting the channel is not served, so no reply goes out.
        assertEquals("", Host.run("payload rangefx ask", "sent"));
    }
}
