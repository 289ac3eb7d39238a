package lorvirio.map;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmokeTest {
    @BeforeAll
    static void boot() { Host.boot(""); }

    @Test
    void demoMarkersReachTheStore() {
        String out = Host.run("say /fpmap demo", "tick 2");
        assertTrue(out.contains("測試標記"), out);
        assertTrue(FpMapClient.store().all().size() > 10);
    }
}
