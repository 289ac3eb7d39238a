/*
 * Runs a fixed screenshot sequence for the map and waypoint screens when the fpmap.devm4 property
 * is set. tick counts client ticks once both checked fields are non-null, and step acts on exact
 * counts, so each action happens once. At tick 40 it records three start coordinates, sends state
 * and map-info JSON to Waypoints and OwnMap, sends fake bake packets built by bake, part, png and
 * chunk to BakeMap, and sends three markers. Later ticks open and drive FullMapScreen through its
 * dev hooks, save screenshots with shot, and finally call method_1592. px, py and pz are shared by
 * markers, bake and the create step.
 */
package lorvirio.map;

import lorvirio.map.own.BakeMap;
import lorvirio.map.own.FullMapScreen;
import lorvirio.map.own.OwnMap;
import lorvirio.map.own.Waypoints;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import net.minecraft.class_310;
import net.minecraft.class_318;

/**
 * 拼圖與路標截圖流程（僅 -Dfpmap.devm4=true 啟用）。
 *
 * 注入一份確定性的假拼圖（底圖＋覆蓋層＋足跡格）與三則路標，依 tick 逐步開關畫面並存截圖：
 *   m4_1 小地圖含拼圖、m4_2 展開圖、m4_3 右鍵選單、m4_4 建立路標卡、
 *   m4_5 路標分頁、m4_6 追蹤中路標、m4_7 回到遊戲畫面、m4_8 帶 blocked 訊息的選單、
 *   m4_9 野外區域的展開圖。
 */
public final class DevBakeWaypoints {

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; any
     * other value, or no property, leaves the whole flow off.
     */
    public static final boolean DEV = Boolean.getBoolean("fpmap.devm4");

    /**
     * Counts only ticks where both checked fields are non-null, so the schedule below starts from
     * the first such tick.
     */
    private static int ticks;
    /**
     * Written once at tick 40 and read by markers, bake and the create step at tick 170, so every
     * fake position is an offset from the same point.
     */
    private static int px, py, pz;
    /**
     * Must equal the "hash" in the bake header and the "bake" value in the map info set at tick
     * 40, which repeat the same literal; keep all three in step.
     */
    private static final String HASH = "0123456789abcdef";
    /**
     * Block width and height of the fake bake, both index layers and both PNG images; the room
     * bounds and footprint rectangles below assume 96 by 64.
     */
    private static final int W = 96;
    private static final int H = 64;

    private DevBakeWaypoints() {
    }

    public static void tick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Incremented before step, so a failing step is logged once and never retried, and later
        // steps still run on schedule.
        ticks++;
        try {
            step(mc);
        } catch (Exception e) {
            FpMapClient.LOG.warn("[devm4] 失敗", e);
        }
    }

    private static void step(class_310 mc) throws IOException {
        // cfg is only changed at tick 40, which sets the minimap options that the m4_1 shot relies
        // on.
        FpMapConfig cfg = FpMapClient.config();
        // Each case fires exactly once because ticks only grows. The gaps between an action and
        // its shot leave frames to render. Tick 40 must run first, since it fixes px, py and pz
        // for every later step.
        switch (ticks) {
            case 40 -> {
                cfg.ownMinimap = true;
                cfg.mmShape = 1;
                cfg.mmSize = 4;
                cfg.mmCorner = 1;
                cfg.mmRotate = false;
                cfg.mmZoom = 4;
                px = mc.field_1724.method_31477();
                py = mc.field_1724.method_31478();
                pz = mc.field_1724.method_31479();
                Waypoints.dev = true;
                // Reports count 2 of limit 8 with no blocked text; tick 285 sends the same state
                // again, which replaces the blocked state sent at tick 237.
                Waypoints.devServer("{\"op\":\"state\",\"count\":2,\"limit\":8,"
                        + "\"tutorial\":false,\"enabled\":true}");
                // 注入地圖身分資訊，指向下面注入的假拼圖
                OwnMap.injectMapInfo("{\"v\":1,\"server\":\"wild\",\"world\":\"fptest\","
                        + "\"zone\":\"dungeon\",\"tier\":6,\"floor\":1,\"session\":\"dev-1\","
                        + "\"bake\":\"0123456789abcdef\",\"bakeLevel\":0}");
                // bake and markers both read px, py and pz, so they must run after the three
                // assignments above.
                bake(mc);
                markers(mc, false);
            }
            case 120 -> shot(mc, "m4_1_minimap_bake");
            case 125 -> mc.method_1507(new FullMapScreen());
            case 150 -> shot(mc, "m4_2_fullmap_bake");
            case 155 -> {
                // Each screen action first checks that a FullMapScreen is open; if not, the action
                // does nothing and only the later shot still runs.
                if (mc.field_1755 instanceof FullMapScreen f)
                    f.devMenu(f.field_22789 / 2.0 + 60, f.field_22790 / 2.0 - 30);
            }
            case 165 -> shot(mc, "m4_3_rightclick_menu");
            case 170 -> {
                // Passes coordinates offset by +20 in x and -10 in z from the start point.
                if (mc.field_1755 instanceof FullMapScreen f) f.devCreate(px + 20, pz - 10);
            }
            case 185 -> shot(mc, "m4_4_create_card");
            case 190 -> {   // 關掉並重開展開圖
                if (mc.field_1755 instanceof FullMapScreen f) {
                    // The open screen is closed and a new FullMapScreen is opened, so the tab and
                    // selection set at tick 200 act on a fresh instance.
                    f.method_25419();
                    mc.method_1507(new FullMapScreen());
                }
            }
            case 200 -> {
                // 切到路標分頁並選取 7 號
                if (mc.field_1755 instanceof FullMapScreen f) {
                    f.devTab(1);
                    f.devSelect("wp:7");
                }
            }
            case 215 -> shot(mc, "m4_5_waypoint_tab_info");
            case 220 -> {   // 7 號改為追蹤中，並送出成功結果
                markers(mc, true);
                // The message is a plain literal inside the JSON, so it must contain no quotes or
                // backslashes.
                Waypoints.devServer("{\"op\":\"result\",\"ok\":true,\"msg\":\"開始追蹤「礦點」\"}");
            }
            case 235 -> shot(mc, "m4_6_tracked");
            // Runs before m4_7 although numbered later, because the blocked menu needs the full
            // map still open; tick 250 then closes it for the m4_7 shot.
            case 237 -> {   // state 帶 blocked 訊息，再開右鍵選單
                Waypoints.devServer("{\"op\":\"state\",\"count\":2,\"limit\":8,"
                        + "\"tutorial\":false,\"enabled\":true,\"blocked\":\"地下城裡不能建立路標\"}");
                if (mc.field_1755 instanceof FullMapScreen f) {
                    f.devTab(1);
                    f.devMenu(f.field_22789 / 2.0 - 40, f.field_22790 / 2.0 + 20);
                }
            }
            case 247 -> shot(mc, "m4_8_blocked_menu");
            // Passing null leaves no screen open for the m4_7 shot 30 ticks later.
            case 250 -> mc.method_1507(null);
            case 280 -> shot(mc, "m4_7_beam_hud");
            case 285 -> {   // 切到野外區域並重開展開圖
                Waypoints.devServer("{\"op\":\"state\",\"count\":2,\"limit\":8,"
                        + "\"tutorial\":false,\"enabled\":true}");
                // Unlike the tick-40 info, zone is wild, floor is 0, session is empty, and there
                // are no bake or bakeLevel keys.
                OwnMap.injectMapInfo("{\"v\":1,\"server\":\"wild\",\"world\":\"fptest\","
                        + "\"zone\":\"wild\",\"tier\":6,\"floor\":0,\"session\":\"\"}");
                mc.method_1507(new FullMapScreen());
            }
            case 300 -> {   // 選取 8 號
                if (mc.field_1755 instanceof FullMapScreen f) f.devSelect("wp:8");
            }
            case 315 -> shot(mc, "m4_9_fullmap_wild");
            case 320 -> FpMapClient.LOG.info("[devm4] 完成");
            // The last scheduled action, 10 ticks after the completion log; no case exists past
            // tick 330.
            case 330 -> mc.method_1592();
            default -> {
            }
        }
    }

    /** 三則路標以手寫的 set 封包送出。 */
    private static void markers(class_310 mc, boolean tracked) {
        // Values are concatenated without escaping, so labels must not contain quotes or
        // backslashes. Hex colour literals print as decimal, e.g. 0xE8862F becomes 15238703 in the
        // JSON.
        String wp7 = "{\"id\":\"wp:7\",\"cat\":\"waypoint\",\"kind\":\"waypoint\",\"kindName\":\"路標\","
                + "\"label\":\"礦點\",\"x\":" + (px + 30) + ",\"y\":" + py + ",\"z\":" + (pz - 20)
                + ",\"color\":" + 0xE8862F + ",\"highlight\":" + tracked + ","
                + "\"wp\":{\"id\":7,\"icon\":1,\"color\":2,\"own\":true,\"shared\":false,"
                + "\"tracked\":" + tracked + ",\"readOnly\":false,\"rally\":false,\"yUnknown\":false}}";
        // wp:8 has no highlight key and stays untracked in both sends; tick 300 selects it in the
        // wild view.
        String wp8 = "{\"id\":\"wp:8\",\"cat\":\"waypoint\",\"kind\":\"waypoint\",\"kindName\":\"路標\","
                + "\"label\":\"首領門口\",\"x\":" + (px - 25) + ",\"y\":" + py + ",\"z\":" + (pz + 18)
                + ",\"color\":" + 0xB8625A + ",\"wp\":{\"id\":8,\"icon\":5,\"color\":0,"
                + "\"own\":true,\"shared\":false,\"tracked\":false,\"readOnly\":false,\"rally\":false,"
                + "\"yUnknown\":false}}";
        // The only marker with own false, shared, readOnly and rally true; its id is the literal
        // rally rather than a wp: id.
        String rally = "{\"id\":\"rally\",\"cat\":\"waypoint\",\"kind\":\"waypoint\",\"kindName\":\"集合點\","
                + "\"label\":\"隊長\",\"x\":" + (px + 8) + ",\"y\":" + py + ",\"z\":" + (pz + 22)
                + ",\"color\":" + 0x86CB6F + ",\"wp\":{\"id\":0,\"icon\":6,\"color\":4,"
                + "\"own\":false,\"shared\":true,\"tracked\":false,\"readOnly\":true,\"rally\":true,"
                + "\"yUnknown\":false}}";
        // All three go in one set packet; tick 220 resends the whole list with only the tracked
        // and highlight values of wp:7 flipped.
        FpMapClient.handle("{\"op\":\"set\",\"markers\":[" + wp7 + "," + wp8 + "," + rally + "]}");
    }

    /**
     * 注入一份確定性的假拼圖：標頭、兩張圖層 PNG，以及一份足跡格位元圖，
     * 以玩家目前位置為中心。
     */
    @SuppressWarnings("unused")
    private static void bake(class_310 mc) throws IOException {
        // Origin is half the size back from the player, which puts the player at the centre: px =
        // 100 gives ox = 52, spanning x 52..147.
        int ox = px - W / 2, oz = pz - H / 2;
        // Every packet here begins with the byte 1; the header then carries one JSON string, which
        // writeUTF limits to 65535 encoded bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(1);
        o.writeByte(1);                       // 標頭封包
        // Origin y is one below the start height; with py 64 the levels are [63,67] and [84,88].
        o.writeUTF("{\"template\":\"dev\",\"hash\":\"0123456789abcdef\","
                + "\"origin\":[" + ox + "," + (py - 1) + "," + oz + "],"
                + "\"size\":[" + W + "," + H + "],"
                + "\"levels\":[[" + (py - 1) + "," + (py + 3) + "],[" + (py + 20) + "," + (py + 24) + "]]}");
        // The header goes in before the layer and footprint packets, which carry the same hash.
        BakeMap.devInject(b.toByteArray());

        // 兩張圖層：底圖畫四個房間＋走廊，覆蓋層只標房間外圈
        byte[] base = new byte[W * H];
        // The overlay starts all zero and only room walls are set, to that room's ovKind: 1, 1, 2
        // and 3 in drawing order.
        byte[] ov = new byte[W * H];
        // Later rooms would overwrite earlier ones where they overlap; these four bounds do not
        // overlap.
        room(base, ov, 4, 4, 34, 28, 1);
        room(base, ov, 44, 6, 90, 30, 1);
        room(base, ov, 60, 38, 92, 60, 2);
        room(base, ov, 6, 36, 30, 60, 3);

        // 走廊
        for (int x = 34; x <= 44; x++) {
            // The corridor is drawn after the rooms, so it overwrites the walls it crosses at x 34
            // and x 44; the next lines then mark those two cells.
            base[16 * W + x] = 1; base[15 * W + x] = 2; base[17 * W + x] = 2;
        }
        // A corridor at x 18 from z 28 to 36 crosses the first room's bottom wall at z 28 and the
        // fourth room's top wall at z 36, turning both cells into floor value 1.
        for (int z = 28; z <= 36; z++) base[z * W + 18] = 1;
        base[16 * W + 34] = 3; base[16 * W + 44] = 3;
        // Fills x 10..17, z 10..13 inside the first room with index 5.
        for (int x = 10; x < 18; x++)
            for (int z = 10; z < 14; z++) base[z * W + x] = 5;
        // Highest index used is 10, which stays below the 16 palette entries png() writes.
        base[16 * W + 8] = (byte) 10;
        // The layer number goes out as the single byte after the hash: 0 for the base, 128 for the
        // overlay.
        part(0, png(base));
        part(128, png(ov));

        // 足跡格：左上房間與其右側區塊標為已走過
        int cl = 4, cw = W / cl, ch = H / cl;
        boolean[] g = new boolean[cw * ch];
        for (int z = 0; z < ch; z++)
            for (int x = 0; x < cw; x++) {
                int bx = x * cl, bz = z * cl;
                // Tests each cell's top-left block: the first part covers cells x 0..8, z 0..7,
                // the second x 8..16, z 0..7.
                if ((bx < 36 && bz < 30) || (bx < 66 && bz < 32 && bx >= 32))
                    g[z * cw + x] = true;
            }
        b = new ByteArrayOutputStream();
        o = new DataOutputStream(b);
        o.writeByte(1);
        o.writeByte(4);                       // 足跡封包
        o.writeUTF(HASH);
        o.writeInt(5);
        o.writeInt(1);
        o.writeByte(1);
        o.writeShort(cw); o.writeShort(ch); o.writeByte(cl);
        o.writeByte(38); o.writeByte(70); o.writeByte(0); o.writeByte(0);
        o.writeInt(0); o.writeInt(0);
        o.writeShort(1); o.writeByte(0);
        o.writeShort(0); o.writeShort(0); o.writeShort(cw); o.writeShort(ch);
        // 每格 1 bit，低位在前
        byte[] bits = new byte[(cw * ch + 7) / 8];
        // Example: cell 10 sets bit 2 of byte 1; 384 cells fill exactly 48 bytes.
        for (int i = 0; i < g.length; i++)
            if (g[i]) bits[i >> 3] |= (byte) (1 << (i & 7));
        o.write(bits);
        BakeMap.devInject(b.toByteArray());
    }

    /**
     * Bounds are inclusive and must stay within 0..W-1 and 0..H-1; the farthest room edge is at x
     * 92, z 60.
     */
    private static void room(byte[] base, byte[] ov, int x0, int z0, int x1, int z1, int ovKind) {
        // Edge cells get base 2 and the overlay kind; interior cells get base 1 and leave the
        // overlay at 0.
        for (int z = z0; z <= z1; z++)
            for (int x = x0; x <= x1; x++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                base[z * W + x] = (byte) (edge ? 2 : 1);   // 外圈牆／內部地板
                if (edge) ov[z * W + x] = (byte) ovKind;   // 覆蓋層只標外圈
            }
    }

    /**
     * The length and CRC32 written here are computed over the exact PNG bytes appended after them.
     */
    private static void part(int ly, byte[] png) throws IOException {
        CRC32 c = new CRC32();
        c.update(png);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(1);
        o.writeByte(3);                       // 圖層封包
        o.writeUTF(HASH);
        // writeByte keeps only the low 8 bits, so 128 goes out as the single byte 0x80.
        o.writeByte(ly);
        o.writeShort(0);
        o.writeShort(1);
        o.writeInt(png.length);
        // The int cast keeps all 32 bits of the CRC value, and writeInt writes them big-endian.
        o.writeInt((int) c.getValue());
        o.write(png);
        BakeMap.devInject(b.toByteArray());
    }

    // ── 以標準庫手工編碼 PNG（96×64、8 位元調色盤，調色盤全為 0）──
    private static byte[] png(byte[] idx) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // The standard 8-byte PNG signature.
        o.writeLong(0x89504E470D0A1A0AL);
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ih);
        // The IHDR body is 13 bytes: width, height, bit depth, colour type, then compression,
        // filter and interlace methods, all 0.
        d.writeInt(W); d.writeInt(H);
        d.writeByte(8);     // 位元深度
        d.writeByte(3);     // 色彩類型：調色盤
        d.writeByte(0); d.writeByte(0); d.writeByte(0);
        chunk(o, "IHDR", ih.toByteArray());
        // 16 RGB entries of 3 bytes each, all zero, so every index draws the same colour.
        byte[] plte = new byte[16 * 3];
        chunk(o, "PLTE", plte);
        // Each row gets one leading byte left at 0, PNG filter type None, followed by 96 indices:
        // 97 × 64 = 6208 bytes.
        byte[] raw = new byte[(W + 1) * H];
        for (int z = 0; z < H; z++)
            System.arraycopy(idx, z * W, raw, z * (W + 1) + 1, W);
        // setInput followed by finish makes the row buffer the whole input at the default
        // compression level.
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        // A single deflate call must return the whole stream; 1024 bytes of headroom over the raw
        // size covers zlib's worst-case growth for this input.
        byte[] buf = new byte[raw.length + 1024];
        // n is the compressed length; only those first n bytes become the IDAT body.
        int n = def.deflate(buf);
        byte[] z = new byte[n];
        System.arraycopy(buf, 0, z, 0, n);
        chunk(o, "IDAT", z);
        // IEND has an empty body, so its CRC covers only the four type bytes.
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk as a 4-byte big-endian length, the type, the body, then the CRC.
     */
    private static void chunk(DataOutputStream o, String type, byte[] body) throws IOException {
        // PNG chunk CRC covers type and body but not the length.
        o.writeInt(body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t);
        o.write(body);
        CRC32 c = new CRC32();
        c.update(t);
        c.update(body);
        o.writeInt((int) c.getValue());
    }

    private static void shot(class_310 mc, String name) {
        // The callback only logs, so a failed save shows up only as its message in the log.
        class_318.method_22690(mc.field_1697, name + ".png", mc.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devm4] {}：{}", name, msg.getString()));
    }
}
