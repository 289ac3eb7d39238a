/*
 * Exercises the baked dungeon map end to end through a headless client driven by text commands. A
 * mapinfo payload opens a dungeon session, hand-built binary packets on the bake channel (META,
 * PART, FOG) are fed in as hex, and the tests check BakeMap's state, the rendered text and the
 * WANT and RESYNC requests that `sent` echoes back. Every packet is a version byte, an op byte and
 * a body written by a Body lambda, so changing one header byte is enough to build a packet that
 * must be rejected. The client and its temporary directory are shared by all tests, while each
 * test gets a new session and an empty rate window first.
 */
package lorvirio.map.own;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;

/** Job 12 (baked dungeon maps on `lorvirio:bake`) and the packet, request and fog rules under it. */
class MapDataBakeTest {
    /**
     * One client serves the whole class; run feeds it commands and collects what each one prints.
     */
    static Main main;
    /**
     * Game directory of the shared client; the first test finds the disk cache under
     * lorvirio_map/localhost/bake in it.
     */
    static Path dir;
    /** The player joins at (0.5, 79, 0.5); the 8×8 map spans x, z -4..3 with 4-block fog cells (2×2). */
    static final int OX = -4, OZ = -4, W = 8, H = 8;

    @BeforeAll
    static void boot() throws Exception {
        dir = Files.createTempDirectory("lorvirio");
        main = new Main("--dir", dir.toString(), "--mods", "");
    }

    /** A fresh session each test; the wait empties the four-requests-a-second window. */
    @BeforeEach
    void session() throws InterruptedException {
        // Disconnect and join give a new session, and serve makes the server accept the bake
        // channel, which requests wait for. The trailing sent empties the outgoing log so a test
        // only sees its own requests.
        run("disconnect", "join", "serve lorvirio:bake", "sent");
        // 1.1 s is just past the one-second window, so the previous test's requests cannot use up
        // this test's four.
        Thread.sleep(1100);
    }

    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String l : lines) out.append(main.run(l));
        return out.toString();
    }

    /**
     * Packets go in as lowercase hex through the client's payloadhex command on the bake channel.
     */
    static String bake(byte[] packet) { return run("payloadhex bake " + HexFormat.of().formatHex(packet)); }

    /**
     * Sixteen hex digits from 0xabc0 + n, for example hash(1) = 000000000000abc1, so each test and
     * the stale hashes 98 and 99 name different maps.
     */
    static String hash(int n) { return String.format("%016x", 0xabc0L + n); }

    static void dungeon(String hash) {
        // bakeLevel 0 makes the session pick layer 0 on the next tick, and putting the hash into
        // the session id gives each test its own dungeon.
        run("payload mapinfo {\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"zone\":\"dungeon\",\"floor\":1,"
                + "\"session\":\"d-" + hash + "\",\"bake\":\"" + hash + "\",\"bakeLevel\":0}");
    }

    static byte[] meta(String hash) throws IOException {
        // Op 1 carries the JSON as one writeUTF string. Layer 0 spans y 70 to 90 and layer 1 spans
        // 100 to 110, so the player at y 79 stands in layer 0, and standY(120) falls back to 70 +
        // 1 = 71.
        return packet(1, o -> o.writeUTF("{\"template\":\"crypt\",\"hash\":\"" + hash + "\",\"origin\":[" + OX + ",78," + OZ
                + "],\"size\":[" + W + "," + H + "],\"levels\":[[70,90],[100,110]]}"));
    }

    /** One PART packet: part {@code index} of {@code count} of a PNG whose whole length and CRC are given. */
    static byte[] part(String hash, int layer, int index, int count, byte[] whole, byte[] chunk) throws IOException {
        // The CRC covers the whole PNG, not the chunk, so every part of one image carries the same
        // length and CRC, and only the joined bytes can match it.
        CRC32 c = new CRC32();
        c.update(whole);
        return packet(3, o -> {
            // Wire order is hash, layer byte, index, count, whole length, CRC, then the chunk. The
            // chunk has no length of its own and runs to the end of the packet, which is why the
            // CRC's last byte sits just before it.
            o.writeUTF(hash); o.writeByte(layer); o.writeShort(index); o.writeShort(count);
            o.writeInt(whole.length); o.writeInt((int) c.getValue()); o.write(chunk);
        });
    }

    /** A FOG packet; {@code base} < 0 makes it a full one. Each region: layer, x0, z0, w, h, then bits low bit first. */
    static byte[] fog(String hash, int version, int base, int explored, int bossPct, boolean boss, int[]... regions)
            throws IOException {
        return packet(4, o -> {
            // The flag byte is 1 for a full snapshot; only an increment carries the base version
            // it must be applied on.
            o.writeUTF(hash); o.writeInt(7); o.writeInt(version); o.writeByte(base < 0 ? 1 : 0);
            if (base >= 0) o.writeInt(base);
            // Two shorts and a byte giving the 2×2 grid of 4-block cells; the fields after them
            // are fixed values that the tests never vary.
            o.writeShort(2); o.writeShort(2); o.writeByte(4);
            o.writeByte(explored); o.writeByte(bossPct); o.writeByte(boss ? 1 : 0); o.writeByte(0);
            o.writeInt(1); o.writeInt(1);
            o.writeShort(regions.length);
            for (int[] r : regions) {
                // Region header: layer byte, then x0, z0, width and height in cells as shorts.
                o.writeByte(r[0]); o.writeShort(r[1]); o.writeShort(r[2]); o.writeShort(r[3]); o.writeShort(r[4]);
                // One bit per cell, rounded up to whole bytes: a 2×2 region needs (4 + 7) / 8 = 1
                // byte, and so does a 1×2 region.
                byte[] bits = new byte[(r[3] * r[4] + 7) / 8];
                // Value i after the header sets bit (i - 5) & 7 of byte (i - 5) >> 3. For example,
                // {0, 0, 0, 2, 2, 1, 0, 0, 0} gives the single byte 0x01, revealing only the
                // region's first cell.
                for (int i = 5; i < r.length; i++) if (r[i] != 0) bits[(i - 5) >> 3] |= (byte) (1 << ((i - 5) & 7));
                o.write(bits);
            }
        });
    }

    /**
     * A lambda that writes to a DataOutputStream must be able to throw IOException, which the
     * java.util.function types do not allow.
     */
    interface Body { void write(DataOutputStream o) throws IOException; }

    static byte[] packet(int op, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Protocol version 1 comes first; the decoding test sets this byte to 2 to get a packet
        // that must be dropped.
        o.writeByte(1);
        o.writeByte(op);
        body.write(o);
        return b.toByteArray();
    }

    /** An 8-bit greyscale PNG written by ImageIO (which filters rows adaptively) holding these values. */
    static byte[] png(byte[] values, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        // The values fill the raster row by row, so index z * w + x is pixel (x, z).
        img.getRaster().setDataElements(0, 0, w, h, values);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Floor everywhere, a door at (1,1) in the NW fog cell, an entrance at (6,6) in the SE cell. */
    static byte[] baseLayer() {
        byte[] b = new byte[W * H];
        // Tile codes are written as raw grey values, so the PNG's pixel bytes are the BakeMap
        // codes themselves.
        Arrays.fill(b, (byte) BakeMap.FLOOR);
        // Index is z * W + x: W + 1 is cell (1, 1) and 6 * W + 6 is (6, 6), each in a different
        // fog cell.
        b[W + 1] = BakeMap.DOOR;
        b[6 * W + 6] = BakeMap.ENTRY;
        return b;
    }

    /** What `sent` prints for a WANT of this layer (| 0x80 = its overlay). */
    static String want(String hash, int layer) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Op 2 with the hash and the layer. The assertions compare these bytes as hex, so a
        // request with any other field order would not match.
        o.writeByte(1); o.writeByte(2); o.writeUTF(hash); o.writeByte(layer);
        return "sent lorvirio:bake hex " + HexFormat.of().formatHex(b.toByteArray());
    }

    static String resyncHex(String hash) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Op 5 carries only the hash.
        o.writeByte(1); o.writeByte(5); o.writeUTF(hash);
        return "sent lorvirio:bake hex " + HexFormat.of().formatHex(b.toByteArray());
    }

    /**
     * Converts a map column to world x: cx(0) = -4 and cx(6) = 2; cz does the same for rows.
     */
    static int cx(int x) { return OX + x; }

    static int cz(int z) { return OZ + z; }

    @Test
    void bakedDungeonMapAsksForLayersAndShowsFogBossHintAndLegend() throws IOException {
        String h = hash(0);
        dungeon(h);
        // META alone gives a map with no layer yet; the tick after it sends the WANT for layer 0.
        bake(meta(h));
        String asked = run("tick", "sent");
        assertTrue(asked.contains(want(h, 0)), asked);
        byte[] png = png(baseLayer(), W, H);
        // The whole PNG in one part: index 0 of count 1.
        bake(part(h, 0, 0, 1, png, png));
        // A full snapshot with explored 38%, the boss shown at 70%, and one 1×1 region revealing
        // fog cell (0, 0), which holds the door.
        bake(fog(h, 1, -1, 38, 70, false, new int[]{0, 0, 0, 1, 1, 1}));
        // The next tick asks for the overlay, layer 0 | 0x80.
        String overlay = run("tick", "sent");
        assertTrue(overlay.contains(want(h, 0x80)), overlay);
        assertTrue(BakeMap.active());
        // The cache file holds the received PNG bytes unchanged, named after the hash and layer.
        assertArrayEquals(png, Files.readAllBytes(dir.resolve("lorvirio_map/localhost/bake/" + h + "_0.png")));

        String hud = run("render");
        assertTrue(hud.contains("text 首領 38%／70%"), hud);
        // key m opens the full map. Its legend lists only kinds in revealed cells, so the door is
        // there, while the entrance in the hidden SE cell and the unshown boss room are not.
        String full = run("key m", "tick", "render");
        assertTrue(full.contains("text 探索 38%／70% 後顯示首領"), full);
        assertTrue(full.contains("text 圖例") && full.contains("text 門"), full);
        assertFalse(full.contains("text 入口") || full.contains("text 首領房"), full);

        // Version 2 on base 1, the version of the snapshot before it. It reveals cell (1, 1) and
        // sets the boss flag, so the entrance and the boss room join the legend.
        bake(fog(h, 2, 1, 90, 70, true, new int[]{0, 1, 1, 1, 1, 1}));
        String shown = run("render");
        assertTrue(shown.contains("text 首領已標出") && shown.contains("text 首領房") && shown.contains("text 入口"), shown);
        assertFalse(shown.contains("後顯示首領"), shown);
        // Closes the full map so it is not still open in the next test.
        run("key escape");
    }

    @Test
    void packetsAreDecodedAndBadOnesDropped() throws IOException {
        String h = hash(1);
        dungeon(h);
        bake(meta(h));
        assertEquals(OX, BakeMap.originX());
        assertEquals(OZ, BakeMap.originZ());
        assertEquals(W, BakeMap.width());
        assertEquals(H, BakeMap.height());
        assertEquals(2, BakeMap.layerCount());
        // The layer is chosen on a tick, not when META arrives.
        run("tick");
        assertEquals(0, BakeMap.layer(), "the map info's bakeLevel picks the layer");
        assertEquals(79, BakeMap.standY(79));
        assertEquals(71, BakeMap.standY(120), "outside the layer the stand Y falls back to its bottom + 1");

        byte[] png = png(baseLayer(), W, H);
        byte[] wrongCrc = part(h, 0, 0, 1, png, png);
        // The chunk is the last png.length bytes, so this flips the low bit of the big-endian
        // CRC's last byte.
        wrongCrc[wrongCrc.length - png.length - 1] ^= 1;
        bake(wrongCrc);
        byte[] truncated = part(h, 0, 0, 1, png, png);
        // Ten bytes cut the packet off inside the hash string.
        bake(Arrays.copyOf(truncated, 10));
        // Index 1 of count 1 is out of range.
        bake(part(h, 0, 1, 1, png, png));
        // A hash that no META announced.
        bake(part(hash(99), 0, 0, 1, png, png));
        byte[] badVersion = part(h, 0, 0, 1, png, png);
        badVersion[0] = 2;
        bake(badVersion);
        // A version byte with no op, then an op outside those the helpers build.
        bake(new byte[]{1});
        bake(new byte[]{1, 9, 0});
        assertFalse(BakeMap.active(), "bad CRC, truncated, index >= count, stale hash, other version: no layer");
        // With no layer, every colour is 0.
        assertEquals(0, BakeMap.color(0, 0));

        // Both halves travel with the whole PNG's length and CRC.
        int half = png.length / 2;
        bake(part(h, 0, 1, 2, png, Arrays.copyOfRange(png, half, png.length)));
        // A repeated part counts once; the image stays incomplete until index 0 comes.
        bake(part(h, 0, 1, 2, png, Arrays.copyOfRange(png, half, png.length)));
        assertFalse(BakeMap.active(), "one of two parts, even sent twice, is not a layer yet");
        bake(part(h, 0, 0, 2, png, Arrays.copyOfRange(png, 0, half)));
        assertTrue(BakeMap.active(), "parts arriving out of order are joined");
        // No fog packet has arrived yet, so the map shows every cell uncovered.
        assertFalse(BakeMap.fogOn());
        assertEquals(BakeMap.PALETTE[BakeMap.DOOR], BakeMap.color(cx(1), cz(1)));
        assertEquals(BakeMap.PALETTE[BakeMap.ENTRY], BakeMap.color(cx(6), cz(6)));
        // cx(W) is world x 4, one past the last column, so it is off the map.
        assertEquals(0, BakeMap.color(cx(W), cz(0)), "outside the map");

        // A META whose hash is not hex clears the loaded map and its layer list.
        bake(packet(1, o -> o.writeUTF("{\"template\":\"crypt\",\"hash\":\"NOT-HEX\"}")));
        assertFalse(BakeMap.active(), "a META without a valid hash clears the map");
        assertEquals(0, BakeMap.layerCount());
    }

    /** A 12×5 greyscale PNG made by hand: row y uses filter type y (None, Sub, Up, Average, Paeth) on arbitrary bytes. */
    static byte[] filteredPng() throws IOException {
        // Each row is one filter-type byte followed by 12 one-byte grey pixels, 13 bytes in all.
        byte[] raw = new byte[13 * 5];
        for (int y = 0; y < 5; y++) {
            // Row y takes filter type y, so the five rows use all five PNG filters.
            raw[y * 13] = (byte) y;
            // The cast wraps x * 53 + y * 91 to a byte, so row 0 starts 53, 106, 159. These are
            // raw filtered bytes that the decoder and ImageIO must both unfilter the same way.
            for (int x = 1; x < 13; x++) raw[y * 13 + x] = (byte) (x * 53 + y * 91);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format that IDAT needs; closing it finishes the
        // stream before the bytes are taken.
        try (var d = new DeflaterOutputStream(z)) { d.write(raw); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // The standard eight-byte PNG signature.
        o.writeLong(0x89504E470D0A1A0AL);
        // IHDR: width 12, height 5, bit depth 8, colour type 0 (greyscale), then compression,
        // filter and interlace all 0.
        chunk(o, "IHDR", new byte[]{0, 0, 0, 12, 0, 0, 0, 5, 8, 0, 0, 0, 0});
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * PNG chunk layout: big-endian length, ASCII type, body, then a CRC-32 over the type and body
     * but not the length.
     */
    static void chunk(DataOutputStream o, String type, byte[] body) throws IOException {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(body);
        o.writeInt(body.length);
        o.writeBytes(type);
        o.write(body);
        o.writeInt((int) c.getValue());
    }

    @Test
    void pngDecoderTakesOnlyTheExpectedKindOfImage() throws IOException {
        byte[] filtered = filteredPng();
        byte[] expected = new byte[12 * 5];
        // ImageIO is the reference: whatever pixels it reads from the hand-filtered image are what
        // decode must return.
        ImageIO.read(new ByteArrayInputStream(filtered)).getRaster().getDataElements(0, 0, 12, 5, expected);
        assertArrayEquals(expected, BakeMap.decode(filtered, 12, 5), "all five row filters are undone as ImageIO does");
        byte[] values = new byte[12 * 5];
        for (int i = 0; i < values.length; i++) values[i] = (byte) (i * 37 % 16 + (i / 12) * 3);
        byte[] gray = png(values, 12, 5);
        assertArrayEquals(values, BakeMap.decode(gray, 12, 5));
        // Asking for a height the IHDR does not have gives null rather than a partial image.
        assertNull(BakeMap.decode(gray, 12, 6), "other size");
        BufferedImage rgb = new BufferedImage(12, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "png", out);
        // An RGB PNG is refused even at the right size.
        assertNull(BakeMap.decode(out.toByteArray(), 12, 5), "colour type 2");
        byte[] badSig = gray.clone();
        // One changed signature byte is enough to give null.
        badSig[1] = 'Q';
        assertNull(BakeMap.decode(badSig, 12, 5));
        // Dropping the last 20 bytes removes the 12-byte IEND chunk and the end of the chunk
        // before it.
        assertNull(BakeMap.decode(Arrays.copyOf(gray, gray.length - 20), 12, 5), "cut short");
    }

    @Test
    void requestsKeepTheirCooldownsAndTheDiskCacheSparesThem() throws IOException, InterruptedException {
        String h = hash(2);
        dungeon(h);
        bake(meta(h));
        run("tick");
        // tick 5 runs five ticks; the WANT goes out once and is not repeated within the cooldown.
        String sent = run("tick 5", "sent");
        assertTrue(sent.contains(want(h, 0)), sent);
        // split with limit -1 yields one more piece than there are "sent " markers, hence the - 1.
        assertEquals(1, sent.split("sent ", -1).length - 1, "one WANT per layer within 10 s: " + sent);

        Thread.sleep(1100);
        // y 105 lies in layer 1's range of 100 to 110.
        run("tp 0.5 105 0.5");
        // There is no bakeLevel, so the layer comes from the player's height.
        run("payload mapinfo {\"v\":1,\"server\":\"wild\",\"world\":\"fptest\",\"zone\":\"dungeon\",\"session\":\"x\",\"bake\":\"" + h + "\"}");
        String byHeight = run("tick", "sent");
        assertEquals(1, BakeMap.layer(), "without bakeLevel the nearest level by height is chosen");
        assertTrue(byHeight.contains(want(h, 1)), byHeight);

        Thread.sleep(1100);
        // Six new maps, hash(12) to hash(17), each want their layer 0 within the same second.
        for (int i = 2; i < 8; i++) {
            String hs = hash(10 + i);
            bake(meta(hs));
            run("tick");
        }
        // Six requests fall in one window, but only four are sent.
        assertEquals(4, run("sent").split("sent ", -1).length - 1, "at most four requests a second");

        String c = hash(3);
        byte[] png = png(baseLayer(), W, H);
        Thread.sleep(1100);
        // Back to y 79, inside layer 0.
        run("tp 0.5 79 0.5");
        dungeon(c);
        bake(meta(c));
        // The layer arrives and is written to the disk cache before the session ends.
        bake(part(c, 0, 0, 1, png, png));
        // In the new session the in-memory map is gone, but the cached file stays under dir.
        run("disconnect", "join", "serve lorvirio:bake", "sent");
        dungeon(c);
        bake(meta(c));
        // Three ticks would otherwise be enough to send the WANT.
        String cached = run("tick 3", "sent");
        assertTrue(BakeMap.active(), "the layer is read back from the disk cache");
        assertFalse(cached.contains(want(c, 0)), cached);

        Thread.sleep(1100);
        String other = hash(4);
        // join without serve, so the server has not accepted the bake channel.
        run("disconnect", "join");
        dungeon(other);
        bake(meta(other));
        assertEquals("", run("tick 3", "sent"), "nothing is asked before the server accepts the channel");
    }

    @Test
    void fogBitsRevealCellsAndGapsAskForAResync() throws IOException, InterruptedException {
        String h = hash(5);
        dungeon(h);
        bake(meta(h));
        byte[] png = png(baseLayer(), W, H);
        bake(part(h, 0, 0, 1, png, png));
        // Overlay codes go in their own W×H image, sent as layer 0x80.
        byte[] ov = new byte[W * H];
        ov[6 * W + 7] = 1;      // outline, SE cell
        ov[7 * W + 2] = 2;      // boss room, SW cell
        ov[2 * W + 6] = 3;      // puzzle mark, NE cell
        byte[] ovPng = png(ov, W, H);
        bake(part(h, 0x80, 0, 1, ovPng, ovPng));
        // Drains this setup's requests so later sent checks start empty.
        run("tick", "sent");

        // Full snapshot, version 1: a 2×2 region whose bits reveal cell (0, 0) only.
        bake(fog(h, 1, -1, 10, 50, false, new int[]{0, 0, 0, 2, 2, 1, 0, 0, 0}));
        assertTrue(BakeMap.fogOn());
        assertEquals(10, BakeMap.explored());
        assertEquals(50, BakeMap.bossPercent());
        assertEquals(BakeMap.PALETTE[BakeMap.DOOR], BakeMap.color(cx(1), cz(1)), "bit 0 = cell (0,0) is revealed");
        assertEquals(BakeMap.FOG_STRIPE, BakeMap.color(cx(6), cz(0)), "(6+0) % 6 < 2: the stripe");
        // (4, 1) gives (4 + 1) % 6 = 5, not below 2, so the plain fog background shows.
        assertEquals(BakeMap.FOG_BG, BakeMap.color(cx(4), cz(1)));
        assertEquals(BakeMap.PALETTE[BakeMap.OUTLINE], BakeMap.color(cx(7), cz(6)), "outline shows through the fog");
        assertEquals(BakeMap.PALETTE[BakeMap.PUZZLE_FRAME], BakeMap.color(cx(6), cz(2)), "puzzle mark next to a revealed cell");
        assertEquals(BakeMap.FOG_BG, BakeMap.color(cx(2), cz(7)), "the boss room stays hidden until the boss shows");
        // seen counts only kinds in revealed cells: the door is in cell (0, 0), while the entrance
        // is in hidden cell (1, 1).
        assertTrue(BakeMap.seen(BakeMap.DOOR));
        assertFalse(BakeMap.seen(BakeMap.ENTRY));

        // Version 2 on base 1: a 1×2 region at cell x 1, z 0. Bits 0 and 1 hide (1, 0) and reveal
        // (1, 1).
        bake(fog(h, 2, 1, 40, 50, false, new int[]{0, 1, 0, 1, 2, 0, 1}));
        assertEquals(BakeMap.PALETTE[BakeMap.ENTRY], BakeMap.color(cx(6), cz(6)), "an increment on the right base reveals (1,1)");
        assertEquals(BakeMap.FOG_BG, BakeMap.color(cx(4), cz(1)), "and hides (1,0)");
        assertEquals(BakeMap.PALETTE[BakeMap.DOOR], BakeMap.color(cx(1), cz(1)), "cells outside the region are kept");
        assertEquals(40, BakeMap.explored());
        // An increment on the right base sends nothing.
        assertEquals("", run("sent"));

        // Base 5 is not the held version 2, so nothing is applied and one RESYNC goes out.
        bake(fog(h, 9, 5, 60, 50, false));
        assertEquals(40, BakeMap.explored(), "an increment on another base is not applied");
        assertEquals(resyncHex(h), run("sent").trim());
        // The same mismatch within the same second sends nothing more.
        bake(fog(h, 9, 5, 60, 50, false));
        assertEquals("", run("sent"), "at most one resync a second");
        // After the wait, the next resync may go.
        Thread.sleep(1100);
        // Base 2 matches, but a 2-wide region starting at cell x 1 reaches x 2 on a grid only two
        // cells wide.
        bake(fog(h, 3, 2, 60, 50, false, new int[]{0, 1, 1, 2, 1, 1, 1}));
        assertEquals(resyncHex(h), run("sent").trim(), "a region past the grid asks for a resync");
        // A full snapshot for another hash, even one with the boss flag set.
        bake(fog(hash(98), 1, -1, 99, 50, true));
        assertEquals(40, BakeMap.explored(), "fog of another map is ignored");

        // Base 2 still matches because neither rejected packet moved the version; there are no
        // regions, only the boss flag.
        bake(fog(h, 4, 2, 70, 50, true));
        assertTrue(BakeMap.bossShown());
        assertEquals(BakeMap.FOG_BG, BakeMap.color(cx(2), cz(7)), "the old overlay is dropped when the boss shows");
        // The overlay is asked for on the next tick, without waiting out the per-layer cooldown.
        assertTrue(run("tick", "sent").contains(want(h, 0x80)), "and asked for again at once");
        bake(part(h, 0x80, 0, 1, ovPng, ovPng));
        assertEquals(BakeMap.PALETTE[BakeMap.BOSS], BakeMap.color(cx(2), cz(7)), "now the boss room shows in the fog");
    }
}
