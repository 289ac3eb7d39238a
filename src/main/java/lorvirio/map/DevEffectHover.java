/*
 * Runs a fixed tick script for effect-bar hover screenshots. It loads a resource pack, feeds
 * EffectHover a two-bar effect list, and draws matching icons on a bossbar. It then runs two
 * rounds: GUI scale 2 with outline, then scale 4 without. Each round opens the chat screen, moves
 * the cursor onto chosen slots, and screenshots each hover. hover reads the bars back from
 * EffectHover.bars(), so it depends on the tick-160 handle call having run first. The non-private
 * static outline flag is left false once round two starts.
 */
package lorvirio.map;

/** 開發用：進世界掛素材包、設兩條特效列，懸停各列截圖。 */
final class DevEffectHover {

    private DevEffectHover() {}

    /**
     * Read once at class load; false unless the system property is the string true.
     */
    static final boolean DEV = Boolean.getBoolean("fpmap.deveffect");
    private static final String PACK = "file/mrpg-live-1024.zip";
    /**
     * Each bar's x and step here must agree with firstX and the 18-unit stride in appendBar, or
     * the bossbar icons drift away from the slots hover aims at.
     */
    private static final String JSON = "{\"op\":\"set\",\"bars\":[{\"bar\":\"tl\",\"gx\":0,\"gy\":0,"
            + "\"px\":0,\"py\":0,\"x\":52,\"step\":18,\"cy\":52.4,\"half\":6.4,\"fx\":["
            + "{\"id\":\"REGEN\",\"name\":\"生命恢復\",\"buff\":true,\"stacks\":1,\"label\":\"\",\"rem\":12.4,"
            + "\"stats\":[],\"src\":\"恢復藥水\",\"desc\":\"每秒恢復少量生命值，受到傷害也不會中斷。\"},"
            + "{\"id\":\"FISH_REGEN\",\"name\":\"鮮魚料理\",\"buff\":true,\"stacks\":3,\"label\":\"T3\","
            + "\"rem\":245,\"stats\":[\"生命上限 +60（每層 +20）\",\"生命恢復 +3\"],\"src\":\"料理\","
            + "\"desc\":\"吃下料理後一段時間內提升生命上限與恢復力。料理階級越高，加成越多；同類料理只會保留最高的一份。\"},"
            + "{\"id\":\"SWORD_MOMENTUM\",\"name\":\"劍勢\",\"buff\":true,\"stacks\":2,\"label\":\"x2\","
            + "\"rem\":-1,\"stats\":[\"攻擊力 +10%（每層 +5%）\"],\"src\":\"長劍技能\","
            + "\"desc\":\"連續命中敵人會累積劍勢。\"}]},"
            + "{\"bar\":\"wb\",\"gx\":50,\"gy\":100,\"px\":0,\"py\":-66,\"x\":-45,\"step\":18,"
            + "\"cy\":6.4,\"half\":6.4,\"fx\":["
            + "{\"id\":\"POISON\",\"name\":\"中毒\",\"buff\":false,\"stacks\":1,\"label\":\"\",\"rem\":6.2,"
            + "\"stats\":[],\"src\":\"毒蜘蛛\",\"desc\":\"每秒受到毒素傷害，持續期間無法自然回血。\"},"
            + "{\"id\":\"ARMOR_BREAK\",\"name\":\"碎甲\",\"buff\":false,\"stacks\":4,\"label\":\"x4\","
            + "\"rem\":8.0,\"stats\":[\"物理防禦 -40%（每層 -10%）\"],\"src\":\"重錘技能\","
            + "\"desc\":\"護甲被擊碎，受到的物理傷害增加。\"}]}]}";

    private static final String TL_FONT = "betterhud:hud_mrpg_topleft_fx_image";
    private static final int[] TL_GLYPHS = {0xCE09E, 0xCE091, 0xCE086}; // 52, 70, 88
    private static final String WB_FONT = "betterhud:hud_mrpg_weight_fx_image";
    private static final int[] WB_GLYPHS = {0xCE01C, 0xCE004}; // -45, -27
    private static final int ICON = 13; // 圖示寬，畫完後要往回退這麼多
    private static int ticks;
    static boolean outline = true; // false：關描邊

    static void devTick(net.minecraft.class_310 client) {
        // While this is non-null the method returns before counting, so the whole schedule is
        // delayed rather than skipped.
        if (client.method_18506() != null) return;
        ticks++;
        client.field_1690.field_1837 = false;
        // Adds the pack only when it is not already listed; because of the else-if, tick 160 still
        // runs either way.
        if (ticks == 20 && !client.method_1520().method_29210().contains(PACK)) {
            client.method_1520().method_49427(PACK);
            client.method_1521();
            FpMapClient.LOG.info("[deveffect] 掛上 {}", PACK);
        } else if (ticks == 160) {
            scale(client, 2);
            EffectHover.handle(JSON);
            net.minecraft.class_1132 server = client.method_1576();
            if (server != null) server.execute(() -> {
                net.minecraft.class_2168 src = server.method_3739();
                var d = server.method_3734();
                d.method_44252(src, "bossbar add fp:fx " + bossText()); // 用 bossbar 把特效圖示畫上 HUD
                d.method_44252(src, "bossbar set fp:fx players @a");
                d.method_44252(src, "time set noon");
            });
        }
        // Both rounds are checked on every call: round 0 owns ticks 200 to 360 and round 1 ticks
        // 400 to 560, with each shot 30 ticks after its hover.
        int base = 200;
        for (int round = 0; round < 2; round++) { // 第一輪 2× 介面倍率，第二輪 4× 且關描邊
        if (ticks == base) {
            // The scale switch happens on the same tick the chat screen opens, ten ticks before
            // that round's first hover.
            if (round == 1) { outline = false; scale(client, 4); }
            client.method_1507(new net.minecraft.class_408("", false)); // 開聊天畫面，游標才會出現
        } else if (ticks == base + 10) {
            hover(client, "tl", 1);
        } else if (ticks == base + 40) {
            shot(client, "deveffect_s" + (round == 0 ? 2 : 4) + "_tl.png");
        } else if (ticks == base + 50) {
            hover(client, "wb", 0);
        } else if (ticks == base + 80) {
            shot(client, "deveffect_s" + (round == 0 ? 2 : 4) + "_wb.png");
        } else if (ticks == base + 90) {
            hover(client, "tl", 2);
        } else if (ticks == base + 120) {
            shot(client, "deveffect_s" + (round == 0 ? 2 : 4) + "_tl3.png");
        } else if (ticks == base + 130) {
            client.method_1507(null);
        } else if (ticks == base + 160) {
            // Taken 30 ticks after the screen is closed, so no hover is active.
            shot(client, "deveffect_s" + (round == 0 ? 2 : 4) + "_closed.png");
        }
        base += 200;
        }
    }

    private static String bossText() {
        // The array opens with an empty string, so every component appended by appendBar starts
        // with a comma.
        StringBuilder sb = new StringBuilder("[\"\"");
        appendBar(sb, TL_FONT, TL_GLYPHS, 52);
        appendBar(sb, WB_FONT, WB_GLYPHS, -45);
        return sb.append(']').toString();
    }

    private static void appendBar(StringBuilder sb, String font, int[] glyphs, int firstX) {
        for (int i = 0; i < glyphs.length; i++) {
            // For the tl bar, left is 46, 64 and 82; each glyph is preceded by a space of left and
            // followed by one of -(left + 14). If the glyph advances ICON + 1, each group nets to
            // zero and every icon is placed from the same origin.
            int left = firstX + i * 18 - 6;
            sb.append(",{text:\"").append(space(left)).append("\",font:\"betterhud:space\"}")
              .append(",{text:\"").appendCodePoint(glyphs[i]).append("\",font:\"").append(font).append("\"}")
              .append(",{text:\"").append(space(-(left + ICON + 1))).append("\",font:\"betterhud:space\"}");
        }
    }

    private static String space(int advance) {
        // Maps an advance to one code point offset from 0xD0000; negative advances give code
        // points below it.
        return new String(Character.toChars(0xD0000 + advance));
    }

    private static void hover(net.minecraft.class_310 client, String barId, int slot) {
        // GUI 座標換成實體像素後用 GLFW 移游標，再把滑鼠處理器的 xpos/ypos 欄位一併改成同一份
        var window = client.method_22683();
        float factor = HudScale.factor();
        // Every bar whose id matches is handled, not only the first.
        for (EffectHover.Bar bar : EffectHover.bars()) {
            if (!bar.id().equals(barId)) continue;
            // Worked example for wb at factor 2 with method_4502() at 540: gy = 540 × 100 / 100 +
            // 2 × (-66 + 6.4) = 420.8.
            double gx = window.method_4486() * bar.gx() / 100d + factor * bar.slotX(slot);
            double gy = window.method_4502() * bar.gy() / 100d + factor * (bar.py() + bar.cy());
            // Scales each axis by the ratio of the two window sizes; when they are equal, sx
            // equals gx.
            double sx = gx * window.method_4480() / (double) window.method_4486();
            double sy = gy * window.method_4507() / (double) window.method_4502();
            org.lwjgl.glfw.GLFW.glfwSetCursorPos(window.method_4490(), sx, sy);
            try {
                for (String axis : new String[] {"xpos", "ypos"}) {
                    // getDeclaredField searches only the runtime class of field_1729, not its
                    // superclasses; a miss lands in the catch, is logged, and the GLFW cursor move
                    // above still stands.
                    java.lang.reflect.Field field = client.field_1729.getClass().getDeclaredField(axis);
                    field.setAccessible(true);
                    field.setDouble(client.field_1729, axis.equals("xpos") ? sx : sy);
                }
            } catch (ReflectiveOperationException e) {
                FpMapClient.LOG.warn("[deveffect] 改不了滑鼠座標：{}", e.toString());
            }
            FpMapClient.LOG.info("[deveffect] 滑鼠移到 {} 第 {} 格（介面座標 {}, {}，倍率 {}）",
                    barId, slot + 1, gx, gy, factor);
        }
    }

    private static void scale(net.minecraft.class_310 client, int scale) {
        client.field_1690.method_42474().method_41748(scale);
        client.method_15993();
    }

    private static void shot(net.minecraft.class_310 client, String name) {
        // Unlike the other two classes, callers here pass the full file name including .png.
        net.minecraft.class_318.method_22690(client.field_1697, name, client.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[deveffect] {}", msg.getString()));
    }
}
