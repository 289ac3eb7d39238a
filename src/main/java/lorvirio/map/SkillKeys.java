/*
 * Binds up to ten skill slots to keys or mouse buttons, optionally with Ctrl/Shift/Alt, and turns
 * presses into cast payloads sent to the server. Settings are several profiles held in one static
 * Data. They are loaded from a JSON file in register, normalized, and reached through profile().
 * Every change goes through save(), which writes the file and calls sendCfg to report the active
 * profile. onKey and onMouse check ready(), pick a slot with match, and record the pressed code so
 * repeats and releases are swallowed. The server's "names" and "cfg" messages are applied on the
 * client thread by onServer.
 */
package lorvirio.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * 技能鍵：以鍵盤 / 滑鼠按鍵 (含 Ctrl / Shift / Alt 組合) 釋放技能。
 *
 * <p>握住不放不重複施放：按鍵 / 滑鼠各自維護「已按下」集合，只有按下時施放，
 * 長按的 REPEAT 被吃掉；放開重置，再按才算新一次。
 *
 * <p>兩種輸入方式：
 * <ul>
 *   <li><b>直接</b>：10 格各發 s1 … s10；</li>
 *   <li><b>雙排</b>：前 5 格發 k1-k5、後 5 格發 u1-u5。</li>
 * </ul>
 *
 * <p>多套設定：最多 MAX_PROFILES 套，可用切換配置鍵循環切換進行中的一套；
 * 設定存本機 lorvirio_skillkeys.json，並上報伺服端。
 */
public final class SkillKeys {

    /**
     * Ten slots; in bank mode the first BANK_KEYS go to k1-k5 and the rest to u1-u5.
     */
    public static final int SLOTS = 10;
    public static final int BANK_KEYS = 5;
    public static final int MAX_PROFILES = 4;

    /**
     * The bit values equal GLFW's modifier bits (Shift 1, Control 2, Alt 4), so event mods can be
     * compared directly. MOD_MASK (7) drops other GLFW bits such as Caps Lock.
     */
    static final int MOD_SHIFT = 1, MOD_CTRL = 2, MOD_ALT = 4;
    private static final int MOD_MASK = MOD_SHIFT | MOD_CTRL | MOD_ALT;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("lorvirio_skillkeys.json");

    /**
     * Null until register() calls load(); ready() checks for null so input before that is passed
     * through.
     */
    private static Data data;
    /**
     * Always replaced with a new array rather than edited, so readers holding the old array see a
     * complete set.
     */
    static String[] names = new String[SLOTS]; // 伺服端上報的技能名
    /**
     * Codes whose press was used for a cast. Release and repeat events are swallowed only for
     * codes in these sets.
     */
    private static final Set<Integer> heldKeys = new HashSet<>();
    private static final Set<Integer> heldButtons = new HashSet<>();
    private static class_304 profileKey;

    private SkillKeys() {}

    public static void register() {
        // Loading first means data is non-null before any payload, tick or key handler can read
        // it.
        load();
        // C2S：施放 / 設定；S2C：名單 / 設定
        PayloadTypeRegistry.playC2S().register(SkillCastPayload.TYPE, SkillCastPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SkillCfgPayload.TYPE, SkillCfgPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SkillCfgPayload.TYPE, SkillCfgPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(SkillCfgPayload.TYPE,
                (payload, ctx) -> onServer(payload.text()));
        // Release events may never arrive after leaving a world. Clearing here on the client
        // thread stops stale codes from swallowing the next press.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(() -> {
            heldKeys.clear();
            heldButtons.clear();
            names = new String[SLOTS];
        })); // 斷線清空按住狀態與技能名

        // 切換配置鍵：循環切換進行中的配置，預設未綁定
        profileKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lorvirio_map.skill_profile", class_3675.class_307.field_1668,
                -1, class_304.class_11900.method_74698(
                        class_2960.method_60655("lorvirio_map", "skillkeys"))));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press, so two presses in one tick advance two profiles.
            while (profileKey.method_1436()) {
                cycleProfile(client);
            }
            // Runs the dev hook only when the system property is set and a player is present.
            if (DEV && client.field_1724 != null) DevSkillKeys.devTick(client);
        });

        // /fpkeys 開設定畫面
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ra) ->
                dispatcher.register(ClientCommandManager.literal("fpkeys")
                        .executes(c -> {
                            class_310 mc = class_310.method_1551();
                            // Opening is deferred to the client thread because command handlers
                            // run inside chat processing.
                            mc.execute(() -> mc.method_1507(new SkillKeysScreen(null)));
                            return 1;
                        })));
    }

    // ---------- 資料 ----------

    /** 持久化形狀：多套配置 + 進行中索引 + 開關。 */
    public static final class Data {
        public boolean enabled = true;   // 關閉時 ready() 為 false，不攔按鍵
        public int active;               // 進行中配置索引
        public List<Profile> profiles = new ArrayList<>();
        /**
         * Once true, "cfg" messages from the server are ignored and the local file wins.
         */
        public boolean initialized;      // save() 後為 true；之後不再採用伺服端存的設定
    }

    public static final class Profile {
        public String name = "配置";     // 顯示用名稱
        public boolean bankMode = true;  // true = 雙排 (k1-k5 / u1-u5)，false = 直接 (s1-s10)
        public Bind[] slots = new Bind[SLOTS];   // 直接 s1…s10；雙排前 5 格 k1-k5、後 5 格 u1-u5

        /**
         * Forces exactly SLOTS non-null binds and a non-blank name. For example, 7 stored slots
         * become 10, with 3 new unbound binds, and 12 are cut to the first 10.
         */
        Profile normalize() {
            if (slots == null || slots.length != SLOTS) {
                Bind[] n = new Bind[SLOTS];
                if (slots != null) System.arraycopy(slots, 0, n, 0, Math.min(slots.length, SLOTS));
                slots = n;
            }
            for (int i = 0; i < SLOTS; i++) if (slots[i] == null) slots[i] = new Bind();
            if (name == null || name.isBlank()) name = "配置";
            return this;
        }

        Profile copy(String newName) {
            // A JSON round trip gives a deep copy, so the new profile shares no Bind objects with
            // this one.
            Profile p = GSON.fromJson(GSON.toJson(this), Profile.class).normalize();
            p.name = newName;
            return p;
        }
    }

    static Data data() { return data; }

    static Profile profile() {
        // Wraps any index into range, e.g. active 5 with 4 profiles gives 1 and -1 gives 3. This
        // requires a non-empty list, which normalize guarantees.
        return data.profiles.get(Math.floorMod(data.active, data.profiles.size()));
    }

    /** 預設配置：雙排模式，前 5 格綁數字鍵 1-5。 */
    static Profile defaultProfile(String name) {
        Profile p = new Profile();
        p.name = name;
        p.bankMode = true;
        p.normalize();
        // Digit keys 1-5 fill slots 0-4, which bank mode sends as k1-k5. Slots 5-9 stay unbound.
        for (int i = 0; i < BANK_KEYS; i++) {
            p.slots[i] = new Bind(GLFW.GLFW_KEY_1 + i, false, 0);
        }
        return p;
    }

    private static void load() {
        Data d = null;
        if (Files.exists(FILE)) {
            try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                // A missing file or a parse failure leaves d null, and normalize then builds
                // defaults.
                d = GSON.fromJson(r, Data.class);
            } catch (Exception e) {
                FpMapClient.LOG.warn("讀取 lorvirio_skillkeys.json 失敗，改用預設", e);
            }
        }
        data = normalize(d);
    }

    /**
     * 補齊並修正讀入的資料：去掉空配置、最多 MAX_PROFILES 套、至少一套、
     * 進行中索引落在範圍內。
     */
    private static Data normalize(Data d) {
        if (d == null) d = new Data();
        if (d.profiles == null) d.profiles = new ArrayList<>();
        // Nulls are removed before the cap is applied, so only real profiles count toward
        // MAX_PROFILES. Extra profiles are dropped from the end.
        d.profiles.removeIf(p -> p == null);
        while (d.profiles.size() > MAX_PROFILES) d.profiles.remove(d.profiles.size() - 1);
        d.profiles.replaceAll(Profile::normalize);
        if (d.profiles.isEmpty()) {
            d.profiles.add(defaultProfile("配置 1"));
        }
        // Stored out-of-range indexes wrap instead of failing, e.g. 6 with 4 profiles becomes 2.
        d.active = Math.floorMod(d.active, d.profiles.size());
        return d;
    }

    static void save() {
        // Set before writing, so even a failed write stops later server configs from overwriting
        // this session.
        data.initialized = true;          // 之後不再採用伺服端存的設定
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, w);
            }
        } catch (Exception e) {
            FpMapClient.LOG.warn("寫入 lorvirio_skillkeys.json 失敗", e);
        }
        // Runs even when the file write failed, so the server still learns the current settings.
        sendCfg();
    }

    // ---------- 多套配置循環 ----------

    private static void cycleProfile(class_310 client) {
        // With one profile there is nothing to cycle; the player gets a hint instead.
        if (data.profiles.size() < 2) {
            client.field_1705.method_1758(class_2561.method_43470(
                    "§7只有一套技能按鍵配置，輸入 /fpkeys 或在 K 畫面新增"), false);
            return;
        }
        // Wraps to the first profile, e.g. active 2 of 3 becomes 0. The message shows it 1-based
        // as (1/3).
        data.active = (data.active + 1) % data.profiles.size();
        save();                           // 存本機，可送時並上報伺服端
        client.field_1705.method_1758(class_2561.method_43470(
                "§e技能按鍵：§f" + profile().name + " §7(" + (data.active + 1) + "/"
                        + data.profiles.size() + ")"), false);
    }

    // ---------- 伺服器交握 / 施放 ----------

    private static void onServer(String txt) {
        // Payload handlers may run off the client thread, so all state changes are moved onto it.
        class_310.method_1551().execute(() -> {
            int nl = txt.indexOf('\n');
            String kind = nl < 0 ? txt : txt.substring(0, nl);
            String body = nl < 0 ? "" : txt.substring(nl + 1);
            if (kind.equals("names")) {
                // The limit -1 keeps trailing empty fields. Missing entries become "", e.g. body
                // "A\tB" gives A, B and then eight empty names.
                String[] parts = body.split("\t", -1);
                String[] n = new String[SLOTS];
                for (int i = 0; i < SLOTS; i++) n[i] = i < parts.length ? parts[i] : "";
                names = n;
            } else if (kind.equals("cfg")) {
                // 只在本機尚未存過設定時採用伺服端存的設定；之後以本機為準
                if (!data.initialized && !body.isEmpty()) {
                    // 第 4 行為設定 JSON；讀不懂則保留本機的
                    String[] lines = body.split("\n", 4);
                    // The body has the same four lines sendCfg produces. The split limit of 4
                    // keeps everything after the third newline as the JSON.
                    if (lines.length == 4) {
                        try {
                            Data d = GSON.fromJson(lines[3], Data.class);
                            if (d != null) {
                                data = normalize(d);
                                FpMapClient.LOG.info("[skillkeys] 已從伺服器還原技能按鍵設定");
                            }
                        } catch (Exception e) {
                            FpMapClient.LOG.warn("[skillkeys] 伺服器存的技能按鍵設定讀不懂，用本機的", e);
                        }
                    }
                }
                // Always runs for "cfg", which sets initialized and echoes the settings back, so
                // the server's copy is adopted at most once.
                save();      // 存本機並回報伺服端
            }
        });
    }

    /** 上報伺服端：進行中配置的模式、各格短名與完整設定 JSON。 */
    static void sendCfg() {
        if (!ClientPlayNetworking.canSend(SkillCfgPayload.TYPE)) return;
        Profile p = profile();
        // off = 本機關閉技能鍵
        String mode = !data.enabled ? "off" : p.bankMode ? "bank" : "direct";
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < SLOTS; i++) {
            if (i > 0) labels.append(',');
            // Labels never contain commas, because keyName maps the comma key to "CM". For the
            // default profile this gives "1,2,3,4,5,,,,,".
            labels.append(label(p.slots[i]));
        }
        // A plain Gson without pretty printing keeps the JSON on one line, which onServer's
        // four-line split depends on.
        String json = new Gson().toJson(data);
        ClientPlayNetworking.send(new SkillCfgPayload("v1\n" + mode + "\n" + labels + "\n" + json));
    }

    /** 向伺服端要技能名單。 */
    static void requestNames() {
        if (ClientPlayNetworking.canSend(SkillCastPayload.TYPE)) {
            // "?" on the cast channel asks for names; the answer comes back as a "names" message.
            ClientPlayNetworking.send(new SkillCastPayload("?"));
        }
    }

    /** 伺服端可接收施放封包 (或 dev 模式)。 */
    static boolean serverSupports() {
        return DEV || ClientPlayNetworking.canSend(SkillCastPayload.TYPE);
    }

    // ---------- 輸入觸發 ----------

    /** 回傳 true 表示此鍵已用於技能 —— 呼叫端應攔下事件，以免綁定動作重複執行。 */
    public static boolean onKey(int key, int mods, int action) {
        // Returns whether the key was held, so only the release of a key used for a cast is
        // swallowed. Release and repeat are handled before ready(), so state still clears if a
        // screen opened mid-press.
        if (action == GLFW.GLFW_RELEASE) return heldKeys.remove(key);
        if (action == GLFW.GLFW_REPEAT) return heldKeys.contains(key);   // 已用在施放 → 吃掉長按重複
        if (!ready()) return false;
        class_310 mc = class_310.method_1551();
        // 按住 F3 時放行 (除錯組合鍵)
        if (class_3675.method_15987(mc.method_22683(), GLFW.GLFW_KEY_F3)) return false;
        int slot = match(key, false, mods);
        if (slot < 0) return false;
        // Recorded before cast so the following repeats and release are swallowed.
        heldKeys.add(key);
        cast(slot);
        return true;
    }

    /** 回傳 true 表示此滑鼠鍵已用於技能 —— 呼叫端應攔下事件。 */
    public static boolean onMouse(int button, int mods, int action) {
        // Mouse input has no repeat case; a held button produces only press and release.
        if (action == GLFW.GLFW_RELEASE) return heldButtons.remove(button);
        if (!ready()) return false;
        int slot = match(button, true, mods);
        if (slot < 0) return false;
        heldButtons.add(button);
        cast(slot);
        return true;
    }

    /** 已開啟、無畫面、有玩家、無覆蓋層且伺服端支援時才攔。 */
    private static boolean ready() {
        class_310 mc = class_310.method_1551();
        // The server check comes last, after the cheaper local field checks.
        return data != null && data.enabled
                && mc.field_1755 == null && mc.field_1724 != null
                && mc.method_18506() == null
                && serverSupports();
    }

    /** 進行中配置中按鍵與型別相同、且按住的修飾鍵涵蓋該格修飾鍵的格；
     *  多格符合時取修飾鍵最多者 (最具體)，平手取較前格。無則 -1。 */
    private static int match(int code, boolean mouse, int mods) {
        Profile p = profile();
        int best = -1, bestBits = -1;
        for (int i = 0; i < SLOTS; i++) {
            Bind b = p.slots[i];
            // (b.mods & ~mods) is zero when every modifier the bind needs is held, and extra held
            // modifiers are allowed. For example, Ctrl+Q matches both a plain Q slot and a Ctrl+Q
            // slot. Q alone fails the Ctrl+Q slot because bit 2 is missing.
            if (b.bound() && b.mouse == mouse && b.code == code && (b.mods & ~mods & MOD_MASK) == 0) {
                int bits = Integer.bitCount(b.mods);
                // The strict > keeps the earlier slot on a tie. Starting bestBits at -1 lets a
                // bind with no modifiers win. So Ctrl+Q picks the Ctrl+Q slot (1 bit) over the
                // plain Q slot (0 bits).
                if (bits > bestBits) { best = i; bestBits = bits; }
            }
        }
        return best;
    }

    // ---------- 施放 ----------

    static final boolean DEV = Boolean.getBoolean("fpmap.devskillkeys");
    /**
     * Collects every op cast in dev mode, including ones not sent because the server lacks the
     * channel.
     */
    static final java.util.List<String> devSent = new java.util.ArrayList<>();

    /** 施放指定格 (index 0..9)；超出範圍時不動作。 */
    static void autoCast(int index) {
        if (data != null && index >= 0 && index < SLOTS) cast(index);
    }

    private static void cast(int index) {
        // In bank mode index 2 becomes k3 and index 7 becomes u3. In direct mode index 7 becomes
        // s8.
        String op = !profile().bankMode ? "s" + (index + 1)
                : index < BANK_KEYS ? "k" + (index + 1) : "u" + (index - BANK_KEYS + 1);
        if (DEV) devSent.add(op);
        // 伺服端不收時不送
        if (ClientPlayNetworking.canSend(SkillCastPayload.TYPE)) {
            ClientPlayNetworking.send(new SkillCastPayload(op));
        }
    }

    // ---------- 顯示用鍵名 ----------

    static String label(Bind b) {
        if (b == null || !b.bound()) return "";
        StringBuilder pre = new StringBuilder();
        if ((b.mods & MOD_CTRL) != 0) pre.append('C');
        if ((b.mods & MOD_SHIFT) != 0) pre.append('S');
        if ((b.mods & MOD_ALT) != 0) pre.append('A');
        // Prefix order is always C, S, A, e.g. Ctrl+Shift+F12 gives "CS+F12".
        if (pre.length() > 0) pre.append('+');
        String name = b.mouse ? mouseName(b.code) : keyName(b.code);
        String s = pre + name;
        // Capped at 7 characters, so Ctrl+Shift+Alt+K123 gives "CSA+K12".
        return s.length() > 7 ? s.substring(0, 7) : s;
    }

    /** 滑鼠鍵的顯示短名：0=LM、1=RM、其餘 M<鈕號+1> (M3、M4…)。 */
    private static String mouseName(int button) {
        return switch (button) {
            case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "LM";
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "RM";
            // Button 2 gives "M3", button 4 gives "M5".
            default -> "M" + (button + 1);
        };
    }

    private static String keyName(int k) {
        // These ranges rely on GLFW's contiguous codes for A-Z, 0-9, F1-F25 and keypad 0-9. For
        // example, keypad 3 gives "N3".
        if (k >= GLFW.GLFW_KEY_A && k <= GLFW.GLFW_KEY_Z) return String.valueOf((char) ('A' + (k - GLFW.GLFW_KEY_A)));
        if (k >= GLFW.GLFW_KEY_0 && k <= GLFW.GLFW_KEY_9) return String.valueOf((char) ('0' + (k - GLFW.GLFW_KEY_0)));
        if (k >= GLFW.GLFW_KEY_F1 && k <= GLFW.GLFW_KEY_F25) return "F" + (k - GLFW.GLFW_KEY_F1 + 1);
        if (k >= GLFW.GLFW_KEY_KP_0 && k <= GLFW.GLFW_KEY_KP_9) return "N" + (k - GLFW.GLFW_KEY_KP_0);
        return switch (k) {
            case GLFW.GLFW_KEY_SPACE -> "SPC";
            case GLFW.GLFW_KEY_TAB -> "TAB";
            case GLFW.GLFW_KEY_ENTER -> "ENT";
            case GLFW.GLFW_KEY_BACKSPACE -> "BK";
            case GLFW.GLFW_KEY_DELETE -> "DEL";
            case GLFW.GLFW_KEY_INSERT -> "INS";
            case GLFW.GLFW_KEY_HOME -> "HOM";
            case GLFW.GLFW_KEY_END -> "END";
            case GLFW.GLFW_KEY_PAGE_UP -> "PGU";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "PGD";
            case GLFW.GLFW_KEY_UP -> "UP";
            case GLFW.GLFW_KEY_DOWN -> "DN";
            case GLFW.GLFW_KEY_LEFT -> "LT";
            case GLFW.GLFW_KEY_RIGHT -> "RT";
            case GLFW.GLFW_KEY_MINUS -> "MIN";
            case GLFW.GLFW_KEY_EQUAL -> "EQ";
            case GLFW.GLFW_KEY_LEFT_BRACKET -> "LB";
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> "RB";
            case GLFW.GLFW_KEY_BACKSLASH -> "BSL";
            case GLFW.GLFW_KEY_SEMICOLON -> "SC";
            case GLFW.GLFW_KEY_APOSTROPHE -> "AP";
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> "GRV";
            case GLFW.GLFW_KEY_COMMA -> "CM";
            case GLFW.GLFW_KEY_PERIOD -> "PER";
            case GLFW.GLFW_KEY_SLASH -> "SL";
            case GLFW.GLFW_KEY_CAPS_LOCK -> "CAP";
            // Unlisted keys show as "K" plus the raw code, e.g. "K340".
            default -> "K" + k;
        };
    }

    /** GUI 用的長名稱。 */
    static String displayName(Bind b) {
        if (b == null || !b.bound()) return "未設定";
        StringBuilder sb = new StringBuilder();
        if ((b.mods & MOD_CTRL) != 0) sb.append("Ctrl+");
        if ((b.mods & MOD_SHIFT) != 0) sb.append("Shift+");
        if ((b.mods & MOD_ALT) != 0) sb.append("Alt+");
        // The key part comes from the game's own name for the key, rebuilt by key(). It is not the
        // short code that label uses.
        sb.append(b.key().method_27445().getString());
        return sb.toString();
    }

    // ---------- 與遊戲按鍵的衝突標示（不攔截，只警告）----------

    /** 綁在同一個鍵上的遊戲按鍵名 (不看修飾鍵)。 */
    static List<String> blocked(Bind b) {
        List<String> out = new ArrayList<>();
        class_310 mc = class_310.method_1551();
        // Returns an empty list for an unbound bind or when the game options are absent.
        if (b == null || !b.bound() || mc.field_1690 == null) return out;
        class_3675.class_306 key = b.key();
        for (class_304 k : mc.field_1690.field_1839) {
            if (k == profileKey) continue;                // 切換配置鍵不算
            if (k.method_1415()) continue;
            if (k.method_1431().startsWith("key.debug.")) continue;
            // 快捷欄 1-5 不列
            if (k.method_1431().matches("key\\.hotbar\\.[1-5]")) continue;
            // Compares only the key. A modifier bind like Ctrl+E is still reported against a plain
            // E game key, which warning() marks with a note.
            if (class_3675.method_15981(k.method_1428()).equals(key)) {
                out.add(class_2561.method_43471(k.method_1431()).getString());
            }
        }
        return out;
    }

    // ---------- 小工具 ----------

    public static final class Bind {
        public int code = -1;   // 鍵碼 (GLFW 鍵碼 或 GLFW 滑鼠鈕號)，-1 = 未設定
        public boolean mouse;   // true → 滑鼠鍵；false → 鍵盤鍵
        public int mods;        // MOD_* 旗標

        Bind() {}

        Bind(int code, boolean mouse, int mods) {
            this.code = code;
            this.mouse = mouse;
            // Bits outside Shift/Ctrl/Alt are dropped, so Caps Lock or Num Lock state never makes
            // two binds differ.
            this.mods = mods & MOD_MASK;
        }

        boolean bound() { return code >= 0; }

        boolean same(Bind o) {
            // Two unbound binds are never "the same", so empty slots are not reported as
            // duplicates.
            return o != null && bound() && o.bound()
                    && code == o.code && mouse == o.mouse && mods == o.mods;
        }

        /** 還原成遊戲的按鍵表示。 */
        class_3675.class_306 key() {
            return (mouse ? class_3675.class_307.field_1672 : class_3675.class_307.field_1668).method_1447(code);
        }
    }

    /** 槽位顯示名：直接模式「第 N 格」，雙排「第 N 鍵」/「上排第 N 鍵」。 */
    static String slotName(Profile p, int i) {
        if (!p.bankMode) return "第 " + (i + 1) + " 格";
        // In bank mode index 6 is the second upper-row key; in direct mode it is slot 7.
        return i < BANK_KEYS ? "第 " + (i + 1) + " 鍵" : "上排第 " + (i - BANK_KEYS + 1) + " 鍵";
    }

    /** 若 index 槽與同套其他格重複，回傳該格編號 (1-based)，否則 -1。 */
    static int duplicateOf(Profile p, int index) {
        for (int i = 0; i < SLOTS; i++) {
            // Returns the first other matching slot, 1-based, so 0 is never returned. An unbound
            // slot always gives -1.
            if (i != index && p.slots[i].same(p.slots[index])) return i + 1;
        }
        return -1;
    }
}
