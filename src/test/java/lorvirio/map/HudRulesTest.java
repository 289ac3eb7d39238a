/*
 * Checks the edge rules under the HUD, chat and item features, mostly by calling the parsing and
 * layout code directly. It covers how the inspect, durability, effects, chat image and showcase
 * payloads treat missing, mistyped and malformed input, the chat clamp under the party panel, when
 * the shader patch applies, and APNG decoding. A bad payload is expected to leave the previous
 * state untouched, which assertSame proves against the object held beforehand. The APNG part
 * builds files byte by byte with chunk, rgba, fctl, fdat and png, and frames turns a decode into
 * int arrays to compare. All tests share one client and config, and each test sets back the config
 * fields it changes.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1297;
import net.minecraft.class_310;

/** The rules the HUD, chat and item jobs rest on: payload parsing, the chat clamp, the shader patch, APNG. */
class HudRulesTest {
    static class_310 mc;

    @BeforeAll
    static void boot() {
        Host.boot("");
        mc = class_310.method_1551();
    }

    @Test
    void inspectPayload() {
        Host.run("payload inspect {\"op\":\"show\",\"name\":\"Bob\",\"weapon\":{\"name\":\"斧\",\"tier\":6,\"ench\":0},\"armor\":[null,null]}");
        String out = Host.run("render");
        // ench 0: bare tier tag; no armor worn and no rank: placeholder row, no rank text
        assertTrue(out.contains("text T6\n") && out.contains("text 未穿防具") && !out.contains("階"), out);
        // Four bad messages in a row: truncated JSON, a rank given as a string, an unknown op and
        // no op at all.
        Host.run("payload inspect {\"op\":\"show\",", "payload inspect {\"op\":\"show\",\"name\":\"Eve\",\"rank\":\"x\"}",
                "payload inspect {\"op\":\"peek\"}", "payload inspect {\"name\":\"Eve\"}");
        assertTrue(Host.run("render").contains("text Bob"), "malformed, mistyped and unknown ops keep the panel");
        // A show with no fields still replaces the panel, using ? as the name and the no-weapon
        // row.
        Host.run("payload inspect {\"op\":\"show\"}");
        out = Host.run("render");
        assertTrue(out.contains("text ?") && out.contains("text 未裝備武器"), out);
        Host.run("payload inspect {\"op\":\"hide\"}");
        assertFalse(GearHud.showing());
    }

    @Test
    void durabilityPayload() {
        FpMapConfig c = FpMapClient.config();
        c.infoPanel = true;
        // The list holds an unknown id and dura_all twice; only the first copy of each known line
        // is drawn.
        c.infoLines = List.of("dura_all", "nope", "dura_low", "dura_all");
        Host.run("payload durability {\"slots\":[{\"s\":\"HELMET\",\"cur\":199,\"max\":200,\"st\":1},"
                + "{\"s\":\"BOOTS\",\"cur\":1,\"max\":2,\"st\":9},{\"s\":\"RING\",\"cur\":5,\"max\":0}]}");
        String out = Host.run("render");
        // floor percent, unknown slot by its id, unknown stage as failed; unknown and repeated lines dropped
        assertTrue(out.contains("text 頭盔 99% 199/200\n  text 靴子 50% 1/2\n  text RING 0% 5/0\n  text 耐久最低 靴子 50% 已失效"), out);
        // A slot without max, a top-level array and truncated JSON are each rejected whole.
        Host.run("payload durability {\"slots\":[{\"s\":\"HELMET\",\"cur\":1}]}", "payload durability [1]", "payload durability {");
        assertTrue(Host.run("render").contains("text 頭盔 99%"), "a bad message keeps the previous data");
        // An empty slot list clears the data instead of being ignored.
        Host.run("payload durability {\"slots\":[]}");
        assertFalse(InfoHud.hasData());
        assertFalse(Host.run("render").contains("頭盔"));
        c.infoPanel = false;
        c.infoLines = null;
    }

    @Test
    void effectsPayload() {
        Host.run("payload effects {\"op\":\"set\",\"bars\":[{\"bar\":\"a\",\"gx\":50,\"gy\":50,\"x\":30,\"step\":20,\"half\":5,\"xs\":[10],"
                + "\"fx\":[{\"name\":\"甲\"},{\"name\":\"乙\",\"buff\":false,\"src\":null}]}]}");
        List<EffectHover.Bar> bars = EffectHover.bars();
        EffectHover.Fx a = bars.get(0).fx().get(0), b = bars.get(0).fx().get(1);
        // Unset fields take defaults: buff true, no stats, rem 0, and a null source becomes empty.
        assertTrue(a.buff() && !b.buff() && b.src().isEmpty() && a.stats().isEmpty() && a.rem() == 0);
        float k = HudScale.factor();
        // icon 0 from xs, icon 1 (past the end of xs) evenly spaced: 30 + 1*20
        assertSame(a, EffectHover.hovered(Math.round(320 + 10 * k), 180, 640, 360));
        assertSame(b, EffectHover.hovered(Math.round(320 + 50 * k), 180, 640, 360));
        // 8 px below the centre is beyond the half height of 5*k, so no icon is hit.
        assertNull(EffectHover.hovered(Math.round(320 + 50 * k), 180 + 8, 640, 360));
        // A name given as an object, a get op and plain text are all ignored.
        Host.run("payload effects {\"op\":\"set\",\"bars\":[{\"fx\":[{\"name\":{}}]}]}", "payload effects {\"op\":\"get\"}",
                "payload effects nope");
        assertSame(bars, EffectHover.bars(), "malformed or other ops keep the rows");
        // Reconnecting empties the rows.
        Host.run("disconnect", "join");
        assertTrue(EffectHover.bars().isEmpty());
    }

    @Test
    void chatImagePayload() {
        // Only https links to the allowed image host pass, with any letter case in the scheme and
        // with a port. Plain http, hosts that only contain or extend that name, file links and
        // unparsable text are refused.
        assertTrue(ChatImages.allowed("https://images.example/a.png") && ChatImages.allowed("HTTPS://cdn.images.example:8443/a"));
        assertFalse(ChatImages.allowed("http://images.example/a.png") || ChatImages.allowed("https://evilimages.example/a")
                || ChatImages.allowed("file:///tmp/a.png") || ChatImages.allowed("https://images.example.evil/a") || ChatImages.allowed("::"));
        // The first entry is a refused http link and the second a bare number; six valid images of
        // 4 by 3 follow.
        StringBuilder six = new StringBuilder("{\"images\":[{\"url\":\"http://images.example/x\"},7");
        for (int i = 0; i < 6; i++) six.append(",{\"url\":\"https://images.example/").append(i).append("\",\"w\":4,\"h\":3}");
        // 1 is raised to 3, so each post is a header line plus two dot lines.
        FpMapClient.config().chatImageLines = 1;   // kept to at least 3 lines
        String out = Host.run("payload chatimg " + six + "]}");
        // The refused and the numeric entries are skipped, and the six images go out as chat rows
        // of four and two.
        assertEquals("chat [圖片×4]\n·\n·\nchat [圖片×2]\n·\n·\n", out);
        FpMapClient.config().chatImageLines = 5;
        // a bad entry stops the list, what came before it is still posted
        out = Host.run("payload chatimg {\"images\":[{\"url\":\"https://images.example/y\"},{\"url\":[]}]}",
                "payload chatimg {\"images\":", "payload chatimg {\"text\":\"hi\"}");
        // The first message posts its one image before the array url ends the list, and the
        // truncated and image-less messages post nothing; with 5 lines the header is followed by
        // four dots.
        assertEquals("chat [圖片]\n·\n·\n·\n·\n", out);
        FpMapClient.config().chatImages = false;
        // With chatImages off, nothing is posted at all.
        assertEquals("", Host.run("payload chatimg {\"images\":[{\"url\":\"https://images.example/z\"}]}"));
        FpMapClient.config().chatImages = true;
    }

    @Test
    void showcasePayload() {
        String s = Host.run("spawn player 2 70 2");
        String id = s.substring(s.lastIndexOf(' ') + 1).trim();
        class_1297 p = mc.field_1687.method_18470(UUID.fromString(id));
        Host.run("payload showcase {\"op\":\"start\",\"player\":\"" + id + "\",\"item\":\"minecraft:diamond_sword\"}");
        Showcase.Show first = Showcase.of(p);
        assertNotNull(first);
        Host.run("payload showcase {\"op\":\"start\",\"player\":\"" + id + "\",\"item\":\"minecraft:nope\"}",
                "payload showcase {\"op\":\"start\",\"player\":\"" + id + "\",\"item\":\"bad id!\"}",
                "payload showcase {\"op\":\"start\",\"player\":\"x\",\"item\":\"minecraft:stone\"}",
                "payload showcase {\"op\":\"start\",\"item\":\"minecraft:stone\"}", "payload showcase [");
        // Unknown items, bad ids, a non-UUID or missing player and bad JSON leave the first show
        // as it was.
        assertSame(first, Showcase.of(p), "unknown items, bad players and bad JSON leave the show");
        Host.run("tick 6");
        // After six ticks the lift is complete at 1.
        assertEquals(1f, Showcase.lift(first, 0f));
        Host.run("payload showcase {\"op\":\"stop\",\"player\":\"" + id + "\"}", "tick 3",
                "payload showcase {\"op\":\"stop\",\"player\":\"" + id + "\"}");
        // Three ticks after the first stop the lift is 0.5, so the fade runs six ticks, and the
        // second stop did not restart it.
        assertEquals(0.5f, Showcase.lift(first, 0f), 1e-6f);   // a second stop does not restart the fade
        Host.run("tick 3");
        // At six ticks into the fade the show still exists; it is removed on the seventh.
        assertSame(first, Showcase.of(p));
        Host.run("tick 1");
        assertNull(Showcase.of(p));
    }

    @Test
    void chatClampBelowTheParty() {
        ChatPartyLimit.clear();
        assertEquals(20, ChatPartyLimit.clampLines(20, 9));   // no hint, no teammates
        assertEquals(7, ChatPartyLimit.scrollStep(7));
        // without a hint the panel is estimated from the party markers: 1 fits, 3 (compact pitch) reach 14 lines
        Host.run("payload markers {\"op\":\"set\",\"markers\":[{\"id\":\"p1\",\"cat\":\"party\",\"x\":0,\"z\":0}]}");
        assertEquals(20, ChatPartyLimit.clampLines(20, 9));
        Host.run("payload markers {\"op\":\"set\",\"markers\":[{\"id\":\"p2\",\"cat\":\"party\",\"x\":0,\"z\":0},"
                + "{\"id\":\"p3\",\"cat\":\"party\",\"x\":0,\"z\":0}]}");
        // Three party markers give an estimated panel tall enough to cut 20 lines to 14.
        assertEquals(14, ChatPartyLimit.clampLines(20, 9));
        Host.run("payload markers {\"op\":\"clear\"}");
        // gy is a percent of the GUI height: 36 + 100*k
        Host.run("payload partyhud {\"gy\":10,\"bottom\":100}", "payload partyhud {\"gy\":0}", "payload partyhud x");
        // The first partyhud message sets the hint; the one without bottom and the malformed one
        // leave it alone. 10% of 360 is 36, plus 100*k ≈ 105.9 gives 141.9; with the 2 px gap seen
        // in the other chat test, (320 - 143.9) / 9 ≈ 19.6, so 19 lines.
        assertEquals(19, ChatPartyLimit.clampLines(20, 9));
        // A line height of 0 returns the request unclamped.
        assertEquals(20, ChatPartyLimit.clampLines(20, 0));
        assertEquals(-1, ChatPartyLimit.scrollStep(-1));
        Host.run("payload partyhud {\"bottom\":400}");
        // bottom 400 lies below the whole chat area, yet clampLines still keeps one line, and the
        // scroll step shrinks to one as well.
        assertEquals(1, ChatPartyLimit.clampLines(20, 9));    // never below one line
        assertEquals(1, ChatPartyLimit.scrollStep(7));
        ChatPartyLimit.clear();
    }

    @Test
    void shaderPatchOnlyOnceAndOnlyBetterHud() {
        String hud = "if (checkElement(layer)) {}\npos.x += xGui;\n";
        String patched = HudScale.patchShader(hud);
        assertTrue(patched.contains("fpHudScale") && patched.endsWith("pos.x += xGui;\n"));
        assertSame(patched, HudScale.patchShader(patched));                  // already patched
        String foreign = "void main() { pos.x += xGui; }";
        assertSame(foreign, HudScale.patchShader(foreign));                  // not a BetterHud shader
        String noAnchor = "checkElement(layer); pos.y += yGui;";
        assertSame(noAnchor, HudScale.patchShader(noAnchor));
        // A null source comes back as null.
        assertNull(HudScale.patchShader(null));
        FpMapConfig c = FpMapClient.config();
        c.hudRefHeight = 0;
        // hudRefHeight 0 turns scaling off: the input comes back as the same object and factor is
        // 1.
        assertSame(hud, HudScale.patchShader(hud));                          // scaling off
        assertEquals(1f, HudScale.factor());
        c.hudRefHeight = 720;
        // At 720 the base divides by 720 and the narrow limit by 1280.
        assertTrue(HudScale.patchShader(hud).contains("ui.y / 720.0;float fpHudNarrow = min(fpHudBase, ui.x / 1280.0);"));
        // Back to 340 for the other tests.
        c.hudRefHeight = 340;
    }

    // ---- APNG, built by hand: 8-bit RGBA frames ----

    static byte[] chunk(String type, byte[] body) {
        // A PNG chunk is a 4-byte length, a 4-byte type, the body and a CRC32 over type and body,
        // so it is 12 bytes longer than the body.
        ByteBuffer b = ByteBuffer.allocate(12 + body.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        return b.putInt(body.length).put(t).put(body).putInt((int) crc.getValue()).array();
    }

    static byte[] rgba(int w, int h, int argb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter byte 0, then the pixels as R, G, B, A taken from
            // the ARGB int; write keeps only the low 8 bits of each.
            raw.write(0);
            for (int x = 0; x < w; x++) { raw.write(argb >> 16); raw.write(argb >> 8); raw.write(argb); raw.write(argb >>> 24); }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        // The images built here are small enough that their compressed data fits in the 256-byte
        // buffer, and the result is trimmed to the bytes actually produced.
        byte[] out = new byte[256];
        return Arrays.copyOf(out, d.deflate(out));
    }

    /**
     * The 26-byte fcTL body: sequence, width, height, x and y offset as ints, delay numerator and
     * denominator as shorts, then the dispose and blend bytes.
     */
    static byte[] fctl(int seq, int w, int h, int x, int y, int num, int den, int dispose, int blend) {
        return ByteBuffer.allocate(26).putInt(seq).putInt(w).putInt(h).putInt(x).putInt(y)
                .putShort((short) num).putShort((short) den).put((byte) dispose).put((byte) blend).array();
    }

    /**
     * The fdAT body is the sequence number followed by compressed image data.
     */
    static byte[] fdat(int seq, byte[] data) { return ByteBuffer.allocate(4 + data.length).putInt(seq).put(data).array(); }

    static byte[] png(byte[]... chunks) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature.
        o.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        for (byte[] c : chunks) o.writeBytes(c);
        return o.toByteArray();
    }

    /**
     * 2 by 2 pixels, 8 bits per channel, colour type 6 (RGBA), then zero compression, filter and
     * interlace bytes.
     */
    static final byte[] IHDR = chunk("IHDR", ByteBuffer.allocate(13).putInt(2).putInt(2).put((byte) 8).put((byte) 6).put(new byte[3]).array());
    /**
     * 3 frames and 0 plays.
     */
    static final byte[] ACTL = chunk("acTL", ByteBuffer.allocate(8).putInt(3).putInt(0).array());
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    /** Decodes and returns the frames as {delay, p(0,0), p(1,0), p(0,1), p(1,1)}, or null when decode says no. */
    static List<int[]> frames(byte[] data, int max) throws Exception {
        // The first list entry is {width, height, frame count} from begin, then one entry per
        // delivered frame.
        List<int[]> out = new ArrayList<>();
        boolean ok = Apng.decode(data, max, new Apng.Sink() {
            @Override public void begin(int w, int h, int n) { out.add(new int[] {w, h, n}); }
            @Override public void frame(BufferedImage c, int delay, int i) {
                out.add(new int[] {delay, c.getRGB(0, 0), c.getRGB(1, 0), c.getRGB(0, 1), c.getRGB(1, 1)});
            }
        });
        return ok ? out : null;
    }

    @Test
    void apngFramesDelaysAndBrokenFiles() throws Exception {
        byte[] f2 = fdat(4, rgba(1, 1, GREEN));
        // Sequence numbers run 0 to 4 across the fcTL and fdAT chunks in file order, and the first
        // frame's pixels come from the IDAT.
        byte[] apng = png(IHDR, ACTL,
                chunk("fcTL", fctl(0, 2, 2, 0, 0, 1, 10, 0, 0)), chunk("IDAT", rgba(2, 2, RED)),        // 1/10 s
                chunk("fcTL", fctl(1, 1, 1, 1, 1, 5, 0, 2, 0)), chunk("fdAT", fdat(2, rgba(1, 1, BLUE))), // den 0: 1/100 s; dispose previous
                chunk("fcTL", fctl(3, 1, 1, 0, 0, 0, 0, 0, 1)), chunk("fdAT", f2),                         // 0: too fast
                chunk("IEND", new byte[0]));
        assertTrue(Apng.isApng(apng));
        List<int[]> f = frames(apng, 400);
        assertArrayEquals(new int[] {2, 2, 3}, f.get(0));
        // First frame: 1/10 s is 100 ms over an all-red canvas.
        assertArrayEquals(new int[] {100, RED, RED, RED, RED}, f.get(1));
        // A denominator of 0 counts as 100, so 5/100 s is 50 ms, with the 1 px blue frame at (1,
        // 1).
        assertArrayEquals(new int[] {50, RED, RED, RED, BLUE}, f.get(2));
        // The delay of 0 becomes 100 ms, dispose previous has put the blue pixel back to red, and
        // the green pixel is blended at (0, 0).
        assertArrayEquals(new int[] {100, GREEN, RED, RED, RED}, f.get(3), "the blue frame is disposed back");
        // With max 2 the decode stops after two frames: the begin entry plus two frame entries.
        assertEquals(3, frames(apng, 2).size(), "capped at two frames");
        // truncated inside the last frame: the frames before it still play
        assertEquals(3, frames(Arrays.copyOf(apng, apng.length - 12 - f2.length - 6), 400).size());
        // a plain PNG, acTL after IDAT, no IHDR, a short fcTL, not a PNG at all
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", plain);
        assertFalse(Apng.isApng(plain.toByteArray()));
        // An acTL placed after IDAT does not make the file animated.
        assertFalse(Apng.isApng(png(IHDR, chunk("IDAT", rgba(2, 2, RED)), ACTL)));
        // Without IHDR the decode refuses the file.
        assertNull(frames(png(ACTL, chunk("fcTL", fctl(0, 2, 2, 0, 0, 1, 10, 0, 0)), chunk("IDAT", rgba(2, 2, RED))), 400));
        // An fcTL with 10 bytes, where 26 are needed, is refused.
        assertNull(frames(png(IHDR, ACTL, chunk("fcTL", new byte[10])), 400));
        assertNull(frames("GIF89a-not-a-png".getBytes(StandardCharsets.ISO_8859_1), 400));
    }
}
