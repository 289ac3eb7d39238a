/*
 * Scales BetterHud's HUD to a fixed reference screen height by rewriting its shader source:
 * patchShader inserts GLSL before a known anchor line and bakes the reference height and the
 * minimap avoid distance in as literals. Because those values are constants in the shader,
 * refreshAvoid compares the baked distance with the current one and requests a resource reload
 * when they differ, with bakedAvoid linking the two. factor() computes the same
 * smaller-of-height-or-width ratio on the Java side. A tick routine, enabled by a system property,
 * loads a pack, shows bossbar glyphs and takes screenshots at each GUI scale and in a narrow
 * window.
 */
package lorvirio.map;

import lorvirio.map.own.MinimapHud;

import net.minecraft.class_1041;
import net.minecraft.class_1132;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_318;

import org.lwjgl.glfw.GLFW;

/**
 * 按固定參考畫面高度縮放 BetterHud 嘅 HUD：喺 BetterHud 著色器入面插入縮放碼，
 * 右側追蹤欄仲會向下讓開右上角嘅小地圖。
 */
public final class HudScale {

    /** 冇設定時用嘅參考畫面高度。 */
    public static final int DEFAULT_REF_HEIGHT = 340;

    /** 著色器入面插 patch 嘅錨位；MARKER 用嚟認出 BetterHud 嘅 HUD 著色器。 */
    private static final String ANCHOR = "pos.x += xGui;";
    /**
     * A source is patched only if it contains both MARKER and ANCHOR; the identifier fpHudScale in
     * the source marks it as already patched.
     */
    private static final String MARKER = "checkElement(";

    private HudScale() {}

    /** 生效嘅參考畫面高度：冇設定就用 {@link #DEFAULT_REF_HEIGHT}；<= 0 即係唔縮放。 */
    public static int refHeight() {
        FpMapConfig c = FpMapClient.config();
        // The configured value is used as it stands, so 0 or a negative number turns scaling off.
        return c == null ? DEFAULT_REF_HEIGHT : c.hudRefHeight;
    }

    /** HUD 縮放倍數：按參考高度同 16:9 參考寬度，取較細嗰個。 */
    public static float factor() {
        int ref = refHeight();
        if (ref <= 0) return 1f;
        class_1041 window = class_310.method_1551().method_22683();
        // Height over ref and width over refWidth, taking the smaller. With ref 340 the reference
        // width is about 604.4, so a 640 × 480 size gives min(1.41, 1.06) = 1.06.
        return Math.min(window.method_4502() / (float) ref, window.method_4486() / refWidth(ref));
    }

    /** 由參考高度按 16:9 推出參考寬度。 */
    private static float refWidth(int ref) { return ref * 16f / 9f; }

    /** 右側追蹤欄要讓開嘅高度：右上角小地圖底緣再加 4；冇小地圖就 0。 */
    public static int avoidY() {
        int bottom = MinimapHud.topRightBottom(FpMapClient.config());
        // A positive bottom edge means a top-right minimap is present; 70 becomes 74, which leaves
        // a 4-pixel gap.
        return bottom > 0 ? bottom + 4 : 0;
    }

    /** 上次烘入著色器嘅讓開距離；-1 = 未烘過。 */
    private static int bakedAvoid = -1;

    /** 小地圖位置變咗就重載資源，等著色器用新嘅讓開距離重新烘過。 */
    public static void refreshAvoid() {
        // Nothing happens before the first bake or while the value is unchanged; bakedAvoid is
        // updated only in patchShader.
        if (bakedAvoid < 0 || bakedAvoid == avoidY()) return;
        FpMapClient.LOG.info("小地圖位置改了（{} → {}），重載資源讓右側追蹤欄讓開", bakedAvoid, avoidY());
        class_310.method_1551().method_1521();
    }

    /**
     * 喺錨位前面插入縮放碼：底部中間嘅元素按高度縮放，底部右側嘅元素喺位唔夠時縮細兼向右移，
     * 其餘按較窄比例縮放；右側追蹤欄向下讓開小地圖。已經 patch 過就原樣返。
     */
    public static String patchShader(String source) {
        int ref = refHeight();
        // A null source, a non-matching shader or disabled scaling returns the input unchanged.
        if (ref <= 0 || source == null || !source.contains(MARKER) || !source.contains(ANCHOR)) return source;
        if (source.contains("fpHudScale")) return source;              // already patched — never double-scale
        int avoid = avoidY();
        // Recorded before the patch is built so refreshAvoid can later compare against this exact
        // value.
        bakedAvoid = avoid;                                            // 記低烘咗入去嘅讓開距離，refreshAvoid 用
        // The braces keep the fp locals scoped, and the anchor line is appended again so the
        // original offset still runs after scaling. In the bottom-right branch, with ui.x = 400
        // and narrow = 1, avail = 107 and need = 196, so shift = 28 and scale = 135 / 196 ≈ 0.69.
        // Bottom-centre elements use the height ratio, except layers 88 to 90, which stay at 1.
        // Right-edge elements between 20% and 60% of height are pushed down to avoid × narrow;
        // with avoid 74 and yGui 60 they move 14.
        String patch = "{"
            + "float fpHudBase = ui.y / " + ref + ".0;"
            + "float fpHudNarrow = min(fpHudBase, ui.x / " + refWidth(ref) + ");"
            + "float fpHudScale = fpHudNarrow;"
            + "float fpShift = 0.0;"
            + "bool fpBottom = yGui >= ui.y * 0.99;"
            + "if (fpBottom && abs(xGui - ui.x * 0.5) < 1.0) {"
            + "    fpHudScale = (layer >= 88.0 && layer <= 90.0) ? 1.0 : fpHudBase;"
            + "} else if (fpBottom && xGui >= ui.x * 0.99) {"
            + "    float fpAvail = max(0.0, ui.x * 0.5 - 93.0);"
            + "    float fpNeed = 196.0 * fpHudNarrow;"
            + "    if (fpAvail < fpNeed && fpNeed > 0.0) {"
            + "        float maxShift = 28.0 * fpHudNarrow;"
            + "        fpShift = min(maxShift, fpNeed - fpAvail);"
            + "        fpHudScale = min(fpHudNarrow, (fpAvail + fpShift) / 196.0);"
            + "    }"
            + "}"
            + "pos.xy *= fpHudScale;"
            + "pos.x += fpShift;"
            + "if (" + avoid + ".0 > 0.0 && xGui >= ui.x * 0.99 && yGui > ui.y * 0.2 && yGui < ui.y * 0.6)"
            + " {    pos.y += max(0.0, " + avoid + ".0 * fpHudNarrow - yGui);}"
            + "}"
            + "pos.x += xGui;";
        FpMapClient.LOG.info("BetterHud 著色器已套用固定比例（參考高度 {}，右側追蹤欄讓開到 {}）", ref, avoid);
        // replace swaps every occurrence of the anchor, not only the first.
        return source.replace(ANCHOR, patch);
    }

    /* ---------------- dev harness ---------------- */

    /** 系統屬性 fpmap.devhud 開咗就行 dev 測試流程。 */
    public static final boolean DEV = Boolean.getBoolean("fpmap.devhud");

    /**
     * Counts ticks only while client.method_18506() is null, so the schedule below pauses during
     * that state.
     */
    private static int devTicks;

    /**
     * dev 測試流程：掛上 generated.zip、出 bossbar 顯示 BetterHud 圖、
     * 輪住轉介面大小逐個截圖，最後縮細視窗再截一張。
     */
    public static void devTick(class_310 client) {
        if (client.method_18506() != null) return;
        devTicks++;
        client.field_1690.field_1837 = false;
        // At tick 20 the pack is enabled and resources reloaded, but only if it is not already in
        // the selected list.
        if (devTicks == 20 && !client.method_1520().method_29210().contains("file/generated.zip")) {
            client.method_1520().method_49427("file/generated.zip");
            client.method_1521();
            FpMapClient.LOG.info("[devhud] 掛上 generated.zip 重新載入資源");
        }
        if (devTicks == 100) {
            // Builds one string from a fixed code point and uses it for all three bossbar text
            // components, each with a different font.
            String glyph = new String(Character.toChars(843778));
            class_1132 server = client.method_1576();
            // Runs only with an integrated server, and the commands are queued on the server's
            // thread through execute.
            if (server != null) {
                server.execute(() -> {
                    class_2168 src = server.method_3739();
                    server.method_3734().method_44252(src,
                            "bossbar add fp:t [{text:\"" + glyph
                            + "\",font:\"betterhud:hud_espd_stamina_bar_image\"},{text:\"" + glyph
                            + "\",font:\"betterhud:hud_espd_carry_bar_image\"},{text:\"" + glyph
                            + "\",font:\"betterhud:popup_tw_spoken_4_image\"}]");
                    server.method_3734().method_44252(src, "bossbar set fp:t players @a");
                });
            }
            GearHud.toggleDemo();
        }
        if (devTicks == 400) {
            client.field_1690.method_42474().method_41748(2);
            // After the per-scale screenshots, which end at tick 370, this sets GUI scale 2,
            // resizes the window to 815 × 720, and 40 ticks later captures it.
            GLFW.glfwSetWindowSize(client.method_22683().method_4490(), 815, 720);
        } else if (devTicks == 440) {
            class_318.method_22690(client.field_1697, "devhud_narrow.png", client.method_1522(), 1,
                    msg -> FpMapClient.LOG.info("[devhud] 小視窗：{}", msg.getString()));
        }
        // 介面大小 1~4 逐個試：轉完等 30 tick 先截圖
        for (int s = 1; s <= 4; s++) {
            // For s = 1 the scale changes at tick 160 and the screenshot comes at 190; for s = 4
            // these are 340 and 370.
            int at = 100 + s * 60;
            if (devTicks == at) {
                client.field_1690.method_42474().method_41748(s);
                client.method_15993();
            } else if (devTicks == at + 30) {
                int scale = s;
                class_318.method_22690(client.field_1697, "devhud_scale" + s + ".png", client.method_1522(), 1,
                        msg -> FpMapClient.LOG.info("[devhud] 介面大小 {}：{}", scale, msg.getString()));
            }
        }
    }
}
