// Stand-in for Minecraft's launcher with the Fabric loader (the host runner): not the real thing.
package net.minecraft.client.main;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.client.ui.UIManager;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.impl.HostBridge;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.*;
import xaero.common.HudMod;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/**
 * Starts the mod the way the game does (pre-launch, client and JourneyMap entrypoints from
 * fabric.mod.json), joins a generated world and obeys one typed command a line (shared/DESIGN.md).
 * {@link #run(String)} returns what a command printed; tests drive the mod through the same object.
 */
public final class Main {
    public final class_310 mc;
    private final Set<String> mods = new LinkedHashSet<>();
    private final Set<Integer> held = new LinkedHashSet<>();
    private final StringBuilder out = new StringBuilder();
    private int chatSeen;
    private int spawned;
    private boolean drawing;
    public boolean quit;

    /**
     * The game's launcher parses its options and hands over to a game loop driven by the window;
     * this one reads commands one line each from the file after --script or from standard input,
     * stops at the end of input or once quit is set, and then exits with status 0.
     */
    public static void main(String[] args) throws Exception {
        String script = null;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--script")) script = args[i + 1];
        Main host = new Main(args);
        System.out.print(host.drain());
        try (BufferedReader in = script != null ? Files.newBufferedReader(Path.of(script))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; !host.quit && (line = in.readLine()) != null; ) {
                System.out.print(host.run(line));
                System.out.flush();
            }
        }
        System.exit(0);
    }

    public Main(String... args) throws Exception {
        Path dir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--dir")) dir = Path.of(args[i + 1]);
            if (args[i].equals("--mods")) for (String m : args[i + 1].split(",")) if (!m.isBlank()) mods.add(m.trim());
        }
        FabricLoaderImpl.INSTANCE.setup(dir, mods);
        for (PreLaunchEntrypoint e : FabricLoaderImpl.INSTANCE.getEntrypoints("preLaunch", PreLaunchEntrypoint.class)) e.onPreLaunch();
        mc = new class_310(dir);
        class_318.frameDrawer = this::frame;
        for (ClientModInitializer e : FabricLoaderImpl.INSTANCE.getEntrypoints("client", ClientModInitializer.class)) e.onInitializeClient();
        mc.field_1690.method_1636();   // saved key bindings, the mod's registered ones included
        HostBridge.addPacks(mc.method_1520());
        for (class_922<?, ?, ?> r : mc.method_1561().players.values())
            HostBridge.addFeatureLayers(class_1299.field_6097, r, new class_5617.class_5618());
        if (mods.contains("journeymap"))
            for (IClientPlugin p : FabricLoaderImpl.INSTANCE.getEntrypoints("journeymap", IClientPlugin.class)) p.initialize(UIManager.INSTANCE);
        join();
        print("joined a generated world as " + mc.field_1724.method_5477().getString() + " (mods: " + mods + ")");
    }

    /** Runs one command line and returns what it printed. */
    public String run(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            if (!a[0].isEmpty() && !a[0].startsWith("#")) command(a, line.trim());
        } catch (Exception e) {
            print("error: " + e);
            e.printStackTrace();
        }
        return drain();
    }

    private void command(String[] a, String line) throws Exception {
        switch (a[0]) {
            case "tick" -> { for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0 && !quit; i--) tick(); }
            case "serve" -> {
                List<class_2960> ids = new ArrayList<>();
                for (int i = 1; i < a.length; i++) ids.add(id(a[i]));
                HostBridge.announce(ids);
                print("server accepts " + ids);
            }
            case "payload", "payloadhex" -> {
                String body = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "";
                byte[] b = a[0].equals("payload") ? body.getBytes(StandardCharsets.UTF_8) : HexFormat.of().parseHex(body);
                if (!HostBridge.deliver(id(a[1]), b)) print("no receiver for " + a[1]);
            }
            case "sent" -> {
                for (HostBridge.Sent s : HostBridge.drainSent()) print("sent " + s.channel() + " " + show(s.body()));
            }
            case "say" -> {
                String text = line.substring(3).trim();
                if (text.startsWith("/")) {
                    String err = HostBridge.runCommand(text.substring(1));
                    if (err != null) print("command error: " + err);
                } else mc.field_1705.method_1743().method_1812(class_2561.method_43470("<" + mc.field_1724.method_5477().getString() + "> " + text));
            }
            case "key" -> key(a);
            case "hold" -> hold(a[1], true);
            case "release" -> hold(a[1], false);
            case "click" -> click(num(a[1]), num(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "drag" -> drag(num(a[1]), num(a[2]), num(a[3]), num(a[4]));
            case "scroll" -> {
                moveMouse(num(a[1]), num(a[2]));
                if (mc.field_1755 != null) mc.field_1755.method_25401(num(a[1]), num(a[2]), 0, num(a[3]));
            }
            case "type" -> {
                if (mc.field_1755 != null) line.substring(4).trim().codePoints().forEach(c -> mc.field_1755.method_25400(new class_11905(c, 0)));
            }
            case "screen" -> {
                class_437 s = mc.field_1755;
                print("screen " + (s == null ? "none" : s.getClass().getName()));
                if (s != null) for (class_339 w : s.hostWidgets()) print("  " + w);
            }
            case "render" -> render(a.length > 1 ? a[1] : null);
            case "give" -> {
                class_1799 stack = class_1799.parse(a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1,
                        a.length > 4 ? line.split("\\s+", 5)[4] : null);
                mc.field_1724.method_31548().method_5447(Integer.parseInt(a[1]), stack);
                print("slot " + a[1] + ": " + stack);
            }
            case "tooltip" -> {
                class_1799 stack = mc.field_1724.method_31548().method_5438(Integer.parseInt(a[1]));
                class_1792.class_9635 ctx = class_1792.class_9635.method_59528(mc.field_1687);
                for (class_2561 l : stack.method_7950(ctx, mc.field_1724, class_1836.field_41071)) print("  " + l.getString());
            }
            case "spawn" -> spawn(a);
            case "tp" -> {
                mc.field_1724.method_5808(num(a[1]), num(a[2]), num(a[3]),
                        a.length > 4 ? (float) num(a[4]) : mc.field_1724.method_36454(), a.length > 5 ? (float) num(a[5]) : mc.field_1724.method_36455());
                loadChunks();
            }
            case "disconnect" -> disconnect();
            case "join" -> { if (mc.connection == null) join(); }
            case "quit" -> quit = true;
            default -> print("unknown command: " + a[0]);
        }
    }

    private void join() {
        class_638 level = new class_638();
        class_746 player = new class_746(level, "Player");
        player.method_5808(0.5, level.top(0, 0) + 1, 0.5, 0, 0);
        level.addEntity(player);
        mc.field_1687 = level;
        mc.field_1724 = player;
        mc.connection = new class_634();
        mc.currentServer = new class_642("localhost");
        loadChunks();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.connection, HostBridge.SENDER, mc);
        tick();   // the first tick in the new world, before anything can be typed
    }

    private void disconnect() {
        if (mc.connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.connection, mc);
        mc.method_1507(null);
        mc.connection = null;
        mc.field_1687 = null;
        mc.field_1724 = null;
        print("disconnected");
    }

    private void loadChunks() {
        class_638 level = mc.field_1687;
        for (class_2818 c : level.loadChunksAround(mc.field_1724.method_31477() >> 4, mc.field_1724.method_31479() >> 4, 4))
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, c);
    }

    /**
     * Runs only when the tick command asks, unlike the game, which ticks on a timer twenty times a
     * second; each held key is sent to the keyboard handler again on every tick.
     */
    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        for (int k : held) keyboard(2, k, 0);
        if (mc.field_1755 != null) mc.field_1755.method_25393();
        mc.handleKeybinds();
        if (mc.field_1687 != null) mc.field_1687.tick();
        AvatarAnimManager.tickAll();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        if (mc.stopRequested) { print("the game asked to stop"); quit = true; }
    }

    private void render(String file) throws Exception {
        for (String t : frame()) print("  text " + t);
        if (file != null) {
            File f = new File(file);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            ImageIO.write(mc.method_22683().image, "png", f);
            print("wrote " + f.getPath());
        }
    }

    /** Draws the world, the HUD and the open screen at the mouse into the window's image; inside a frame, nothing. */
    private List<String> frame() {
        if (drawing) return List.of();
        drawing = true;
        try {
            return drawFrame();
        } finally {
            drawing = false;
        }
    }

    /**
     * Draws into the window's in-memory image through AWT and the host's GUI object rather than on
     * the GPU, starting with a flat fill; the texts the GUI collected are returned for the render
     * command to print.
     */
    private List<String> drawFrame() {
        var img = mc.method_22683().image;
        Graphics2D g2 = img.createGraphics();
        g2.setColor(new java.awt.Color(0x78A7FF));
        g2.fillRect(0, 0, img.getWidth(), img.getHeight());
        g2.dispose();
        float delta = mc.deltaTracker.method_60637(true);
        if (mc.field_1687 != null) {
            mc.field_1773.method_3188(mc.deltaTracker);
            HostBridge.afterEntities(new class_4587(), mc.method_22940().method_23000());
        }
        class_332 g = new class_332(mc);
        if (mc.field_1724 != null) HostBridge.renderHud(g, mc.deltaTracker);
        if (mc.field_1724 != null && mods.contains("xaerominimap")) HudMod.INSTANCE.getMinimap().render(g);
        class_437 s = mc.field_1755;
        if (s != null) {
            class_1041 w = mc.method_22683();
            int mx = (int) (mc.field_1729.method_1603() * w.method_4486() / w.method_4480());
            int my = (int) (mc.field_1729.method_1604() * w.method_4502() / w.method_4507());
            ScreenEvents.beforeRender(s).invoker().beforeRender(s, g, mx, my, delta);
            s.hostRender(g, mx, my, delta);
            ScreenEvents.afterRender(s).invoker().afterRender(s, g, mx, my, delta);
        }
        g.flush();
        return g.texts;
    }

    /**
     * The game receives keys from window callbacks; here one command presses the named modifiers,
     * presses the key, feeds the open screen the press, releases the key, gives the screen the
     * release, and lets the modifiers go last.
     */
    private void key(String[] a) {
        int mods = 0;
        for (int i = 2; i < a.length; i++) mods |= switch (a[i]) { case "shift" -> 1; case "ctrl" -> 2; case "alt" -> 4; default -> 0; };
        int[] modKeys = {340, 341, 342};
        for (int i = 0; i < 3; i++) if ((mods & (1 << i)) != 0) keyboard(1, modKeys[i], 0);
        int k = code(a[1]);
        class_11908 e = new class_11908(k, 0, mods);
        keyboard(1, k, mods);
        class_437 s = mc.field_1755;
        if (s != null && ScreenKeyboardEvents.allowKeyPress(s).invoker().allowKeyPress(s, e)) {
            s.method_25404(e);
            ScreenKeyboardEvents.afterKeyPress(s).invoker().afterKeyPress(s, e);
        }
        keyboard(0, k, mods);
        if (mc.field_1755 != null) mc.field_1755.method_16803(e);
        for (int i = 0; i < 3; i++) if ((mods & (1 << i)) != 0) keyboard(0, modKeys[i], 0);
    }

    private void keyboard(int action, int key, int mods) {
        mc.field_1774.method_1466(mc.method_22683().method_4490(), action, new class_11908(key, 0, mods));
    }

    /** Holds or lets go a key, or a mouse button ("key.mouse.right") through the mouse handler. */
    private void hold(String name, boolean down) {
        class_3675.class_306 key = input(name);
        if (key.method_1442() == class_3675.class_307.field_1672) {
            class_1041 w = mc.method_22683();
            class_437 s = mc.field_1755;
            class_11909 e = new class_11909(mc.field_1729.xpos * w.method_4486() / w.method_4480(),
                    mc.field_1729.ypos * w.method_4502() / w.method_4507(), new class_11910(key.method_1444(), 0));
            // an open screen gets the button at the cursor; a release always lets the mappings go
            if (s != null && down && ScreenMouseEvents.allowMouseClick(s).invoker().allowMouseClick(s, e)) s.method_25402(e, false);
            if (s != null && !down && ScreenMouseEvents.allowMouseRelease(s).invoker().allowMouseRelease(s, e)) s.method_25406(e);
            if (s == null || !down) mc.field_1729.method_1601(w.method_4490(), e.comp_4800(), down ? 1 : 0);
            return;
        }
        if (down) held.add(key.method_1444()); else held.remove(key.method_1444());
        keyboard(down ? 1 : 0, key.method_1444(), 0);
    }

    /** Puts the mouse handler's cursor (window pixels) where the game scales it back to GUI point x, y. */
    private void moveMouse(double x, double y) {
        class_1041 w = mc.method_22683();
        mc.field_1729.xpos = pixels(x, w.method_4480(), w.method_4486());
        mc.field_1729.ypos = pixels(y, w.method_4507(), w.method_4502());
    }

    /**
     * The game reads window pixels from the real cursor; here they are chosen so that scaling back
     * never lands below the GUI point, and the value steps up one ulp at a time until it does not.
     */
    private static double pixels(double gui, int size, int scaled) {
        double p = gui * size / scaled;
        while (p * scaled / size < gui) p = Math.nextUp(p);   // no rounding below the point
        return p;
    }

    /**
     * Without a screen the button goes to the mouse handler as a press and then a release; with
     * one, the release is sent only if the click left the same screen open.
     */
    private void click(double x, double y, int button) {
        moveMouse(x, y);
        class_437 s = mc.field_1755;
        class_11909 e = new class_11909(x, y, new class_11910(button, 0));
        if (s == null) {
            mc.field_1729.method_1601(mc.method_22683().method_4490(), e.comp_4800(), 1);
            mc.field_1729.method_1601(mc.method_22683().method_4490(), e.comp_4800(), 0);
            return;
        }
        if (ScreenMouseEvents.allowMouseClick(s).invoker().allowMouseClick(s, e)) s.method_25402(e, false);
        if (mc.field_1755 == s && ScreenMouseEvents.allowMouseRelease(s).invoker().allowMouseRelease(s, e)) s.method_25406(e);
    }

    private void drag(double x1, double y1, double x2, double y2) {
        class_437 s = mc.field_1755;
        if (s == null) return;
        class_11910 b = new class_11910(0, 0);
        s.method_25402(new class_11909(x1, y1, b), false);
        s.method_25403(new class_11909(x2, y2, b), x2 - x1, y2 - y1);
        s.method_25406(new class_11909(x2, y2, b));
        moveMouse(x2, y2);
    }

    private void spawn(String[] a) {
        class_638 level = mc.field_1687;
        double x = num(a[2]), y = num(a[3]), z = num(a[4]);
        String name = a.length > 5 ? a[5] : null;
        class_1297 e = switch (a[1]) {
            case "player" -> {
                UUID id = null;
                try { if (name != null) id = UUID.fromString(name); } catch (IllegalArgumentException ignored) {}
                yield new class_745(level, id == null && name != null ? name : "Player" + (++spawned), id);
            }
            case "zombie" -> new class_1642(level);
            case "armor_stand" -> new class_1531(level);
            case "item" -> new class_1542(level, x, y, z, class_1799.parse(name == null ? "minecraft:cobblestone" : name, 1, null));
            case "item_display" -> new class_8113.class_8122(level, class_1799.parse(name == null ? "minecraft:cobblestone" : name, 1, null));
            default -> throw new IllegalArgumentException("unknown entity type " + a[1]);
        };
        e.method_5808(x, y, z, 0, 0);
        level.addEntity(e);
        print("spawned " + a[1] + " #" + e.method_5628() + " " + e.method_5667());
        if (mods.contains("journeymap") && !UIManager.INSTANCE.radarUpdate(e)) print("journeymap radar hides #" + e.method_5628());
    }

    private static int code(String name) { return input(name).method_1444(); }

    private static class_3675.class_306 input(String name) {
        return class_3675.method_15981(name.startsWith("key.") ? name : "key.keyboard." + name);
    }

    private static class_2960 id(String s) { return class_2960.method_60654(s.contains(":") ? s : "lorvirio:" + s); }

    private static double num(String s) { return Double.parseDouble(s); }

    private static String show(byte[] b) {
        String s = new String(b, StandardCharsets.UTF_8);
        boolean text = Arrays.equals(s.getBytes(StandardCharsets.UTF_8), b) && s.codePoints().allMatch(c -> c >= 32 || c == '\n' || c == '\t');
        return text ? s : "hex " + HexFormat.of().formatHex(b);
    }

    private void print(String s) { out.append(s).append('\n'); }

    /**
     * Chat that the game shows on the HUD is printed here instead, each line once, because
     * chatSeen counts the lines already printed.
     */
    private String drain() {
        if (mc != null) {
            List<class_2561> chat = mc.field_1705.method_1743().messages;
            for (; chatSeen < chat.size(); chatSeen++) print("chat " + chat.get(chatSeen).getString());
        }
        String s = out.toString();
        out.setLength(0);
        return s;
    }
}
