/*
 * Runs a tick-numbered script, with DEV taken from the fpmap.devlabels property. It turns on the
 * own minimap and labels, feeds Waypoints and OwnMap fixed JSON and applies demo markers around
 * the player. It then opens FullMapScreen and captures it at zoom 1 with labels on and off, and at
 * zoom 2.5. tick returns early until both field_1724 and field_1687 exist, then runs the step
 * matching ticks exactly. markers turns the Spec list into MarkerData with spread-out positions
 * and a colour chosen by category and tier.
 */
package lorvirio.map;

import lorvirio.map.own.FullMapScreen;
import lorvirio.map.own.OwnMap;
import lorvirio.map.own.Waypoints;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_318;

public final class DevLabels {
    private DevLabels() {
    }

    public static final boolean DEV = Boolean.getBoolean("fpmap.devlabels");

    /**
     * Counts only ticks on which both field_1724 and field_1687 were non-null.
     */
    private static int ticks;

    // Demo marker spec; dx/dz are offsets from the player, doubled when placed
    private record Spec(String cat, String kind, String name, String label, int dx, int dz, String icon, int tier, boolean danger) {
    }

    public static void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        ticks++;
        var cfg = FpMapClient.config();
        // Read on every call, so the markers at 60 and the centring at 100 and 145 use the
        // player's values at those ticks.
        int px = client.field_1724.method_31477(), py = client.field_1724.method_31478(), pz = client.field_1724.method_31479();
        switch (ticks) {
            case 40 -> {
                cfg.ownMinimap = true; cfg.showLabels = true;
                // Waypoints.dev is switched on before devServer receives the state JSON: count 0,
                // limit 10 and an itrack name.
                Waypoints.dev = true;
                Waypoints.devServer("{\"op\":\"state\",\"count\":0,\"limit\":10,\"itrack\":\"鐵礦石\",\"mtrack\":\"\"}");
                OwnMap.injectMapInfo("{\"v\":1,\"server\":\"town\",\"world\":\"fptest\",\"region\":\"Meridia\",\"zone\":\"town\"}");
            }
            case 60 -> FpMapClient.apply(markers(px, py, pz));
            case 80 -> client.method_1507(new FullMapScreen());
            case 100 -> {
                // The pattern check skips centring if the screen opened at 80 is no longer
                // current. devMouse gets a point offset by 2000 on both axes from the view centre.
                if (client.field_1755 instanceof FullMapScreen f) {
                    f.devView(px, pz, 1.0);
                    f.devMouse(new double[]{px + 2000, pz + 2000});
                }
            }
            case 120 -> shot(client, "devlabels_1_all_zoom1");
            // Labels are off only for the capture at 140; tick 145 turns them back on together
            // with the 2.5 zoom.
            case 125 -> cfg.showLabels = false;
            case 140 -> shot(client, "devlabels_2_default_zoom1");
            case 145 -> { cfg.showLabels = true; if (client.field_1755 instanceof FullMapScreen f) f.devView(px, pz, 2.5); }
            case 165 -> shot(client, "devlabels_3_all_zoom2_5");
            case 175 -> client.method_1592();
        }
    }

    private static void shot(class_310 client, String name) {
        class_318.method_22690(client.field_1697, name + ".png", client.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devlabels] {}：{}", name, msg.getString()));
    }

    /**
     * Each dx and dz is doubled and every marker shares py. For example, the first spec, (-38,
     * -22), lands at px - 76, pz - 44.
     */
    private static List<MarkerData> markers(int px, int py, int pz) {
        String npc = "minecraft:item/name_tag", book = "minecraft:item/writable_book",
               gate = "minecraft:block/nether_portal";

        List<Spec> specs = List.of(
            new Spec("npc", "npc", "競技場", "古雷陣營", -38, -22, npc, 0, false),
            new Spec("npc", "npc", "附魔師", "格雷", -4, -30, "minecraft:item/enchanted_book", 0, false),
            new Spec("npc", "npc", "附魔師", "琴", 2, -28, "minecraft:item/enchanted_book", 0, false),
            new Spec("npc", "npc", "競技場主", "琴雷", 12, -32, npc, 0, false),
            new Spec("npc", "npc", "鍛造師", "薇", 20, -34, "minecraft:item/iron_ingot", 0, false),

            new Spec("npc", "npc", "採集訓練官", "柯", -30, -10, "minecraft:item/iron_pickaxe", 0, false),
            new Spec("npc", "npc", "料理訓練官", "蘇", -26, -4, "minecraft:item/bread", 0, false),
            new Spec("npc", "npc", "戰鬥教官", "雷", -2, -12, "minecraft:item/iron_sword", 0, false),
            new Spec("npc", "npc", "魔法師", "裴", 14, -8, "minecraft:item/amethyst_shard", 0, false),
            new Spec("npc", "npc", "商人", "布朗", -12, 6, "minecraft:item/emerald", 0, false),
            new Spec("npc", "npc", "倉庫管理員", "德", -4, 8, "minecraft:item/chest_minecart", 0, false),
            new Spec("npc", "npc", "收藏家", "懷特", 8, 8, "minecraft:item/totem_of_undying", 0, false),
            new Spec("npc", "npc", "種子商人", "蘿拉", 4, 16, "minecraft:item/wheat_seeds", 0, false),
            new Spec("npc", "npc", "種子商人", "大樂", 12, 18, "minecraft:item/wheat_seeds", 0, false),
            new Spec("npc", "npc", "修理工", "加百", -22, 8, "minecraft:item/anvil", 0, false),
            new Spec("npc", "npc", "支線劇情", "1-3EX", 0, -4, book, 0, false),

            new Spec("portal", "region_portal", "區域傳送門", "→ Amelia", 22, -18, gate, 0, false),
            new Spec("portal", "region_portal", "區域傳送門", "→ 新手村", -14, -18, gate, 0, false),

            new Spec("quest", "objective", "任務目標", "主線 1-3 · 拜訪魔法師", 16, -6, book, 0, false),

            new Spec("node", "ore", "鐵礦石", "◎ 鐵礦石", 30, 4, "minecraft:item/raw_iron", 2, false),

            new Spec("mob", "lizardman", "蜥蜴人平民", "", -50, 22, null, 2, true),
            new Spec("mob", "lizardman", "蜥蜴人平民", "", -42, 28, null, 2, true),
            new Spec("mob", "lizardman", "蜥蜴人平民", "", -36, 34, null, 2, true),
            new Spec("mob", "lizardman", "蜥蜴人平民", "", -44, 42, null, 1, true),
            new Spec("mob", "lizardman", "蜥蜴人平民", "", -30, 46, null, 2, true));

        // i runs across all 25 specs, so ids run from lab-0 to lab-24 in list order.
        List<MarkerData> out = new ArrayList<>();
        int i = 0;
        for (Spec n : specs) {
            // True only for labels beginning with "◎ ", which here is the single ore spec.
            boolean itemTrack = n.label().startsWith("◎ ");
            // Mobs always get 0xFF5555 whatever their tier. Otherwise a tier above 0 uses
            // Categories.tierColor, so the ore with tier 2 gets tierColor(2), and tier 0 falls
            // back to 0xE8D9B0.
            int color = "mob".equals(n.cat()) ? 0xFF5555 : n.tier() > 0 ? Categories.tierColor(n.tier()) : 0xE8D9B0;
            out.add(new MarkerData("lab-" + i++, n.cat(), n.kind(), n.name(), n.tier(), 0, n.label(),
                    px + n.dx() * 2, py, pz + n.dz() * 2, n.icon(), null, color, itemTrack, n.danger()));
        }
        return out;
    }
}
