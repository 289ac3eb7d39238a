/*
 * Sends lorvirio:mapinfo payloads and checks the map key that OwnMap reports and the minimap text
 * they produce. A normal zone derives its key from server and world, and a dungeon derives it from
 * zone and session. The second payload replaces the first entirely.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lorvirio.map.own.OwnMap;

/** Job 10: the `lorvirio:mapinfo` payload sets zone, region, sub, tier panel, dungeon floor and the map key. */
class OwnMapInfoTest {
    @BeforeAll
    static void boot() { Host.boot(""); }

    @Test
    void mapInfoPayloadDrivesMinimapAndMapKey() {
        Host.run("tick 5");
        // Until a mapinfo payload arrives, the info reports itself as unknown.
        assertFalse(OwnMap.info().known());
        String out = Host.run("payload mapinfo {\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"region\":\"Meridia\",\"sub\":\"舊礦坑\","
                + "\"zone\":\"wild\",\"tier\":5,\"tierMin\":4,\"ench\":[1200,250,50],\"enchPvp\":1.5,"
                + "\"gather\":[{\"f\":\"ore\",\"n\":\"礦石\",\"pct\":40,\"t\":[[4,60],[5,30]]}],\"spec\":\"ore\"}", "render");
        assertEquals("wild~fptest", OwnMap.info().mapKey());
        // Region · sub line and the zone panel: tier capsule, enchant total with the PvP multiplier,
        // the gathering icon's main tier and the spec star. No cave badge: zoom only.
        for (String t : new String[] {"Meridia · 舊礦坑", "T4–5", "附魔 ", "15.0%", "×1.5", "4", "★", "×2"})
            assertTrue(out.contains("text " + t + "\n"), t + " in\n" + out);

        // A dungeon: its own map key (session), the forced slice shows the floor, zoomed in to ×4,
        // no region line and no zone panel.
        Host.run("payload mapinfo {\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"zone\":\"dungeon\",\"tier\":6,\"floor\":2,\"session\":\"dev-1\"}");
        assertEquals("dungeon~dev-1", OwnMap.info().mapKey());
        // Ten ticks let the forced floor slice take effect before the render.
        out = Host.run("tick 10", "render");
        assertTrue(out.contains("text 第 2 層  ×4\n"), out);
        assertFalse(out.contains("Meridia") || out.contains("附魔"), out);
    }
}
