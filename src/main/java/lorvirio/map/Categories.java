/*
 * Maps marker category keys, tiers and rarities to labels, colours, sort positions and resource
 * names. Unknown category keys fall back to the key itself, or to its first two characters for
 * short names. Out-of-range tiers and rarities are clamped into table bounds rather than rejected.
 */
package lorvirio.map;

import java.util.List;

public final class Categories {
    /**
     * sortIndex takes positions from this list, so reordering it changes marker sort order.
     */
    public static final List<String> ORDER = List.of(
            "quest", "goal", "waypoint", "party",
            "event", "boss", "npc", "portal",
            "node", "creature", "animal", "escort", "barrel", "mob"
    );

    public static String displayName(String category) {
        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // category.
        return switch (category) {
            case "quest" -> "任務目標";
            case "goal" -> "地城目標";
            case "waypoint" -> "路標";
            case "party" -> "隊友";
            case "node" -> "採集節點";
            case "creature" -> "採集精靈";
            case "animal" -> "區域生物";
            case "mob" -> "怪物";
            case "boss" -> "首領";
            case "event" -> "特殊採集事件";
            case "escort" -> "護送（悅靈／幼仔）";
            case "portal" -> "傳送門";
            case "barrel" -> "木桶";
            case "npc" -> "NPC";
            default -> category;
        };
    }

    /** 卡片用的分組名：特定 kind 有自己的分組名，其餘沿用 displayName。 */
    public static String cardCategory(String category, String kind) {
        // A null kind skips the switch, and any unlisted kind falls through to displayName.
        if (kind != null) switch (kind) {
            case "territory": return "公會領地";
            case "underground": return "地下區";
            case "autohunt": return "掛機場";
        }
        return displayName(category);
    }

    public static String shortName(String category) {
        return switch (category) {
            case "quest" -> "任務"; case "goal" -> "地城"; case "waypoint" -> "路標";
            case "party" -> "隊友"; case "node" -> "節點"; case "creature" -> "精靈";
            case "animal" -> "生物"; case "mob" -> "怪物"; case "boss" -> "首領";
            case "event" -> "事件"; case "escort" -> "護送"; case "portal" -> "傳送";
            case "barrel" -> "木桶"; case "npc" -> "NPC";
            // For example, "lore" becomes "lo". Keys of two characters or fewer are returned
            // whole.
            default -> category.length() > 2 ? category.substring(0, 2) : category;
        };
    }

    public static int sortIndex(String category) {
        int idx = ORDER.indexOf(category);
        // Unknown categories get 14, the list size, so they sort after every listed one.
        return idx < 0 ? ORDER.size() : idx;
    }

    private static final int[] TIER_COLOR = {
            0xB8B8B0, 0x8FB573, 0x6E9BC8, 0x8A86B8,
            0xA884BF, 0xC9A85C, 0xC98A5A, 0xB8625A
    };
    /**
     * Tiers are clamped to 1..8 and shifted to a 0-based index, so tier 0 uses the first entry and
     * tier 12 the last.
     */
    public static int tierColor(int tier) { return TIER_COLOR[Math.max(1, Math.min(8, tier)) - 1]; }

    private static final int[] RARITY_COLOR = {0x8A8F99, 0x7FBFA0, 0x74A2C9, 0xB08FC2, 0xCFA35C};
    private static final String[] RARITY_SUFFIX = {"common", "refined", "enchanted", "rare", "mythic"};
    public static int rarityColor(int rarity) { return RARITY_COLOR[Math.max(0, Math.min(4, rarity))]; }
    public static String rarityName(int rarity) { return rarity <= 0 ? "原版" : "稀有度 " + rarity; }
    /**
     * Rarity 0 exists at every tier. Any nonzero rarity, negatives included, exists only from tier
     * 4 up.
     */
    public static boolean cellExists(int tier, int rarity) { return rarity == 0 || tier >= 4; }
    public static String applyPattern(String pattern, int tier, int rarity) {
        if (pattern == null || pattern.isEmpty()) return null;
        // For example, "ore_{t}_{r}" with tier 5 and rarity 3 gives "ore_5_rare". "{rn}" is
        // untouched by the "{r}" step because "{r}" needs a closing brace right after r.
        return pattern.replace("{t}", String.valueOf(tier))
                .replace("{r}", RARITY_SUFFIX[Math.max(0, Math.min(4, rarity))])
                .replace("{rn}", String.valueOf(rarity));
    }

    private Categories() {}
}
