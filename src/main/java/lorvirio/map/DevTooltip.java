/*
 * Runs a scripted tooltip capture, one step per tick, when the fpmap.devtooltip property is set.
 * devTick must be called once per client tick, and the static counter devTicks decides each step:
 * enable the generated.zip pack and reload, log glyph widths, open a screen showing a sample
 * item's tooltip, capture it in original and compact modes, then close it. show() sets the
 * compactTooltip config flag before opening the screen. sample() builds the item's name and lore,
 * and legacyText turns § format codes into styled text.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * 開發用 tooltip 截圖（-Dfpmap.devtooltip=true 啟用）。
 * •　tick 20 啟用 file/generated.zip 資源包並重新載入；110 把字形寬度印到 log。
 * •　120 開原版 tooltip 畫面；150 截原版圖；170 切精簡 tooltip；200 截精簡圖；220 關閉畫面。
 */
final class DevTooltip {

    private DevTooltip() {
    }

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the property's value
     * equals "true", ignoring case.
     */
    static final boolean DEV = Boolean.getBoolean("fpmap.devtooltip");

    /**
     * Never reset, so each step fires once per run; after tick 220 nothing more happens, though
     * the counter keeps rising.
     */
    private static int devTicks;

    static void devTick(class_310 client) {
        devTicks++;
        // Forced back to false on every call, not just at one step.
        client.field_1690.field_1837 = false;

        // The contains check skips the reload when the pack is already enabled.
        if (devTicks == 20 && !client.method_1520().method_29210().contains("file/generated.zip")) {
            // 啟用 generated.zip 資源包並重新載入
            client.method_1520().method_49427("file/generated.zip");
            // The 90 ticks before step 110 give the reload time to finish before widths are
            // measured.
            client.method_1521();
        }
        if (devTicks == 110) {
            // 量測各字元寬度並寫入 log
            class_327 font = client.field_1772;
            StringBuilder lw = new StringBuilder();
            for (String s : new String[]{" ", "附", "：", "（", "，", "0", "1", "+", "%", ".",
                    "▪", "◆", "━", "a", "l", "i", "M", "P", "V", "E", "×", "/", "(", "－", "　"}) {
                // Each entry is logged as the character in brackets followed by its width, e.g.
                // "[附]" then a number and a space.
                lw.append('[').append(s).append(']').append(font.method_1727(s)).append(' ');
            }
            // 另量粗體寬度
            lw.append("[bold ]").append(font.method_27525(class_2561.method_43470(" ")
                    .method_27692(class_124.field_1067)));
            lw.append(" [bold附]").append(font.method_27525(class_2561.method_43470("附")
                    .method_27692(class_124.field_1067)));
            FpMapClient.LOG.info("[devtooltip] 字寬 {}", lw);
        }
        // Options are changed and applied before the first screen opens, so both captures use the
        // same settings.
        if (devTicks == 120) {
            client.field_1690.field_1827 = true;
            client.field_1690.method_42474().method_41748(2);
            client.method_15993();
            show(client, false);
        } else if (devTicks == 150) {
            shot(client, "devtooltip_original.png");
        } else if (devTicks == 170) {
            // 切到精簡模式
            show(client, true);
        } else if (devTicks == 200) {
            shot(client, "devtooltip_compact.png");
        } else if (devTicks == 220) {
            // Leaves compactTooltip true after the run, whatever it was before; passing null to
            // method_1507 closes the screen.
            FpMapClient.config().compactTooltip = true;
            client.method_1507(null);
        }
    }

    /**
     * The flag is written before the screen opens; the tooltip is rebuilt on every render, so it
     * follows the flag.
     */
    private static void show(class_310 client, boolean compact) {
        FpMapClient.config().compactTooltip = compact;
        class_1799 stack = sample();
        // 開一個只畫範例物品 tooltip 的畫面
        client.method_1507(new class_437(class_2561.method_43470("devtooltip")) {

            @Override
            public boolean method_25421() {
                return false;
            }

            @Override
            public void method_25394(class_332 g, int mx, int my, float dt) {
                super.method_25394(g, mx, my, dt);
                List<class_2561> tt = stack.method_7950(
                        class_1792.class_9635.method_59528(client.field_1687),
                        client.field_1724, class_1836.field_41071);
                // Drawn at the fixed point (4, 16), whatever the mouse position.
                g.method_64038(this.field_22793, tt, Optional.empty(), 4, 16);
            }
        });
    }

    /**
     * The result message goes to the log, and its file name is fixed by the caller.
     */
    private static void shot(class_310 client, String name) {
        // 把 framebuffer 存成遊戲目錄下的截圖
        class_318.method_22690(client.field_1697, name, client.method_1522(), 1,
                m -> FpMapClient.LOG.info("[devtooltip] {}", m.getString()));
    }

    private static class_1799 sample() {
        class_1799 s = new class_1799(class_1802.field_8371);
        s.method_57379(class_9334.field_49631, legacyText("§eT1 秩序權杖"));
        // 遊戲目錄有 devtooltip_lore.txt 時改用其內容（支援 § 格式碼）
        String[] lore = {
                "§8" + "━".repeat(48),
                "§7附魔等級：§b+0",
                "§7物品強度：§6400",
                "§7價值：§61250 銀幣",
                "§7製作者：§fKestrel",
                "§7類型：§f主武器",
                "§7需求：§e無（T1 可直接使用）",
                "",
                "§6◆ 物品屬性",
                "§8  ▪ §7物理傷害：§a+85.26",
                "§8  ▪ §7魔法傷害：§a+120.78",
                "§8  ▪ §7爆擊率：§a+5%",
                "§8  ▪ §7爆擊傷害倍率：§a+150%",
                "§8  ▪ §7命中值：§a+17.05",
                "§8  ▪ §7魔力上限：§a+85.26",
                "§8  ▪ §7重量：§a+7",
                "",
                "§6◆ 實際傷害 §8(物理傷害 × 倍率，未計爆擊/技能/目標防禦)",
                "§8  ▪ §9PVE傷害§7：§f85.3§8  (100%)",
                "§8  ▪ §cPVP傷害§7：§f34.1§8  (PVE×0.40)",
                "",
                "§d◆ 裝備技能",
                "§8  ▪ §e聖癒術",
                "§8     以自己的神聖造物alpha為中心，半徑 5 格發動聖",
                "§8     印。",
                "§8  ▪ §e神聖造物alpha",
                "§8     在前方 5 格地面召喚一個固定造物，持續 30 秒；",
                "§8     同時只能存在一個，重新召喚會取代舊的。",
                "",
                "§7耐久度: §a500§8/500"
        };
        // Any failure, such as an I/O error or invalid UTF-8 from readAllLines, is swallowed and
        // the built-in lore stays.
        try {
            Path p = class_310.method_1551().field_1697.toPath().resolve("devtooltip_lore.txt");
            if (Files.exists(p)) {
                // Each file line becomes one lore line, so an empty file gives an item with no
                // lore.
                lore = Files.readAllLines(p, StandardCharsets.UTF_8)
                        .toArray(new String[0]);
            }
        } catch (Exception ignored) {
        }
        List<class_2561> ls = new ArrayList<>();
        for (String ln : lore) ls.add(legacyText(ln));
        s.method_57379(class_9334.field_49632, new class_9290(ls));
        return s;
    }

    /**
     * Plain characters collect in buf; at each § the buffer is flushed as a sibling with the
     * current style, and then the code character updates that style.
     */
    private static class_2561 legacyText(String s) {
        // 解析 § 格式碼（含 §x 十六進位色與 §l 粗體）
        class_5250 out = class_2561.method_43473()
                .method_27696(class_2583.field_24360.method_10978(false));
        // Text before any code gets this default style.
        class_2583 cur = class_2583.field_24360.method_10978(false)
                .method_10977(class_124.field_1068);
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A § at the very end fails the length check and is kept as a literal character.
            if (c == '§' && i + 1 < s.length()) {
                if (!buf.isEmpty()) {
                    out.method_10852(class_2561.method_43470(buf.toString()).method_10862(cur));
                    buf.setLength(0);
                }
                // The pre-increment consumes the code character, and lowercasing makes codes
                // case-insensitive.
                char f = Character.toLowerCase(s.charAt(++i));
                // Needs 12 characters after the x. For "§x§f§f§0§0§0§0" the digits at i+2, i+4 …
                // i+12 give "ff0000"; a shorter tail falls to the lookup branch instead.
                if (f == 'x' && i + 12 < s.length()) { // §x §R §R §G §G §B §B
                    StringBuilder hex = new StringBuilder();
                    for (int k = 0; k < 6; k++) hex.append(s.charAt(i + 2 + k * 2));
                    // A hex colour replaces the whole style, dropping bold just as colour codes
                    // do.
                    cur = class_2583.field_24360.method_10978(false).method_36139(Integer.parseInt(hex.toString(), 16));
                    // i ends on the last digit, and the loop's i++ steps past it.
                    i += 12;
                } else if (f == 'l') {
                    // Bold is added to the current style, but a later colour resets it, so "§e§l"
                    // gives bold yellow while "§l§e" gives plain yellow.
                    cur = cur.method_10982(true);
                } else {
                    class_124 fc = class_124.method_544(f);
                    // Codes that are unknown (null) or fail the method_543 check are consumed but
                    // do not change the style.
                    if (fc != null && fc.method_543()) {
                        cur = class_2583.field_24360.method_10978(false).method_10977(fc);
                    }
                }
            } else {
                buf.append(c);
            }
        }
        // Flushes any text after the last code.
        if (!buf.isEmpty()) out.method_10852(class_2561.method_43470(buf.toString()).method_10862(cur));
        return out;
    }

}
