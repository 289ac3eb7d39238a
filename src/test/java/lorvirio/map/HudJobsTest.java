/*
 * Drives HUD features end to end through Host commands, in the same way the game delivers
 * payloads, clicks, keys and ticks. It covers the inspect panel, the durability bar and HUD edit
 * screen, the shader patch, the effect hover panel, compact tooltips, the chat limit under the
 * party panel, the showcase pose and menu hotkeys. Most checks read the text log that a render
 * command returns, or sample window pixels through pixel. Tests that change the shared config or
 * open a screen restore them at the end, because later tests run on the same client.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_4587;
import net.minecraft.class_591;

/** Jobs 17-21, 24, 25 and 27 (HUD, tooltip, chat limit, showcase, menu keys), driven as the game does. */
class HudJobsTest {
    /**
     * Client shared by every test, set in boot.
     */
    static class_310 mc;

    @BeforeAll
    static void boot() {
        Host.boot("");
        mc = class_310.method_1551();
    }

    /** ARGB of the window pixel under GUI point (x, y). */
    static int pixel(int x, int y) {
        // Samples the middle of the s by s block of window pixels behind one GUI pixel; at scale 2
        // the GUI point (334, 326) reads window pixel (669, 653).
        int s = mc.method_22683().method_4495();
        return mc.method_22683().image.getRGB(x * s + s / 2, y * s + s / 2);
    }

    @Test
    void inspectPanelShowsAndHides() {
        String show = "payload inspect {\"op\":\"show\",\"name\":\"Alice\",\"namePrefix\":\"[藍] \",\"rank\":6,"
                + "\"weapon\":{\"item\":\"minecraft:iron_sword\",\"name\":\"單手闊劍\",\"tier\":6,\"ench\":2,\"quality\":\"精良\"},"
                + "\"armor\":[{\"item\":\"minecraft:iron_helmet\",\"name\":\"騎士頭盔\",\"tier\":5},null],"
                + "\"consumables\":[{\"item\":\"minecraft:potion\",\"name\":\"治療藥水\",\"amount\":5}],\"armorClass\":\"IP 850\"}";
        // The render output lists each drawn string as a text line, so the strings below are
        // matched exactly, including their leading and trailing spaces.
        String out = Host.run(show, "render");
        for (String t : List.of("text [藍] Alice", "text 6 階", "text IP 850", "text 單手闊劍 ", "text T6.2", "text   精良",
                "text 騎士頭盔 ", "text T5", "text  ×5"))
            assertTrue(out.contains(t), t + " in\n" + out);
        out = Host.run("payload inspect {\"op\":\"hide\"}", "render");
        assertFalse(out.contains("Alice"), out);

        // At hudRefHeight 180 (k = 2) the 72 HUD px kept free at the bottom are 144 GUI px: the panel ends above y 216.
        FpMapClient.config().hudRefHeight = 180;
        Host.run(show, "render");
        var img = mc.method_22683().image;
        // Copies the raster now, because the next render redraws the window image in place.
        var shown = new java.awt.image.BufferedImage(img.getColorModel(), img.copyData(null), false, null);
        Host.run("payload inspect {\"op\":\"hide\"}", "render");
        // lowest ends as the last window row that differs between the shown and hidden frames,
        // which is the panel's bottom edge.
        int lowest = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) if (img.getRGB(x, y) != shown.getRGB(x, y)) lowest = y;
        // The limit is 216 GUI px turned into window rows at the current scale.
        assertTrue(lowest < 216 * mc.method_22683().method_4495(), "panel ends at " + lowest);
        // Puts the reference height back to 340, the value the shader checks expect.
        FpMapClient.config().hudRefHeight = 340;
    }

    @Test
    void durabilityBarAndHudEditScreen() throws Exception {
        // No icon and nothing worn on the cloak slot: the bar draws the slot's first letter.
        String out = Host.run("payload durability {\"slots\":[{\"s\":\"CLOAK\",\"cur\":50,\"max\":200,\"st\":3},"
                + "{\"s\":\"BACKPACK\",\"cur\":200,\"max\":200,\"st\":0}]}", "render");
        assertTrue(out.contains("text 披") && out.contains("text 背"), out);
        // bar at 320+12, 360-32-13; the first cell's fill is a quarter of 9 px in the stage-3 red
        assertEquals(0xFFE85040, pixel(334, 326));

        // The edit screen opens with a null argument; after 完成 the screen command reports none.
        mc.method_1507(new HudEditScreen(null));
        Host.run("render");
        Host.run("click 213 90", "render");          // 資訊欄 toggle
        Host.run("click 400 108", "render");         // 150%
        Host.run("click 418 138", "render");         // ▼ on the first line (coords)
        // The drag starts 4, 5 px inside the bar and ends at 104, 105, so the bar's corner lands
        // at GUI point (100, 100).
        Host.run("drag 336 320 104 105", "render");  // grab the bar 4,5 px into it
        out = Host.run("click 370 258");             // 完成: saves and closes
        assertTrue(Host.run("screen").contains("screen none"));
        // The values are read from the saved file, not from memory, which shows that 完成 writes
        // them out.
        JsonObject saved = JsonParser.parseString(Files.readString(Host.dir.resolve("config/lorvirio_map.json"))).getAsJsonObject();
        assertTrue(saved.get("infoPanel").getAsBoolean());
        assertEquals(150, saved.get("infoPanelScale").getAsInt());
        // The ▼ moved coords one place down, so fps now comes first.
        assertEquals("[\"fps\",\"coords\",\"ping\",\"dura_low\"]", saved.get("infoLines").toString());
        // Position is stored as a fraction of the 640 by 360 GUI: 100/640 = 0.15625 and 100/360 ≈
        // 0.2778.
        assertEquals(100 / 640f, saved.get("durabilityBarX").getAsFloat(), 1e-6);
        assertEquals(100 / 360f, saved.get("durabilityBarY").getAsFloat(), 1e-6);
        // the panel now shows on the HUD, in the new order, with the lowest-durability slot
        out = Host.run("render");
        assertTrue(out.indexOf("text FPS") < out.indexOf("text 座標"), out);
        // The cloak at 50/200 = 25% is below the full backpack, so it is the slot named.
        assertTrue(out.contains("text 耐久最低 披風 25% 屬性下降"), out);

        mc.method_1507(new HudEditScreen(null));
        Host.run("render", "click 240 258");         // 全部預設
        FpMapConfig c = FpMapClient.config();
        // After 全部預設 every edited setting is back: no custom lines, scale 100, panel off and a
        // negative bar X.
        assertTrue(c.infoLines == null && c.infoPanelScale == 100 && !c.infoPanel && c.durabilityBarX < 0);
        mc.method_1507(null);
    }

    @Test
    void betterHudShaderIsScaled() {
        String src = "void main() {\n  vec2 pos = inPos;\n  if (!checkElement(layer)) discard;\n  pos.x += xGui;\n}";
        String out = HudScale.patchShader(src);
        // The 340 in the inserted base matches the hudRefHeight this class leaves in the config.
        assertTrue(out.contains("float fpHudBase = ui.y / 340.0;") && out.contains("pos.xy *= fpHudScale;"), out);
        // The original opening lines and the xGui line stay where they were, so the patch only
        // inserts code between them.
        assertTrue(out.endsWith("pos.x += xGui;\n}") && out.startsWith("void main() {\n  vec2 pos = inPos;"), out);
    }

    @Test
    void effectPanelOverIconsWhileChatIsOpen() {
        Host.run("payload effects {\"op\":\"set\",\"bars\":[{\"bar\":\"tl\",\"gx\":0,\"gy\":0,\"x\":52,\"step\":18,\"cy\":52.4,\"half\":6.4,\"fx\":["
                + "{\"name\":\"生命恢復\",\"buff\":true,\"label\":\"\",\"rem\":-1,\"stats\":[\"生命恢復 +3\"],\"src\":\"恢復藥水\"},"
                + "{\"name\":\"中毒\",\"buff\":false,\"label\":\"x4\",\"rem\":90.5,\"desc\":\"每秒受到毒素傷害。\"}]}]}");
        // no panel while chat is closed
        assertFalse(Host.run("render").contains("中毒"));
        // The chat screen is opened with empty text; the panel only appears while it is open.
        mc.method_1507(new class_408("", false));
        // icon 1 sits at k*(52+18), k*52.4 with k = 360/340
        String out = Host.run("scroll 74 55 0", "render");
        // rem 90.5 shows as 1 min 30 s, and the debuff state, the x4 label and the description are
        // each drawn as text.
        assertTrue(out.contains("text 中毒") && out.contains("text  x4") && out.contains("text 減益・剩 1 分 30 秒")
                && out.contains("text 每秒受到毒素傷害。"), out);
        out = Host.run("scroll 55 55 0", "render");
        // rem -1 shows as lasting; stats and source are drawn for the hovered icon only, and the
        // other effect's name is absent.
        assertTrue(out.contains("text 生命恢復") && out.contains("text 增益・持續中") && out.contains("text 生命恢復 +3")
                && out.contains("text 來源：恢復藥水") && !out.contains("中毒"), out);
        // y 90 is far outside the icon's half height of 6.4*k ≈ 6.8, so nothing is hovered.
        assertFalse(Host.run("scroll 55 90 0", "render").contains("生命恢復"));
        // /fpfx debug: cyan hit boxes around every icon
        out = Host.run("say /fpfx debug", "render");
        assertTrue(out.contains("chat §a效果說明框判定框：開（目前收到 1 排、2 個效果）"), out);
        // The sampled pixel lies on the cyan frame drawn around icon 0.
        assertEquals(0xFF00FFFF, pixel(47, 52));
        assertTrue(Host.run("say /fpfx debug").contains("判定框：關"));
        mc.method_1507(null);
    }

    @Test
    void compactTooltipWithShiftForTheFullOne() {
        Host.run("give 3 minecraft:iron_sword 1 {\"custom_name\":\"T1 秩序權杖\",\"lore\":[\"━━━━━━━━\",\"附魔等級：+0  類型：主武器\","
                + "\"需求：無\",\"\",\"◆ 物品屬性\",\"  ▪ 物理傷害：+85  ▪ 爆擊率：+5%\",\"\",\"◆ 裝備技能\",\"  ▪ 聖癒術\",\"     半徑 5 格發動聖印。\"]}");
        String out = Host.run("tooltip 3");
        assertTrue(out.contains("  T1 秩序權杖\n") && out.contains("附魔等級：+0") && out.contains("按住 Shift 顯示完整說明"), out);
        assertFalse(out.contains("需求：無") || out.contains("半徑 5 格"), out);
        // Shift is released right after the second tooltip so no later test sees it held.
        Host.run("hold left.shift");
        out = Host.run("tooltip 3");
        Host.run("release left.shift");
        assertTrue(out.contains("需求：無") && out.contains("     半徑 5 格發動聖印。") && !out.contains("Shift"), out);
    }

    @Test
    void chatStaysBelowThePartyPanel() {
        Host.run("payload partyhud {\"gy\":0,\"bottom\":176}");
        // party bottom 176*360/340 = 186.4; (320 - 188.4) / 9 = 14 lines fit, scrolling 14/3 at a time
        assertEquals(14, ChatPartyLimit.clampLines(20, 9));
        // A scroll moves at most 14/3 lines, rounded down to 4, and keeps the sign of the request.
        assertEquals(4, ChatPartyLimit.scrollStep(7));
        assertEquals(-4, ChatPartyLimit.scrollStep(-7));
        // Reconnecting drops the party hint, so the request passes through unchanged.
        Host.run("disconnect", "join");
        assertEquals(20, ChatPartyLimit.clampLines(20, 9));
    }

    /** Collects the pose every submitted piece of geometry is drawn with. */
    static final class Poses implements class_11659 {
        /**
         * Each pose is copied into a new Matrix4f because the pose stack's matrix changes again
         * after each submission.
         */
        final List<Matrix4f> poses = new ArrayList<>();
        @Override public void method_73483(class_4587 ps, net.minecraft.class_1921 type, CustomGeometryRenderer r) {
            poses.add(new Matrix4f(ps.method_23760().method_23761()));
        }
        /**
         * Maps the centre of the unit cube through the first recorded pose, which is the item's,
         * to get where the item's middle ends up.
         */
        Vector3f itemCentre() { return poses.get(0).transformPosition(new Vector3f(0.5f, 0.5f, 0.5f)); }
    }

    @Test
    void showcaseInThirdAndFirstPerson() {
        String spawned = Host.run("spawn player 3 70 3");
        // The spawn command prints the new player's UUID as its last word.
        String uuid = spawned.substring(spawned.lastIndexOf(' ') + 1).trim();
        class_1297 other = mc.field_1687.method_18470(java.util.UUID.fromString(uuid));
        class_591 model = mc.method_1561().players.get("wide").method_4038();
        // Eight ticks is past the six a start needs to lift fully, so the pose checked below is
        // the final one.
        Host.run("payload showcase {\"op\":\"start\",\"player\":\"" + uuid + "\",\"item\":\"minecraft:diamond_sword\"}", "tick 8");
        Poses third = new Poses();
        Showcase.submitThirdPerson(new class_4587(), third, 0xF000F0, other, model, 0f);
        Vector3f c = third.itemCentre();
        // With partial tick 0, the item centre is at (0, 0.52, -0.4) in the pose's space.
        assertEquals(0f, c.x, 1e-3);
        assertEquals(0.52f, c.y, 1e-3);
        assertEquals(-0.4f, c.z, 1e-3);

        String me = mc.field_1724.method_5667().toString();
        // Before a self showcase starts, the first-person path reports that it has nothing to
        // draw.
        assertFalse(Showcase.drawFirstPerson(mc.field_1724));
        Host.run("payload showcase {\"op\":\"start\",\"player\":\"" + me + "\",\"item\":\"minecraft:diamond_sword\",\"self\":true}", "tick 8");
        assertTrue(Showcase.drawFirstPerson(mc.field_1724));
        Poses first = new Poses();
        // The item goes first; the hands after it need ModelPartBendMixin (BendPart), which the host does not apply.
        assertThrows(ClassCastException.class, () -> Showcase.renderHand(mc.field_1724, new class_4587(), first, 0xF000F0, 0f));
        c = first.itemCentre();
        assertEquals(0f, c.x, 1e-3);
        assertEquals(-0.25f, c.y, 0.01);
        assertEquals(-0.58f, c.z, 1e-3);

        // Seven ticks covers the whole stop fade, after which first person no longer draws the
        // showcase.
        Host.run("payload showcase {\"op\":\"stop\",\"player\":\"" + me + "\"}", "tick 7");
        assertFalse(Showcase.drawFirstPerson(mc.field_1724));
    }

    @Test
    void menuHotkeySendsTheMenu() throws Exception {
        Path f = Host.dir.resolve("config/lorvirio_menukeys.json");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "{\"binds\":[{\"screen\":\"bag\",\"key\":\"key.keyboard.g\"},"
                + "{\"screen\":\"quests\",\"key\":\"key.keyboard.g\",\"mods\":2},{\"screen\":\" \",\"key\":\"key.keyboard.h\"}]}");
        // The 40 ticks let the bind file just written be read again before any key is pressed.
        Host.run("tick 40", "serve lorvirio:menu", "sent");   // the file is re-read every 40 ticks
        String out = Host.run("hold g", "tick", "tick", "release g", "tick", "sent");
        // Holding g across two ticks sends bag exactly once; the single sent line is all that
        // follows.
        assertEquals("sent lorvirio:menu bag\n", out.substring(out.indexOf("sent ")));
        // With control held, the bind with mods 2 wins and sends quests instead of bag, and h,
        // bound to a blank screen, sends nothing.
        out = Host.run("hold left.control", "hold g", "tick", "release g", "release left.control", "hold h", "tick", "release h", "sent");
        assertEquals("sent lorvirio:menu quests\n", out.substring(out.indexOf("sent ")));
    }
}
