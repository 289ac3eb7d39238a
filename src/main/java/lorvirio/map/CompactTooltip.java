/*
 * Rewrites item tooltips in place through a Fabric tooltip callback while the compactTooltip
 * option is on. Only tooltips with both a separator line and a "◆ " header are touched. Each line
 * is flattened into styled segments, and a small state machine then walks the lines, switching on
 * separators, blank lines and headers. Along the way it collects cells for two-column rows,
 * gathers the damage entries into one line and flags anything it drops. Afterwards the last
 * separator is stretched to the widest line, all lines are rebuilt from segments, and a Shift hint
 * is appended if something was hidden. An exception thrown before the rebuild leaves the original
 * lines untouched.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5348;
import net.minecraft.class_7923;

/**
 * 物品說明框精簡（可開關）：只處理帶分隔線與「◆」分節標頭的裝備說明框——屬性、需求與技能排成 2 欄，
 * 「實際傷害」整段壓成一行，藏起登錄 id 行、原版進階資訊行與冗餘說明；有藏東西時在最後提示按住 Shift。
 * 其他物品原封不動。
 */
final class CompactTooltip {

    private CompactTooltip() {}

    /** 列內一段（文字＋原樣式）；顏色／粗體逐段保留。 */
    private record Seg(String text, class_2583 style) {}

    /** 逐列處理時目前所在的段落。 */
    private enum State { TOP, HEADER, STATS, DAMAGE, SKILLS, OTHER }

    /** 2 欄之間的最小間距（像素）。 */
    private static final int COL_GAP = 10;
    /** 2 欄排版共用最大寬度（像素）。 */
    private static final int MAX_ROW_W = 230;
    /**
     * This is a static flag, so only the first failure is logged and later ones are swallowed
     * silently.
     */
    private static boolean warned;

    static void register() {
        ItemTooltipCallback.EVENT.register((stack, ctx, flag, lines) -> {
            if (!FpMapClient.config().compactTooltip) return;      // 可關：關掉就原本的樣子
            var mc = class_310.method_1551();
            // Without a font no widths can be measured, so the tooltip is left alone.
            if (mc.field_1772 == null || mc.method_74187()) return;
            try {
                compact(stack, lines, mc.field_1772);
            } catch (Exception e) {
                if (!warned) { warned = true; FpMapClient.LOG.warn("精簡說明框失敗，改顯示原本的", e); }
            }
        });
    }

    /** 把 lines（就地）改寫成精簡版；沒有分隔線或「◆」分節標頭的說明框原封不動。 */
    private static void compact(class_1799 stack, List<class_2561> lines, class_327 font) {
        // 先把每列攤平成段落，並檢查是否有分隔線與「◆」標頭。
        List<List<Seg>> src = new ArrayList<>(lines.size());
        boolean hasSep = false, hasHead = false;
        for (class_2561 c : lines) {
            List<Seg> l = flatten(c);
            String p = plain(l);
            if (isSep(p)) hasSep = true;
            if (p.startsWith("◆ ")) hasHead = true;
            src.add(l);
        }
        // The method returns before anything is modified, so other items keep their lines exactly.
        if (!hasSep || !hasHead) return; // 不是分節的裝備說明框 → 原封不動
        // A tooltip line whose plain text equals this id string is treated as the registry id line
        // and hidden.
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString(); // 用登錄 id 比對，不受語言影響

        List<List<Seg>> out = new ArrayList<>();
        List<List<Seg>> cells = new ArrayList<>();      // 待 2 欄排版的儲存格（每兩格併成一列）
        // 「實際傷害」段：先收 bullet 與各項，最後併成一行。
        List<List<Seg>> dmgRows = new ArrayList<>();
        Seg dmgBullet = null;
        // Only the last separator is remembered. Any earlier separators keep their original
        // length.
        int sepIndex = -1;                              // 最後一條分隔線的位置，之後換成補滿寬度的線
        boolean hidden = false;
        State st = State.TOP;

        for (int i = 0; i < src.size(); i++) {
            List<Seg> l = src.get(i);
            String p = plain(l);
            class_2561 orig = lines.get(i);

            // 藏起登錄 id 行與原版進階資訊行
            if (i > 0 && (p.equals(itemId) || isVanillaAdvanced(orig))) { hidden = true; continue; }
            // 第一行（名稱）原樣保留
            if (i == 0) { out.add(l); continue; }

            // 分隔線：先收屬性表，記下位置。
            if (isSep(p)) {
                flush(out, cells, font);
                // The index is taken after the flush, so it points at the separator inside out
                // rather than at pending cells.
                sepIndex = out.size();
                out.add(l);                              // 先放、之後再換成補滿寬度的同樣式線
                st = State.HEADER;
                continue;
            }
            if (p.isBlank()) {   // 空行＝段落斷點：收完實際傷害與屬性表
                if (st == State.DAMAGE) dmgBullet = emitDamage(out, dmgBullet, dmgRows);
                flush(out, cells, font);
                // Blank lines themselves are never emitted. A blank line after the header region
                // switches to OTHER, so later lines pass through unchanged.
                if (st == State.HEADER || st == State.TOP) st = State.OTHER;
                continue;
            }
            // 新段標頭（◆）：斷段，決定之後幾行怎麼處理。
            if (p.startsWith("◆ ")) {
                if (st == State.DAMAGE) dmgBullet = emitDamage(out, dmgBullet, dmgRows);
                flush(out, cells, font);
                // The list l is non-empty because its text starts with "◆ ". The bullet reuses the
                // first segment's style, and since the header line itself is dropped, hidden is
                // set.
                if (p.startsWith("◆ 實際傷害")) { st = State.DAMAGE; dmgBullet = new Seg("◆ ", l.get(0).style()); hidden = true; }   // 整段壓成一行，標頭本身不留
                else if (p.startsWith("◆ 裝備技能")) { st = State.SKILLS; out.add(l); }
                else if (p.startsWith("◆ 物品屬性")) { st = State.STATS; out.add(l); }
                else { st = State.OTHER; out.add(l); }
                continue;
            }

            switch (st) {
                case HEADER -> {
                    // 括號說明行藏起；縮排或沒有「：」值的行原樣；其餘拆成格，「需求：無」藏起。
                    if (p.startsWith("  （") || p.startsWith("  (")) hidden = true;
                    else if (p.startsWith(" ") || !p.contains("：") || p.endsWith("：")) {
                        flush(out, cells, font);
                        out.add(l);
                    } else { for (List<Seg> cell : splitCells(l)) {
                        if (plain(cell).startsWith("需求：無")) hidden = true;
                        else cells.add(cell); } }
                }
                case STATS -> {
                    // Flushing before a non-attribute line keeps any pending cells above it,
                    // preserving order.
                    if (p.startsWith("  ▪ ")) cells.addAll(splitCells(l));      // 屬性列拆成格
                    else { flush(out, cells, font); out.add(l); }                 // 其他行原樣
                }
                case DAMAGE -> {
                    if (p.startsWith("  ▪ ")) for (List<Seg> cell : splitCells(l)) {
                        String cp = plain(cell);
                        // 括號百分比併回上一格；「(100%)」直接略去。
                        if (cp.startsWith("(")) {
                            if (!cp.equals("(100%)") && !dmgRows.isEmpty()) {
                                List<Seg> prev = new ArrayList<>(dmgRows.remove(dmgRows.size() - 1));
                                prev.add(new Seg(" ", class_2583.field_24360));
                                prev.addAll(cell);
                                dmgRows.add(prev);
                            }
                        } else dmgRows.add(cp.startsWith("▪ ") ? dropPrefix(cell, 2) : cell);
                    }
                    else { dmgBullet = emitDamage(out, dmgBullet, dmgRows); st = State.OTHER; out.add(l); }
                }
                case SKILLS -> {
                    // Order matters here, because five leading spaces also start with two.
                    // Description lines must be tested first or they would become skill cells.
                    if (p.startsWith("     ")) hidden = true;          // 技能說明行藏起
                    else if (p.startsWith("  ")) cells.add(dropPrefix(l, 2));   // 各技能名一格（去前導空白）
                    else { flush(out, cells, font); out.add(l); }        // 其他行原樣
                }
                default -> out.add(l);
            }
        }
        // If the tooltip ends while still in the damage section, the collected entries would
        // otherwise be lost.
        if (st == State.DAMAGE) emitDamage(out, dmgBullet, dmgRows);
        flush(out, cells, font);

        // 分隔線重畫：沿用原線的字元與樣式，長度補滿到最寬的一列。
        if (sepIndex >= 0) {
            List<Seg> sep = out.get(sepIndex);
            class_2583 sepStyle = sep.isEmpty() ? class_2583.field_24360 : sep.get(0).style();
            // isSep guaranteed at least four characters, so taking the first one is always valid.
            String glyph = plain(sep).substring(0, 1);      // ━、─ 或 -（依原列）
            int maxW = 0;
            // The glyph width is floored at 1 to avoid dividing by zero. With maxW 200 and a 6 px
            // glyph, the line gets 33 glyphs (198 px).
            for (int i = 0; i < out.size(); i++) if (i != sepIndex) maxW = Math.max(maxW, width(font, out.get(i)));
            int gw = Math.max(1, font.method_27525(class_5348.method_29431(glyph, sepStyle)));
            out.set(sepIndex, List.of(new Seg(glyph.repeat(Math.max(1, maxW / gw)), sepStyle)));
        }

        lines.clear();
        for (List<Seg> l : out) lines.add(build(l));
        if (hidden) lines.add(class_2561.method_43470("按住 Shift 顯示完整說明")
                .method_27696(class_2583.field_24360.method_10977(class_124.field_1063).method_10978(false)));
    }

    /** 輸出「實際傷害」一行：bullet＋各項以全形空格隔開；沒有 bullet 或項目時不輸出。 */
    private static Seg emitDamage(List<List<Seg>> out, Seg bullet, List<List<Seg>> rows) {
        // Returning null lets callers clear their bullet in the same assignment. rows is cleared
        // even when nothing is emitted.
        if (bullet != null && !rows.isEmpty()) {
            List<Seg> line = new ArrayList<>();
            line.add(bullet);
            for (int i = 0; i < rows.size(); i++) {
                if (i > 0) line.add(new Seg("　", class_2583.field_24360));
                line.addAll(rows.get(i));
            }
            out.add(line);
        }
        rows.clear();
        return null;
    }

    /** 把待排的儲存格成對併成列（左格照寫、右格對齊 2 欄起點）；單數尾格照寫（尾端留白先剪）。 */
    private static void flush(List<List<Seg>> out, List<List<Seg>> cells, class_327 font) {
        if (cells.isEmpty()) return;
        int colX = 0;
        // Only left cells that have a partner set the column start. Left widths 40 and 70 give
        // colX 80, and a 160 px right cell would then reach 240 > 230, so that pair is split onto
        // two lines.
        for (int i = 0; i + 1 < cells.size(); i += 2) colX = Math.max(colX, width(font, cells.get(i)));
        colX += COL_GAP;   // 欄距；整列超過 MAX_ROW_W 就各占一行
        for (int i = 0; i < cells.size(); i += 2) {
            List<Seg> left = trimEnd(cells.get(i));
            if (i + 1 >= cells.size()) { out.add(left); break; }   // 單數尾格
            List<Seg> right = cells.get(i + 1);
            int lw = width(font, left);
            if (colX + width(font, right) > MAX_ROW_W) {   // 太寬：各占一行
                out.add(left); out.add(right);
            } else {
                List<Seg> row = new ArrayList<>(left);
                row.addAll(padding(font, colX - lw));
                row.addAll(right);
                out.add(row);
            }
        }
        cells.clear();
    }

    /** 補 px 像素的空白：用普通空格與粗體空格的組合盡量剛好湊滿；湊不齊就用最接近的普通空格數。 */
    private static List<Seg> padding(class_327 font, int px) {
        class_2583 normal = class_2583.field_24360, bold = class_2583.field_24360.method_10982(true);
        int ws = Math.max(1, font.method_27525(class_5348.method_29431(" ", normal)));
        int wb = font.method_27525(class_5348.method_29431(" ", bold));
        // At least one space is always inserted, even when the left cell is wider than the column
        // start.
        px = Math.max(ws, px);
        int plainSpaces = -1, boldSpaces = 0;
        // This finds the first count of bold spaces that leaves a remainder divisible by the plain
        // space width. With ws 4, wb 5 and px 13: nb 0 leaves 13, which is not divisible, while nb
        // 1 leaves 8, giving 2 plain spaces plus 1 bold space.
        if (wb > 0) for (int nb = 0; nb <= ws; nb++)       // 粗體空格數從 0 試到 ws
            if (nb * wb <= px && (px - nb * wb) % ws == 0) { plainSpaces = (px - nb * wb) / ws; boldSpaces = nb; break; }
        if (plainSpaces < 0) { plainSpaces = Math.max(1, Math.round((float) px / ws)); boldSpaces = 0; }   // 湊不齊：四捨五入用普通空格
        List<Seg> segs = new ArrayList<>(2);
        if (plainSpaces > 0) segs.add(new Seg(" ".repeat(plainSpaces), normal));
        if (boldSpaces > 0) segs.add(new Seg(" ".repeat(boldSpaces), bold));
        return segs;
    }

    /** 只由 ━／─／- 構成、長度至少 4 的純文字列＝分隔線。 */
    private static boolean isSep(String p) { return p.length() >= 4 && p.chars().allMatch(c -> c == '━' || c == '─' || c == '-'); }

    /** 原版進階提示行：item.components（附加資訊）、item.durability（耐久度）；比對翻譯鍵，與語言無關。 */
    private static boolean isVanillaAdvanced(class_2561 t) {
        return t.method_10851() instanceof class_2588 tc
                && (tc.method_11022().equals("item.components") || tc.method_11022().equals("item.durability"));
    }

    // --- 段落工具：把一列文字攤平成有樣式的段落，方便切字元重組 ---

    private static List<Seg> flatten(class_2561 t) {
        List<Seg> out = new ArrayList<>();
        // Returning an empty Optional keeps the visit going through every part. Empty text parts
        // are skipped, so no segment is ever empty.
        t.method_27658((style, text) -> { if (!text.isEmpty()) out.add(new Seg(text, style)); return Optional.empty(); }, class_2583.field_24360);
        return out;
    }

    private static String plain(List<Seg> l) {
        StringBuilder sb = new StringBuilder();
        for (Seg s : l) sb.append(s.text());
        return sb.toString();
    }

    /**
     * Width is measured on a component rebuilt from the segments, so per-segment styles such as
     * bold affect the result.
     */
    private static int width(class_327 font, List<Seg> l) { return font.method_27525(build(l)); }

    private static class_2561 build(List<Seg> l) {
        class_5250 root = class_2561.method_43473();
        for (Seg s : l) root.method_10852(class_2561.method_43470(s.text()).method_10862(s.style()));
        return root;
    }

    /** 一列 → 格子：連續 ≥2 個半形空格或全形空格視為分欄；單一空格留在格子內。 */
    private static List<List<Seg>> splitCells(List<Seg> l) {
        String p = plain(l);
        List<List<Seg>> out = new ArrayList<>();
        Matcher m = CELL_GAP.matcher(p);
        int start = 0;
        while (true) {
            boolean found = m.find();
            int end = found ? m.start() : p.length();
            // 跳過這段開頭的空白，並剪去尾端空白
            String part = p.substring(start, end);
            int lead = part.length() - part.stripLeading().length();
            // For "攻擊 5  防禦 3", the double space is a gap and yields the cells "攻擊 5" and "防禦 3".
            // Each part skips its leading whitespace, is cut to its own length and has trailing
            // whitespace trimmed. Blank parts produce no cell.
            if (!part.isBlank()) out.add(trimEnd(cutAt(dropPrefix(l, start + lead), end - start - lead)));
            if (!found) break;
            start = m.end();
        }
        return out;
    }

    private static final Pattern CELL_GAP = Pattern.compile(" {2,}|　+");

    private static List<Seg> dropPrefix(List<Seg> l, int n) {
        List<Seg> out = new ArrayList<>();
        for (Seg s : l) {
            // This drops n characters across segment boundaries, keeping each segment's style, and
            // returns an empty list when n exceeds the total text.
            if (n >= s.text().length()) { n -= s.text().length(); continue; }
            out.add(n > 0 ? new Seg(s.text().substring(n), s.style()) : s);
            n = 0;
        }
        return out;
    }

    private static List<Seg> cutAt(List<Seg> l, int n) {
        List<Seg> out = new ArrayList<>();
        for (Seg s : l) {
            // This keeps the first n characters, splitting the segment where the count runs out.
            if (n <= 0) break;
            if (s.text().length() <= n) { out.add(s); n -= s.text().length(); }
            else { out.add(new Seg(s.text().substring(0, n), s.style())); n = 0; }
        }
        return out;
    }

    private static List<Seg> trimEnd(List<Seg> l) {
        List<Seg> out = new ArrayList<>(l);
        // Wholly blank trailing segments are removed, and the last remaining one is trimmed. The
        // input list is copied and never changed.
        while (!out.isEmpty()) {
            Seg last = out.get(out.size() - 1);
            String t = last.text().stripTrailing();
            if (t.isEmpty()) out.remove(out.size() - 1);
            else { if (t.length() != last.text().length()) out.set(out.size() - 1, new Seg(t, last.style())); break; }
        }
        return out;
    }
}
