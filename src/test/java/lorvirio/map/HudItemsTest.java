/*
 * Tests the inventory item search overlay, its query syntax, its filter dropdowns and the compact
 * tooltip, all through a live client screen. boot fills inventory slots 9 to 15 once with tagged
 * logs, planks, swords and plain stone. open installs a SearchScreen whose slot pass ends with
 * ItemSearch.renderOverlay. hits types a query into that screen's text box, renders one frame and
 * reads back which slots carry the highlight outline. The tests share the static client, screen
 * and config, so each one opens its own screen, closes it at the end and sets back any config
 * value it changes.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lorvirio.map.mixin.ContainerScreenAccessor;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_490;

/** Job 22 (inventory item search) with its query syntax and filters; the tooltip compaction rules (job 21). */
class HudItemsTest {
    /**
     * Client instance shared by every test, set once in boot after Host.boot.
     */
    static class_310 mc;

    /** The inventory screen as the game has it: the accessor mixin and the overlay at the end of renderSlots. */
    static final class SearchScreen extends class_490 implements ContainerScreenAccessor {
        SearchScreen(class_1657 p) { super(p); }
        /**
         * The three accessors hand the screen's own fields to the overlay under the
         * ContainerScreenAccessor names, which is how the overlay finds where to draw.
         */
        @Override public int fp$leftPos() { return field_2776; }
        @Override public int fp$topPos() { return field_2800; }
        @Override public int fp$imageWidth() { return field_2792; }
        /**
         * The overlay is drawn after super, so its outlines and dimming land on top of the slots
         * already painted; calling it first would let the slots cover it.
         */
        @Override protected void method_64508(class_332 g, int mx, int my) {
            super.method_64508(g, mx, my);
            ItemSearch.renderOverlay(this, g);
        }
    }

    /**
     * Builds the component JSON for a give command: a custom name plus custom data holding item
     * id, type and enchant level. The strings are pasted in unescaped, so arguments must not
     * contain quotes or backslashes, and ench is written as a bare number.
     */
    static String pdc(String name, String id, String type, int ench) {
        return "{\"custom_name\":\"" + name + "\",\"custom_data\":{\"PublicBukkitValues\":{\"esplayerdata:item_id\":\"" + id
                + "\",\"esplayerdata:item_type\":\"" + type + "\",\"esplayerdata:enchant_level\":" + ench + "}}}";
    }

    @BeforeAll
    static void boot() {
        Host.boot("");
        mc = class_310.method_1551();
        // The slot layout every search test reads: 9 and 10 are logs of tier 1 and 2, 11 tier-1
        // planks, 12 and 13 the same sword id at enchant 2 and 0, 14 a sword with only a name, and
        // 15 stone with no components at all.
        Host.run("give 9 minecraft:oak_log 8 " + pdc("T1木材", "T1WOOD_MATERIAL", "MATERIAL", 0),
                "give 10 minecraft:oak_log 8 " + pdc("T2木材", "T2WOOD_MATERIAL", "MATERIAL", 0),
                "give 11 minecraft:oak_planks 4 " + pdc("T1加工木板", "T1PROCESSED_WOOD_PLANKS_MATERIAL", "MATERIAL", 0),
                "give 12 minecraft:iron_sword 1 " + pdc("T4.2 單手闊劍", "T4_ONE_HANDED_BROADSWORD", "MAIN_WEAPON", 2),
                "give 13 minecraft:iron_sword 1 " + pdc("T4 單手闊劍", "T4_ONE_HANDED_BROADSWORD", "MAIN_WEAPON", 0),
                "give 14 minecraft:iron_sword 1 {\"custom_name\":\"T3 生鏽的劍\"}",
                "give 15 minecraft:stone 16");
    }

    /**
     * Set by open and read by box, so box only works once a screen has been opened.
     */
    static SearchScreen screen;

    static SearchScreen open() {
        screen = new SearchScreen(mc.field_1724);
        mc.method_1507(screen);
        return screen;
    }

    static class_342 box() {
        // Takes the first class_342 among the screen's widgets; orElseThrow fails the test if the
        // screen added none.
        return (class_342) Screens.getButtons(screen).stream().filter(w -> w instanceof class_342).findFirst().orElseThrow();
    }

    /** Top-left pixel of the outline around inventory slot i (9..17 is the first row), after one frame. */
    static int outline(int i) {
        // s is the window's GUI scale, and the pixel is read at the GUI point times s. For i = 11
        // the GUI point is x = 232 + 8 + 2*18 - 1 = 275 and y = 97 + 84 - 1 = 180, so at scale 2
        // this reads window pixel (550, 360). The mask drops alpha so the value compares with a
        // plain RGB colour.
        int s = mc.method_22683().method_4495();
        int x = 232 + 8 + (i - 9) * 18 - 1, y = 97 + 84 - 1;
        return mc.method_22683().image.getRGB(x * s, y * s) & 0xFFFFFF;
    }

    /** Slots 9..15 highlighted for the query. */
    static List<Integer> hits(String query) {
        // Setting the text directly skips typing; the render after it is needed before the frame
        // holds the new outlines.
        box().method_1852(query);
        Host.run("render");
        List<Integer> out = new ArrayList<>();
        // Compares against the configured colour, masked the same way, so the check follows any
        // change to searchHighlight; the stone in slot 15 is scanned too and matches none of the
        // queries below.
        for (int i = 9; i <= 15; i++) if (outline(i) == (FpMapClient.config().searchHighlight & 0xFFFFFF)) out.add(i);
        return out;
    }

    @Test
    void searchBoxHighlightsMatchingSlots() {
        open();
        // the last search is kept; a right click on the box clears and focuses it; E then goes to the box, not closing
        Host.run("render", "click 300 88 1", "type t1", "key e", "render");
        assertEquals("t1", box().method_1882());
        assertTrue(Host.run("screen").contains(SearchScreen.class.getName()));
        assertEquals(0x45E6FF, outline(9));
        assertEquals(0x45E6FF, outline(11));
        // Samples a point eight pixels into slot 10 and multiplies by a fixed 2, so this line
        // assumes the window runs at GUI scale 2.
        int dim = mc.method_22683().image.getRGB((232 + 8 + 18 + 8) * 2, (97 + 84 + 8) * 2);
        // Each of the three colour bytes in turn must be at most 0x5A, which shows the
        // non-matching slot is drawn dimmed.
        for (int sh = 0; sh < 24; sh += 8) assertTrue((dim >> sh & 0xFF) <= 0x5A, Integer.toHexString(dim));   // slot 10 darkened
        // colour trigger right of the box, then the sixth swatch (red); saved at once
        Host.run("click 416 88", "render", "click 415 102", "render");
        // The new colour reaches the config right after the swatch click, without closing the
        // picker or the screen.
        assertEquals(0xFF4A4A, FpMapClient.config().searchHighlight);
        assertEquals(0xFF4A4A, outline(9));
        Host.run("click 416 88 1");   // right click: back to the default
        assertEquals(0x45E6FF, FpMapClient.config().searchHighlight);
        // Closing the screen keeps the next test from starting with it.
        mc.method_1507(null);
    }

    @Test
    void querySyntax() {
        open();
        // hits walks the slots in ascending order, so every expected list is sorted by slot, not
        // by how the query matched.
        assertEquals(List.of(9, 11), hits("T1"));
        assertEquals(List.of(12), hits("T4.2"));
        assertEquals(List.of(12, 13), hits("t4"));
        assertEquals(List.of(9, 10, 11), hits("木頭跟木板"));          // Chinese alias, OR by 跟
        assertEquals(List.of(9, 10, 11), hits("wood"));              // English word of the item id
        assertEquals(List.of(10), hits("素材 T2"));                   // type word AND tier
        assertEquals(List.of(10, 12, 13), hits("T2，武器"));            // full-width comma OR, 武器 by alias
        assertEquals(List.of(12, 13, 14), hits("sword"));            // broadsword word, iron_sword path
        assertEquals(List.of(11), hits("t1加工"));                    // tier glued to text
        assertEquals(List.of(), hits("t9"));                          // no tier 9: plain text, no match
        assertEquals(List.of(14), hits("T3"));                        // tier read from the name without data
        hits("全部");                                                  // reset word only: no overlay at all
        // An outline pixel of 0x8B8B8B, unlike any highlight colour, shows that no outline was
        // drawn at all for the reset word.
        assertEquals(0x8B8B8B, outline(10));
        mc.method_1507(null);
    }

    @Test
    void filterDropdownsEditTheQuery() {
        open();
        // The box starts with a lowercase tier; the tier pick below replaces that term in place
        // and writes it uppercase.
        box().method_1852("木材 t2");
        Host.run("render", "click 255 88", "render", "click 255 133");    // T度 → T3
        assertEquals("木材 T3", box().method_1882());
        Host.run("render", "click 205 88", "render", "click 205 106");    // 分類 → 素材, put first
        assertEquals("素材 木材 T3", box().method_1882());
        Host.run("render", "click 255 88 1");                              // right click clears the tier
        assertEquals("素材 木材", box().method_1882());
        // With a comma the query is an OR, so picking a category keeps only the tier from it,
        // uppercased to T1, and drops the text term 木材.
        box().method_1852("木材,t1");
        Host.run("render", "click 205 88", "render", "click 205 117");    // OR query: only the other axis is kept
        assertEquals("武器 T1", box().method_1882());
        Host.run("render", "click 205 88", "render", "click 205 97");     // 全部 clears the category
        assertEquals("T1", box().method_1882());
        // The outside click shuts the popup without picking anything, so the query stays as it
        // was.
        Host.run("render", "click 205 88", "click 300 300", "render");    // a click outside only closes the popup
        assertEquals("T1", box().method_1882());
        mc.method_1507(null);
    }

    static String tooltip(String... lore) {
        // Builds a sword named 劍 whose lore lines are pasted unescaped into the JSON array, gives
        // it to slot 20 and returns what the tooltip command prints, where every line starts with
        // two spaces.
        StringBuilder j = new StringBuilder("{\"custom_name\":\"劍\",\"lore\":[");
        for (int i = 0; i < lore.length; i++) j.append(i > 0 ? "," : "").append('"').append(lore[i]).append('"');
        Host.run("give 20 minecraft:iron_sword 1 " + j + "]}");
        return Host.run("tooltip 20");
    }

    @Test
    void tooltipCompactionRules() {
        // not a sectioned gear tooltip (no ◆ header): untouched
        assertEquals("  劍\n  ━━━━━━\n  類型：主武器  重量：7\n", tooltip("━━━━━━", "類型：主武器  重量：7"));
        String out = tooltip("━━━━━━", "類型：主武器", "重量：7", "minecraft:iron_sword", "  （說明）", "",
                "◆ 實際傷害 (物理)", "  ▪ PVE傷害：85  (100%)", "  ▪ PVP傷害：34  (PVE×0.40)", "",
                "◆ 裝備技能", "  ▪ 聖癒術", "     說明一", "  ▪ 神聖造物", "結尾");
        // Each assertion below checks one compaction rule on one line, and the exact count of 8
        // lines makes sure nothing extra was kept.
        String[] l = out.split("\n");
        assertEquals("  劍", l[0]);
        assertTrue(l[1].matches(" {2}━{3,}") && l[1].length() > 8, l[1]);          // separator redrawn to the widest row
        assertTrue(l[2].matches(" {2}類型：主武器 +重量：7"), l[2]);                  // two header cells on one row
        assertEquals("  ◆ PVE傷害：85　PVP傷害：34 (PVE×0.40)", l[3]);              // damage merged, (100%) dropped
        assertEquals("  ◆ 裝備技能", l[4]);
        assertTrue(l[5].matches(" {2}▪ 聖癒術 +▪ 神聖造物"), l[5]);                 // skill names paired, texts hidden
        assertEquals("  結尾", l[6]);
        assertEquals("  按住 Shift 顯示完整說明", l[7]);
        assertEquals(8, l.length, out);
        assertFalse(out.contains("minecraft:iron_sword") || out.contains("說明一") || out.contains("（說明）"));
        // a wide pair (each cell over half the 230 px row in the Font stand-in's widths, whatever fonts are
        // installed) goes on two rows; nothing hidden, so no Shift hint
        int n = 14;
        while (mc.field_1772.method_1727("甲：" + "一".repeat(n)) <= 115 || mc.field_1772.method_1727("乙：" + "二".repeat(n)) <= 115) n++;
        out = tooltip("━━━━", "甲：" + "一".repeat(n) + "  乙：" + "二".repeat(n), "", "◆ 物品屬性", "  ▪ 攻擊：5");
        // The check needs the whole first cell followed directly by a line break and the second
        // cell's label, so a pair kept on one row fails it.
        assertTrue(out.contains("\n  甲：" + "一".repeat(n) + "\n  乙：") && !out.contains("Shift"), out);
        // With compaction off, the requirement line comes through, although the compact form hides
        // it in the Shift test; the flag is set back to true because later tests share the config.
        FpMapClient.config().compactTooltip = false;
        assertTrue(tooltip("━━━━", "需求：無", "◆ 物品屬性").contains("需求：無"));
        FpMapClient.config().compactTooltip = true;
    }
}
