/*
 * Runs a tick-numbered script when the FPMAP_DEVHUD environment variable is exactly "1". register
 * adds tick to every end-of-client tick, but tick is called only while field_1724 is non-null. At
 * 60 the script resets the panel layout fields, feeds InfoHud.handle a fixed slots JSON and equips
 * test items. It then alternates scale and layout changes with captures, with and without
 * HudEditScreen open. At 320 it writes the same default layout fields back before calling
 * method_1592.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_318;

final class DevInfoHud {
    private DevInfoHud() {
    }

    /**
     * Read once; an unset variable or any value other than "1" leaves DEV false, and register then
     * adds nothing.
     */
    static final boolean DEV = "1".equals(System.getenv("FPMAP_DEVHUD"));

    private static int ticks;

    static void register() {
        if (!DEV) return;
        // ticks advances only while field_1724 is non-null, so the schedule counts from when it
        // first appears and pauses while it is null.
        ClientTickEvents.END_CLIENT_TICK.register(client -> { if (client.field_1724 != null) tick(client); });
    }

    private static void tick(class_310 mc) {
        ticks++;
        mc.field_1690.field_1837 = false;
        var c = FpMapClient.config();
        switch (ticks) {
            case 60 -> {
                c.infoLines = null; c.infoPanelScale = 100;
                // The chained assignment sets all four position fields to -1. Tick 320 writes
                // these same defaults again.
                c.infoPanelX = c.infoPanelY = c.durabilityBarX = c.durabilityBarY = -1;
                // Eight slots, each with s, n, cur, max and st fields; the last four also give an
                // item id.
                InfoHud.handle("{\"slots\":[{\"s\":\"MAIN_WEAPON\",\"n\":\"霜王巨劍\",\"cur\":180,\"max\":200,\"st\":0},{\"s\":\"OFFHAND\",\"n\":\"盾\",\"cur\":150,\"max\":200,\"st\":1},{\"s\":\"HELMET\",\"n\":\"頭盔\",\"cur\":90,\"max\":200,\"st\":2},{\"s\":\"CHESTPLATE\",\"n\":\"胸甲\",\"cur\":40,\"max\":200,\"st\":3},{\"s\":\"LEGGINGS\",\"n\":\"護腿\",\"cur\":200,\"max\":200,\"st\":0,\"item\":\"minecraft:iron_leggings\"},{\"s\":\"BOOTS\",\"n\":\"靴子\",\"cur\":12,\"max\":200,\"st\":4,\"item\":\"minecraft:leather_boots\"},{\"s\":\"CLOAK\",\"n\":\"披風\",\"cur\":170,\"max\":200,\"st\":0,\"item\":\"minecraft:elytra\"},{\"s\":\"MOUNT\",\"n\":\"坐騎\",\"cur\":60,\"max\":200,\"st\":2,\"item\":\"minecraft:saddle\"}]}");
                mc.field_1724.method_31548().method_5447(6, new class_1799(class_1802.field_8802));
                mc.field_1724.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
                mc.field_1724.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
                // Scale 2 applies 40 ticks before the capture at 100, and scale 3 at 110 applies
                // before the capture at 150.
                setScale(mc, 2);
            }
            case 100 -> shot(mc, "devhud_s2_default.png");
            case 110 -> setScale(mc, 3);
            case 150 -> shot(mc, "devhud_s3_default.png");
            case 160 -> mc.method_1507(new HudEditScreen(null));
            case 200 -> shot(mc, "devhud_s3_editor.png");
            case 210 -> {
                List<String> all = new ArrayList<>();
                for (var l : InfoHud.Line.values()) all.add(l.id);
                // Turns on every InfoHud.Line id in enum order and moves both panels while
                // HudEditScreen is still open, so the capture at 240 shows the editor with the new
                // layout.
                c.infoLines = all; c.infoPanelScale = 125; c.infoPanelY = 0.30f;
                c.infoPanelX = 0.02f; c.durabilityBarX = 0.40f; c.durabilityBarY = 0.05f;
            }
            case 240 -> shot(mc, "devhud_s3_editor_moved.png");
            // Passing null to method_1507 replaces the editor before the final layout capture at
            // 290.
            case 250 -> mc.method_1507(null);
            case 290 -> shot(mc, "devhud_s3_moved.png");
            case 320 -> {
                c.infoLines = null; c.infoPanelScale = 100;
                c.infoPanelX = c.infoPanelY = c.durabilityBarX = c.durabilityBarY = -1;
                FpMapClient.LOG.info("[devhud] 全部截完");
                mc.method_1592();
            }
        }
    }

    /**
     * Writes s through method_41748, then calls method_15993; the captures are taken 40 ticks
     * after each call.
     */
    private static void setScale(class_310 mc, int s) {
        mc.field_1690.method_42474().method_41748(s);
        mc.method_15993();
    }

    private static void shot(class_310 mc, String name) {
        class_318.method_22690(mc.field_1697, name, mc.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devhud] {}：{}", name, msg.getString()));
    }
}
