package lorvirio.map;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Decodes animated PNG (APNG) frames into composited canvases. {@code javax.imageio}
 * only reads the default image of a PNG, so this walks the APNG chunk stream
 * itself: each {@code fcTL} starts a frame whose data comes from {@code IDAT}
 * (first frame) or {@code fdAT}, and the frames are composited onto the canvas
 * in sequence with their dispose/blend ops.
 *
 * <p>Each frame is re-emitted as a standalone PNG from the shared chunks
 * (IHDR/PLTE/tRNS/...) and decoded with ImageIO, so palette, indexed, RGB and
 * grayscale variants composite correctly. Pure decode; stateless.
 */
final class Apng {

    private Apng() {}

    /**
     * The eight-byte PNG signature; every input must start with it, and each re-emitted frame PNG
     * starts with it too.
     */
    private static final byte[] SIG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /**
     * Ancillary chunks that apply to every frame. Those seen before the first IDAT are copied into
     * each standalone frame PNG so palette, transparency and colour data decode the same way for
     * every frame.
     */
    private static final Set<String> SHARED =
            Set.of("PLTE", "tRNS", "gAMA", "cHRM", "sRGB", "iCCP", "sBIT");

    /** Receives each composited frame as a full-canvas image plus its delay (ms). */
    interface Sink {
        void begin(int width, int height, int frames);

        void frame(BufferedImage canvas, int delayMs, int index);
    }

    private static final class Frame {
        int w, h, x, y, delay, dispose, blend;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** {@code true} if {@code png} has an {@code acTL} chunk before its first {@code IDAT}. */
    static boolean isApng(byte[] png) {
        if (png.length < 8) return false;
        for (int i = 0; i < 8; i++) if (png[i] != SIG[i]) return false;
        int pos = 8;
        // Needs 8 bytes left to read a chunk's length and type; 12 is the per-chunk overhead
        // (length, type, CRC).
        while (pos + 8 <= png.length) {
            int len = readInt(png, pos);
            String type = new String(png, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("acTL")) return true;
            // A length with the top bit set reads as negative, so the scan stops there instead of
            // stepping backwards.
            if (type.equals("IDAT") || len < 0) return false; // acTL must precede IDAT
            pos += 12 + len;
        }
        return false;
    }

    /**
     * Walks the chunk stream and feeds composited frames to {@link Sink#frame}.
     *
     * @param maxFrames caps the number of frames read; later frames are ignored.
     * @return {@code false} if the data isn't an APNG, is malformed, or has no usable frames.
     */
    static boolean decode(byte[] png, int maxFrames, Sink sink) throws IOException {
        if (!isApng(png)) return false;
        byte[] ihdr = null;
        final List<byte[]> shared = new ArrayList<>();
        final List<Frame> frames = new ArrayList<>();
        Frame cur = null;
        boolean idat = false;

        int pos = 8;
        while (pos + 8 <= png.length) {
            int len = readInt(png, pos);
            // A truncated or oversized chunk ends the walk; frames gathered so far are still used.
            if (len < 0 || pos + 12 + len > png.length) break;
            String type = new String(png, pos + 4, 4, StandardCharsets.ISO_8859_1);
            int body = pos + 8;
            switch (type) {
                case "IHDR" -> ihdr = Arrays.copyOfRange(png, body, body + len);
                case "fcTL" -> {
                    // fcTL holds 26 bytes: sequence (0), width (4), height (8), x (12), y (16),
                    // delay numerator (20) and denominator (22), dispose (24), blend (25).
                    if (len < 26) return false;
                    // Skipping to the end ends the loop, because continue bypasses the pos advance
                    // below.
                    if (frames.size() >= maxFrames) { pos = png.length; continue; } // cap frames
                    cur = new Frame();
                    cur.w = readInt(png, body + 4);  cur.h = readInt(png, body + 8);
                    cur.x = readInt(png, body + 12); cur.y = readInt(png, body + 16);
                    int num = ((png[body + 20] & 0xFF) << 8) | (png[body + 21] & 0xFF);
                    int den = ((png[body + 22] & 0xFF) << 8) | (png[body + 23] & 0xFF);
                    // A zero denominator means hundredths of a second, so num 5 with den 0 gives
                    // 50 ms.
                    if (den == 0) den = 100;
                    // The delay is num/den seconds in milliseconds: 1/10 gives 100. The largest
                    // numerator, 65535, times 1000 still fits in an int.
                    cur.delay = (num * 1000) / den;
                    // For example, 1/100 gives 10 ms, which becomes 100.
                    if (cur.delay <= 10) cur.delay = 100; // treat 0/too-fast as 100ms
                    cur.dispose = png[body + 24];
                    cur.blend   = png[body + 25];
                    frames.add(cur);
                }
                case "IDAT" -> {
                    idat = true;
                    // IDAT is frame data only when exactly one fcTL came before it. Otherwise the
                    // default image is not part of the animation and is ignored.
                    if (cur != null && frames.size() == 1) cur.data.write(png, body, len);
                }
                case "fdAT" -> {
                    // The first 4 bytes of fdAT are its sequence number; the rest is ordinary
                    // image data.
                    if (cur != null && len > 4) cur.data.write(png, body + 4, len - 4);
                }
                // Moves pos so the advance below passes the end and the walk stops.
                case "IEND" -> pos = png.length - 12;
                default -> {
                    // The whole chunk is kept, with its length, type and CRC, so it can be written
                    // back as it is.
                    if (!idat && SHARED.contains(type))
                        shared.add(Arrays.copyOfRange(png, pos, pos + 12 + len));
                }
            }
            pos += 12 + len;
        }

        // Frames with no image data or a non-positive size are dropped before the count is
        // reported.
        frames.removeIf(f -> f.data.size() == 0 || f.w <= 0 || f.h <= 0);
        if (ihdr == null || frames.isEmpty()) return false;
        final int cw = readInt(ihdr, 0), ch = readInt(ihdr, 4);
        // Canvas size is capped at 4096 per side to bound the ARGB canvas allocation.
        if (cw <= 0 || ch <= 0 || cw > 4096 || ch > 4096) return false;
        // A frame that ImageIO cannot read stops the loop, so the sink can receive fewer frames
        // than announced here.
        sink.begin(cw, ch, frames.size());

        BufferedImage canvas = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(framePng(ihdr, shared, f)));
            if (img == null) break;
            int dispose = (i == 0 && f.dispose == 2) ? 1 : f.dispose; // frame 0 can't "previous"
            // Snapshot of the canvas before drawing, restored afterwards for dispose op 2
            // (previous).
            BufferedImage before = (dispose == 2) ? copy(canvas) : null;

            Graphics2D g = canvas.createGraphics();
            if (f.blend == 0) { // source: clear the region, then draw (replace)
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(f.x, f.y, f.w, f.h);
                g.setComposite(AlphaComposite.SrcOver);
            }
            g.drawImage(img, f.x, f.y, null);
            g.dispose();

            // The sink gets the live canvas, which later frames draw over. A sink that keeps the
            // image must copy it.
            sink.frame(canvas, f.delay, i);

            if (dispose == 1) { // background: clear the region for the next frame
                Graphics2D c = canvas.createGraphics();
                c.setComposite(AlphaComposite.Clear);
                c.fillRect(f.x, f.y, f.w, f.h);
                c.dispose();
            } else if (before != null) {
                canvas = before; // previous: revert to the pre-frame canvas
            }
        }
        return true;
    }

    /** Re-emits one APNG frame as a standalone PNG (IHDR with the frame's size). */
    private static byte[] framePng(byte[] ihdr, List<byte[]> shared, Frame f) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(f.data.size() + 256);
        out.write(SIG);
        // Cloned so the shared IHDR keeps the canvas size; only width and height change, and bit
        // depth and colour type carry over.
        byte[] h = ihdr.clone();
        writeInt(h, 0, f.w);
        writeInt(h, 4, f.h);
        chunk(out, "IHDR", h);
        // Shared chunks go between IHDR and IDAT, where PNG requires PLTE and tRNS.
        for (byte[] c : shared) out.write(c);
        chunk(out, "IDAT", f.data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] len = new byte[4];
        writeInt(len, 0, body.length);
        out.write(len);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        // The PNG CRC covers the type and body but not the length field.
        crc.update(t);
        crc.update(body);
        byte[] c = new byte[4];
        writeInt(c, 0, (int) crc.getValue());
        out.write(c);
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(
                src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Src copies pixels with their alpha unchanged instead of blending them.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Big-endian, as in PNG. Values above 2^31-1 come out negative, which callers check.
     */
    private static int readInt(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16)
                | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }
}
