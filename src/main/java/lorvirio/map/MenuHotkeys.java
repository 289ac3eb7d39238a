/*
 * Turns a hotkey file in the config directory into menu requests sent to the server. After
 * register, a client tick handler re-reads the file whenever its modification time changes. It
 * also polls each bound key along with the Shift, Ctrl and Alt state, and sends that bind's menu
 * name in a MenuPayload on the tick the key goes from released to pressed. The binds list and the
 * down array share indexes and are replaced together, so a reload also forgets which keys counted
 * as held.
 */
package lorvirio.map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.lwjgl.glfw.GLFW;

/**
 * 選單快捷鍵：讀 config 的 lorvirio_menukeys.json（檔案改了會自動重讀），每條綁定是「按鍵 (+副鍵)」
 * 對一張選單名；按下時送一個 C2S（lorvirio:menu，內容是選單名）給 server。
 */
public final class MenuHotkeys {

    private MenuHotkeys() {
    }

    /** C2S：要叫的選單名，以 UTF-8 原樣寫入、不帶長度。 */
    public record MenuPayload(String screen) implements class_8710 {
        public static final class_8710.class_9154<MenuPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "menu"));
        /**
         * The encoder writes the string bytes with no length prefix, so the decoder takes every
         * remaining readable byte as the name; the menu name must be the whole payload body.
         */
        public static final class_9139<class_2540, MenuPayload> CODEC = class_9139.method_56437(
                (buf, value) -> buf.method_52983(value.screen().getBytes(StandardCharsets.UTF_8)),
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new MenuPayload(new String(bytes, StandardCharsets.UTF_8));
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("lorvirio_menukeys.json");
    private static final Gson GSON = new Gson();
    /**
     * Modifier bits combine by OR: a bind with mods 3 needs both Shift and Ctrl.
     */
    private static final int SHIFT = 1;
    private static final int CTRL = 2;
    private static final int ALT = 4;

    private record Bind(String menu, class_3675.class_306 key, int mods) {
    }

    private static List<Bind> binds = List.of();
    private static boolean[] down = new boolean[0];
    /**
     * Starts below any real timestamp and below the -1 used for a missing file, so the first check
     * always loads or clears the binds.
     */
    private static long lastModified = Long.MIN_VALUE;
    private static int tick;

    public static void register() {
        PayloadTypeRegistry.playC2S().register(MenuPayload.TYPE, MenuPayload.CODEC);
        ClientTickEvents.END_CLIENT_TICK.register(MenuHotkeys::tick);
    }

    private static void tick(class_310 mc) {
        // The counter is 1 on the first tick, so the file is read at once and then every 40 ticks
        // after that.
        if (++tick % 40 == 1) {
            reloadIfChanged();
        }
        if (binds.isEmpty()) {
            return;
        }
        // While this is false every bind reads as released, so a key still held when it turns true
        // fires on that tick.
        boolean active = mc.field_1724 != null && mc.field_1755 == null && mc.method_1569();
        class_1041 window = mc.method_22683();
        int held = 0;
        if (anyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT)) {
            held |= SHIFT;
        }
        if (anyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL)) {
            held |= CTRL;
        }
        if (anyDown(window, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT)) {
            held |= ALT;
        }
        boolean[] now = new boolean[binds.size()];
        for (int i = 0; i < now.length; i++) {
            Bind b = binds.get(i);
            // Extra held modifiers don't block a match: with Ctrl and Shift down, held is 3, and a
            // Ctrl bind (mods 2) passes because 3 & 2 is 2.
            now[i] = active && keyDown(window, b.key()) && (held & b.mods()) == b.mods();
        }
        // 副鍵是 AND 條件；較淺的綁法（如單純 G）會跟著副鍵重疊綁法
        // （Ctrl+G）一起按亮——同主鍵的兩條，只認修飾鍵最多的那條。
        for (int i = 0; i < now.length; i++) {
            if (now[i]) {
                for (int j = 0; j < now.length; j++) {
                    // Binds with the same key and the same number of modifiers don't suppress each
                    // other, so both fire.
                    if (j != i && now[j]
                            && binds.get(j).key().equals(binds.get(i).key())
                            && Integer.bitCount(binds.get(j).mods()) > Integer.bitCount(binds.get(i).mods())) {
                        now[i] = false;
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < now.length; i++) {
            // Only the rising edge sends, so holding a key sends once; a press made while canSend
            // is false is not retried while it stays held.
            if (now[i] && !down[i] && ClientPlayNetworking.canSend(MenuPayload.TYPE)) {
                ClientPlayNetworking.send(new MenuPayload(binds.get(i).menu()));
            }
        }
        // Becomes the previous state for the next tick's edge check.
        down = now;
    }

    private static boolean anyDown(class_1041 window, int a, int b) {
        return class_3675.method_15987(window, a) || class_3675.method_15987(window, b);
    }

    private static boolean keyDown(class_1041 window, class_3675.class_306 key) {
        // Mouse-button keys are polled through GLFW with the window handle; every other key goes
        // through method_15987 with its key code.
        if (key.method_1442() == class_3675.class_307.field_1672) {
            return GLFW.glfwGetMouseButton(window.method_4490(), key.method_1444()) == GLFW.GLFW_PRESS;
        }
        return class_3675.method_15987(window, key.method_1444());
    }

    private static void reloadIfChanged() {
        try {
            long m = Files.exists(FILE) ? Files.getLastModifiedTime(FILE).toMillis() : -1L;
            if (m == lastModified) {
                return;
            }
            // The timestamp is stored before parsing, so a file that fails to parse is not read
            // again until it changes.
            lastModified = m;
            List<Bind> list = new ArrayList<>();
            // A missing file gives -1 and falls through with an empty list, which clears all
            // binds.
            if (m >= 0) {
                try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                    JsonObject root = GSON.fromJson(r, JsonObject.class);
                    JsonArray arr = root != null && root.has("binds") ? root.getAsJsonArray("binds") : new JsonArray();
                    for (JsonElement e : arr) {
                        // A non-object entry throws here, outside the per-entry catch, so the
                        // whole reload is abandoned and the previous binds stay.
                        JsonObject o = e.getAsJsonObject();
                        String menu = o.has("screen") ? o.get("screen").getAsString().trim() : "";
                        String keyName = o.has("key") ? o.get("key").getAsString() : "";
                        // Entries without a non-blank screen or a key are skipped without a
                        // warning.
                        if (menu.isEmpty() || keyName.isEmpty()) {
                            continue;
                        }
                        try {
                            class_3675.class_306 key = class_3675.method_15981(keyName);
                            // A name that parses to field_16237 is dropped, just as an unreadable
                            // one is.
                            if (key == class_3675.field_16237) {
                                continue;
                            }
                            // Unknown bits in mods are masked off: mods 9 keeps only SHIFT,
                            // because 9 & 7 is 1.
                            list.add(new Bind(menu, key, o.has("mods") ? o.get("mods").getAsInt() & (SHIFT | CTRL | ALT) : 0));
                        } catch (RuntimeException bad) {
                            FpMapClient.LOG.warn("選單快捷鍵：看不懂按鍵 {}", keyName);
                        }
                    }
                }
            }
            binds = List.copyOf(list);
            // Sized to match binds so tick indexes line up; every key starts as released.
            down = new boolean[binds.size()];
        } catch (Exception e) {
            FpMapClient.LOG.warn("讀取 lorvirio_menukeys.json 失敗", e);
        }
    }
}
