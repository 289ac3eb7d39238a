package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.client.ui.UIManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackendJourneyMapTest {
    @BeforeAll
    static void boot() { Host.boot("journeymap"); }

    @Test
    void explore() {
        String out = Host.run("payload markers {\"op\":\"set\",\"markers\":[{\"id\":\"ore1\",\"cat\":\"node\",\"kind\":\"iron\",\"kindName\":\"Iron\",\"tier\":2,\"x\":10,\"z\":10}]}", "tick 2");
        System.out.println("OUT1 " + out);
        for (MarkerOverlay o : UIManager.INSTANCE.shown) System.out.println("OV " + o);
        UIManager.Fullscreen f = UIManager.INSTANCE.getOrOpenFullscreenMap();
        System.out.println("FS " + f.field_22789 + "x" + f.field_22790 + " " + f.display.buttons);
        out = Host.run("screen", "render");
        System.out.println("OUT2 " + out);
        int sx = f.field_22789 / 2 + 10, sy = f.field_22790 / 2 + 10;
        out = Host.run("scroll " + sx + " " + sy + " 0", "render", "tick", "render");
        System.out.println("OUT3 " + out);
        out = Host.run("key r", "tick", "render");
        System.out.println("OUT4 " + out + " tracked=" + FpMapClient.tracked());
    }
}
