/*
 * Tests chat images end to end over HTTPS. A chatimg payload adds placeholder rows, and drawing
 * those rows starts the downloads. The test reads the ChatImages groups by reflection and polls
 * until each entry is ready or failed. It then checks the frame sizes, counts, delays and texels
 * of PNG, JPEG, GIF and APNG images, the failure text, the hover preview and the clearing on
 * rejoin.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.joml.Vector2f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Job 23: chat images. The mod fetches only https from images.example, so the test serves them from
 * an HttpsServer on 127.0.0.1 with a throw-away certificate for that name, reached through a tiny
 * local CONNECT proxy (the https.proxyHost property) instead of DNS.
 */
class HudChatTest {
    static class_310 mc;
    static HttpsServer server;
    static ServerSocket proxy;
    /**
     * Response bodies keyed by request path; the handler answers 404 for any path not in this map.
     */
    static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * Opaque red and green with full alpha, as texels are compared with them as whole ARGB ints.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

    @BeforeAll
    static void boot() throws Exception {
        Path dir = Files.createTempDirectory("hudchat");
        Path ks = dir.resolve("k.p12");
        // keytool from the running JDK makes a short-lived EC key pair whose certificate names the
        // image host in both CN and SAN, so hostname verification passes.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "a", "-keyalg", "EC", "-dname", "CN=images.example", "-ext", "san=dns:images.example",
                "-validity", "2", "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "secret123", "-keypass", "secret123")
                .redirectErrorStream(true).start();
        // Output is drained before waitFor so the child cannot stall on a full pipe; a non-zero
        // exit fails the setup.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks.toFile())) { store.load(in, "secret123".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret123".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust managers come from the same keystore, so a client built on the default context
        // accepts the server's own certificate.
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext.setDefault(ssl);   // before the mod builds its HttpClient

        // Port 0 takes a free loopback port, and url() reads the real port back.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", x -> {
            byte[] b = FILES.get(x.getRequestURI().getPath());
            // Length -1 sends no body, which is what the 404 case needs.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Each accepted connection gets its own daemon thread; closing the proxy in stop()
            // makes accept throw and ends the loop.
            try { while (true) { Socket c = proxy.accept(); daemon(() -> tunnel(c)); } } catch (IOException done) { }
        });
        t.setDaemon(true);
        t.start();
        // These properties route the client's https requests through the local tunnel instead of a
        // name lookup.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));

        // Booting comes last, after the default SSL context and the proxy properties are in place.
        Host.boot("");
        mc = class_310.method_1551();
    }

    @AfterAll
    static void stop() throws IOException {
        server.stop(0);
        proxy.close();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Answers one CONNECT and pipes the bytes to the local HTTPS server, whatever host was asked for. */
    static void tunnel(Socket c) {
        // Whatever host the CONNECT line names, the tunnel always opens the local HTTPS server's
        // port, and both sockets close when the method returns.
        try (c; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            // The head is read one byte at a time up to the blank line, so no TLS bytes after it
            // are swallowed; a closed stream ends the tunnel.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            // Client-to-server bytes run on another daemon, which half-closes the server side at
            // end of stream; this thread copies server-to-client until the server closes.
            daemon(() -> { try { in.transferTo(s.getOutputStream()); s.shutdownOutput(); } catch (IOException ignored) { } });
            s.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /**
     * The URL keeps the certificate's host name for TLS checks, while the proxy decides where the
     * connection really goes.
     */
    static String url(String path) { return "https://images.example:" + server.getAddress().getPort() + path; }

    static BufferedImage solid(int w, int h, int type, int rgb) {
        BufferedImage img = new BufferedImage(w, h, type);
        Graphics2D g = img.createGraphics();
        // Passing true keeps the alpha byte of rgb instead of forcing it opaque.
        g.setColor(new Color(rgb, true));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static byte[] write(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, format, o);
        return o.toByteArray();
    }

    /** An animated GIF: one frame per colour with the given delay in hundredths of a second. */
    static byte[] gif(int[] colours, int[] delays) throws IOException {
        // Each frame's GraphicControlExtension gets its delay and disposal none before it is
        // written, so every frame replaces the previous one at its own delay.
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(o)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            for (int i = 0; i < colours.length; i++) {
                BufferedImage img = solid(4, 4, BufferedImage.TYPE_INT_RGB, colours[i]);
                IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                String f = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(f);
                IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                gce.setAttribute("delayTime", String.valueOf(delays[i]));
                gce.setAttribute("disposalMethod", "none");
                meta.setFromTree(f, root);
                w.writeToSequence(new IIOImage(img, null, meta), null);
            }
            w.endWriteSequence();
        }
        return o.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static List<ChatImages.Entry> entries() throws Exception {
        // GROUPS is private, so it is read by reflection and every group's items are flattened
        // into one list.
        Field f = ChatImages.class.getDeclaredField("GROUPS");
        f.setAccessible(true);
        List<ChatImages.Entry> out = new ArrayList<>();
        for (ChatImages.Group g : ((Map<Integer, ChatImages.Group>) f.get(null)).values()) out.addAll(g.items);
        return out;
    }

    static int texel(ChatImages.Entry e, int x, int y) {
        // Reads one pixel of the image behind the entry's loaded texture.
        return mc.method_1531().method_4619(e.texture).image().image.getRGB(x, y);
    }

    @Test
    void imagesArePlacedLoadedAndPreviewed() throws Exception {
        FILES.put("/a.png", write(solid(4, 2, BufferedImage.TYPE_INT_ARGB, RED), "png"));
        FILES.put("/b.jpg", write(solid(6, 6, BufferedImage.TYPE_INT_RGB, 0xFF0000FF), "jpg"));
        FILES.put("/c.gif", gif(new int[] {RED, GREEN}, new int[] {20, 1}));
        // An APNG built with HudRulesTest's chunk helpers has two 2x2 frames, red and then green.
        // The second frame is carried in an fdAT chunk.
        FILES.put("/d.png", HudRulesTest.png(HudRulesTest.IHDR, HudRulesTest.ACTL,
                HudRulesTest.chunk("fcTL", HudRulesTest.fctl(0, 2, 2, 0, 0, 1, 10, 0, 0)), HudRulesTest.chunk("IDAT", HudRulesTest.rgba(2, 2, RED)),
                HudRulesTest.chunk("fcTL", HudRulesTest.fctl(1, 2, 2, 0, 0, 3, 0, 0, 0)),
                HudRulesTest.chunk("fdAT", HudRulesTest.fdat(2, HudRulesTest.rgba(2, 2, GREEN))), HudRulesTest.chunk("IEND", new byte[0])));
        // A GIF signature with no data after it, which fails to decode just as the missing PNG
        // fails with 404.
        FILES.put("/e.gif", "GIF89a but nothing after".getBytes(StandardCharsets.US_ASCII));
        String out = Host.run("payload chatimg {\"images\":[{\"url\":\"" + url("/a.png") + "\"},{\"url\":\"" + url("/b.jpg")
                + "\"},{\"url\":\"" + url("/c.gif") + "\"},{\"url\":\"" + url("/d.png") + "\"}]}",
                "payload chatimg {\"images\":[{\"url\":\"" + url("/e.gif") + "\"},{\"url\":\"" + url("/missing.png") + "\",\"w\":2,\"h\":1}]}");
        // Each payload prints one line with the image count, followed by seven placeholder rows.
        assertTrue(out.endsWith("chat [圖片×4]\n·\n·\n·\n·\n·\n·\n·\nchat [圖片×2]\n·\n·\n·\n·\n·\n·\n·\n"), out);
        List<class_2561> chat = mc.field_1705.method_1743().messages;
        class_2561 four = chat.get(chat.size() - 2), two = chat.get(chat.size() - 1);

        // The chat draws each placeholder row through drawRow (ChatComponentMixin & co.); the first draw starts the loads.
        Host.run("render");
        class_332 g = new class_332(mc);
        // drawRow accepts a row from each image message, and the first draw only shows the loading
        // text.
        assertTrue(ChatImages.drawRow(g, 300, 1f, four.method_30937(), null));
        assertTrue(ChatImages.drawRow(g, 200, 1f, two.method_30937(), null));
        assertTrue(g.texts.contains("載入中…"));
        List<ChatImages.Entry> e = entries();
        // Polls every 20 ms for up to 15 s, because the loads have not finished when the first
        // draw returns.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (e.stream().allMatch(x -> x.state == ChatImages.State.READY || x.state == ChatImages.State.FAILED)) break;
        ChatImages.Entry png = e.get(0), jpg = e.get(1), gif = e.get(2), apng = e.get(3);
        assertEquals(List.of(ChatImages.State.READY, ChatImages.State.READY, ChatImages.State.READY, ChatImages.State.READY,
                ChatImages.State.FAILED, ChatImages.State.FAILED), e.stream().map(x -> x.state).toList());
        // fw and fh are one frame's size, and frames counts the frames.
        assertEquals(List.of(4, 2, 1), List.of(png.fw, png.fh, png.frames));
        assertEquals(RED, texel(png, 3, 1));
        assertEquals(List.of(6, 6, 1), List.of(jpg.fw, jpg.fh, jpg.frames));
        int b = texel(jpg, 3, 3);
        // JPEG is lossy, so the blue is checked within a tolerance rather than exactly.
        assertTrue((b & 0xFF) > 0xE0 && (b >> 8 & 0xFF) < 0x20 && (b >> 16 & 0xFF) < 0x20, Integer.toHexString(b));
        // GIF: frames stacked in one texture; 20/100 s, then 1/100 s which is too fast and plays at 100 ms
        assertEquals(List.of(4, 4, 2), List.of(gif.fw, gif.fh, gif.frames));
        assertArrayEquals(new int[] {200, 100}, gif.delays);
        assertEquals(RED, texel(gif, 1, 1));
        // Frames are stacked vertically, so y 5 falls in the second 4-pixel frame, rows 4 to 7.
        assertEquals(GREEN, texel(gif, 1, 5));
        // frameAt takes elapsed milliseconds. 199 is still frame 0, 200 starts frame 1, and the
        // loop lasts 200 + 100 = 300 ms, so 300 wraps back to frame 0.
        assertEquals(List.of(0, 1, 0), List.of(gif.frameAt(199), gif.frameAt(200), gif.frameAt(300)));
        assertEquals(List.of(2, 2, 2), List.of(apng.fw, apng.fh, apng.frames));
        assertArrayEquals(new int[] {100, 30}, apng.delays);                     // 1/10 s, then 3/100 s
        // y 3 is in the second 2-pixel frame, so it is green.
        assertEquals(GREEN, texel(apng, 0, 3));

        // the failed row says so; hovering a ready image shows it large (mouse at the window's top left)
        Host.run("render");
        g = new class_332(mc);
        ChatImages.drawRow(g, 200, 1f, two.method_30937(), null);
        // The row of the message whose images both failed shows the failure text.
        assertTrue(g.texts.contains("無法顯示"), g.texts.toString());
        mc.field_1729.xpos = mc.field_1729.ypos = 0;
        ChatImages.beginFrame();
        ChatImages.drawRow(g, 300, 1f, four.method_30937(), new Vector2f(10, 300));
        int s = mc.method_22683().method_4495();
        assertEquals(RED, mc.method_22683().image.getRGB(10 * s, 300 * s));      // the row's slice of the thumbnail
        // Before renderPreview the preview area is not red, and after it the area is, so the
        // preview comes from that call.
        assertTrue(mc.method_22683().image.getRGB(100 * s, 80 * s) != RED);
        ChatImages.renderPreview(g);
        assertEquals(RED, mc.method_22683().image.getRGB(100 * s, 80 * s));      // preview at 12,4, 320 x 160
        // Disconnecting and rejoining empties all image groups.
        Host.run("disconnect", "join");
        assertTrue(entries().isEmpty());
    }
}
