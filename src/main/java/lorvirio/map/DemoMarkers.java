/*
 * Builds a fixed set of fake map markers around the local player and hands the whole list to
 * FpMapClient.apply in one call. Each Demo row holds category, kind, name, icon pattern, tier,
 * rarity and an offset. spawnAround turns each row into an icon and a color, then appends two
 * party members and a portal entry that expires. Nothing happens without a player, and every
 * marker shares the player's block Y.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/**
 * 示範標記：在玩家周圍固定的相對位置注入一組本機假資料標記，
 * 涵蓋資源點、精靈、動物、傳送門、木桶、護送、怪物、首領、隊友與次元通道。
 */
final class DemoMarkers {
    private DemoMarkers() {}

    /**
     * dx and dz are doubled when placed, so the row (18, 4) ends up 36 and 8 blocks from the
     * player on X and Z.
     */
    private record Demo(String cat, String kind, String name, String pattern, int tier, int rarity, int dx, int dz) {}

    static void spawnAround(class_310 mc) {
        if (mc.field_1724 == null) return;
        int ox = mc.field_1724.method_31477();
        int oy = mc.field_1724.method_31478();
        int oz = mc.field_1724.method_31479();
        List<Demo> spots = List.of(
                new Demo("node", "tree", "樹木", "material:item/wood_t{t}_{r}", 4, 0, 18, 4),
                new Demo("node", "tree", "樹木", "material:item/wood_t{t}_{r}", 5, 3, 24, -10),
                new Demo("node", "ore", "礦石", "material:item/crystal_ore_t{t}_{r}", 6, 2, -14, 16),
                new Demo("node", "ore", "礦石", "material:item/crystal_ore_t{t}_{r}", 4, 4, -22, 4),
                new Demo("node", "stone", "石頭", "material:item/stone_t{t}_{r}", 5, 1, -6, -24),
                new Demo("node", "cotton", "棉花", "material:item/cotton_t{t}_{r}", 4, 0, 10, 22),
                new Demo("creature", "tree_spirit", "樹木精靈", "material:item/wood_t{t}_{r}", 5, 2, 30, 14),
                new Demo("creature", "crystal_spirit", "水晶精靈", "material:item/crystal_ore_t{t}_{r}", 4, 0, -30, -14),
                // 動物：一群
                new Demo("animal", "hide", "皮革", "material:item/hide_t{t}_{r}", 5, 0, -34, 28),
                new Demo("animal", "hide", "皮革", "material:item/hide_t{t}_{r}", 5, 1, -30, 32),
                new Demo("animal", "hide", "皮革", "material:item/hide_t{t}_{r}", 5, 0, -37, 24),
                new Demo("animal", "hide", "皮革", "material:item/hide_t{t}_{r}", 5, 2, -28, 26),
                new Demo("animal", "hide", "皮革", "material:item/hide_t{t}_{r}", 5, 0, -33, 34),
                new Demo("animal", "hide", "皮革", "material:item/hide_t{t}_{r}", 4, 3, 36, -28),
                // 事件
                new Demo("event", "tree", "樹木", "material:item/wood_t{t}_{r}", 6, 4, -40, -36),
                // 區域傳送門
                new Demo("portal", "region_portal", "區域傳送門", "minecraft:block/nether_portal", 0, 0, 50, -6),
                // 野外木桶
                new Demo("barrel", "region_barrel", "野外木桶", "minecraft:block/barrel_side", 4, 0, 44, 22),
                // 護送
                new Demo("escort", "spirit", "悅靈", "betterhud:image_entity_head_allay", 4, 0, -16, 40),
                // 怪物
                new Demo("mob", "lizardman", "蜥蜴人", null, 4, 0, 40, 30),
                new Demo("mob", "lizardman", "蜥蜴人", null, 4, 2, 46, 34),
                new Demo("mob", "lizardman", "蜥蜴人", null, 6, 0, 30, 40),
                // 首領
                new Demo("boss", "zansheng_lizard", "首領（測試）",
                        "betterhud:textures/image_esplayerdata_effects_ic_boss_battle_effect_icon", 6, 0, 0, 44)
        );
        List<MarkerData> out = new ArrayList<>();
        int i = 0;
        for (Demo d : spots) {
            // betterhud: 開頭的不是套用 tier/rarity 的樣式 — pattern 設為 null，圖示直接取原字串（去掉 textures/）
            String pat = (d.pattern() != null && d.pattern().startsWith("betterhud:")) ? null : d.pattern();
            // For material patterns the {t} and {r} placeholders go to Categories.applyPattern
            // with the row's tier and rarity.
            String icon = pat != null ? Categories.applyPattern(pat, d.tier(), d.rarity())
                    : (d.pattern() != null ? d.pattern().replace("textures/", "") : null);
            // Mobs get a fixed red regardless of tier; every other category is colored by tier.
            int color = "mob".equals(d.cat()) ? 0xFF5555 : Categories.tierColor(d.tier());
            // Ids run demo-0 to demo-21 in list order; the first flag is true only for the event
            // row, the last only for the tier 6 lizardman and the boss.
            out.add(new MarkerData("demo-" + (i++), d.cat(), d.kind(), d.name(), d.tier(), d.rarity(), "",
                    ox + d.dx() * 2, oy, oz + d.dz() * 2, icon, pat, color, "event".equals(d.cat()),
                    ("mob".equals(d.cat()) || "boss".equals(d.cat())) && d.tier() >= 6));
        }
        // 隊友頭像：一近一遠
        String[] mates = { "8667ba71-b85a-4004-af54-457a9734eed7", "069a79f4-44e9-4726-a5be-fca90e38aaf5" };
        // Party offsets are used without doubling; the second member sits 600 and -400 blocks
        // away.
        int[][] mateOff = { { -20, -12 }, { 600, -400 } };
        for (int t = 0; t < mates.length; t++) {
            // The icon is the member id prefixed with "skin:", and the label alternates between
            // the two display names.
            out.add(new MarkerData("party:" + mates[t], "party", "member", "隊友",
                    0, 0, t == 0 ? "隊友甲" : "隊友乙", ox + mateOff[t][0], oy, oz + mateOff[t][1],
                    "skin:" + mates[t], null, 0x6FD18A, false));
        }
        // 次元通道，帶到期時間
        out.add(new MarkerData("corridor:demo", "portal", "corridor_gate",
                "次元通道", 0, 0, "→ 樞紐 T4 Hesan-Ven", ox - 50, oy, oz - 20,
                "minecraft:item/echo_shard", null, 0x4FD8E0, false, false,
                System.currentTimeMillis() + 754_000L));
        // The corridor entry added just above expires 754,000 ms, that is 12 min 34 s, after it is
        // built.
        FpMapClient.apply(out);
    }
}
