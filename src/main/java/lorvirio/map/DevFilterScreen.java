/*
 * Runs a tick-numbered script, with DEV taken from the fpmap.devfilter property. At tick 60 it
 * sets up config and demo markers. Then, for each KINDS entry, it opens a new FpMapScreen with
 * devSelect applied and passes a numbered name to class_318.method_22690 25 ticks later. Steps
 * match devTicks exactly.
 */
package lorvirio.map;

import net.minecraft.class_310;
import net.minecraft.class_318;

final class DevFilterScreen {
    private DevFilterScreen() {
    }

    static final boolean DEV = Boolean.getBoolean("fpmap.devfilter");

    private static final String[] KINDS = {"event:cotton", "node:cotton", "mob:skeleton_archer", "portal:region_portal"};
    private static int devTicks;

    static void devTick(class_310 client) {
        devTicks++;
        client.field_1690.field_1837 = false;
        if (devTicks == 60) {
            client.field_1690.method_42474().method_41748(2);
            client.method_15993();
            FpMapClient.config().collapsedCategories.remove("event");
            DemoMarkers.spawnAround(client);
            var c = FpMapClient.config();
            // Presets are seeded only when the list is empty. The second capture is taken while
            // node is hidden and is inserted at index 0, after which node is shown again.
            if (c.presets.isEmpty()) {
                c.presets.add(c.capture("打怪用"));
                c.hiddenCategories.add("node");
                c.presets.add(0, c.capture("採集用"));
                c.hiddenCategories.remove("node");
            }
        }
        // Each kind: open the map with it selected, then take a screenshot 25 ticks later
        for (int i = 0; i < KINDS.length; i++) {
            // With four kinds, screens open at 80, 120, 160 and 200, and captures follow at 105,
            // 145, 185 and 225.
            int base = 80 + i * 40;
            if (devTicks == base) {
                FpMapScreen s = new FpMapScreen(null);
                s.devSelect(KINDS[i]);
                client.method_1507(s);
            } else if (devTicks == base + 25) {
                class_318.method_22690(client.field_1697,
                        "devfilter_" + i + ".png", client.method_1522(), 1,
                        msg -> FpMapClient.LOG.info("[devfilter] {}", msg.getString()));
            }
        }
        // For four kinds this is tick 240, after the last capture at 225.
        if (devTicks == 80 + KINDS.length * 40) client.method_1592();
    }
}
