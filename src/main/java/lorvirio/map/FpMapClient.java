/*
 * Takes marker messages from the server as JSON, parses them into MarkerData, keeps them in one
 * shared MarkerStore and marks every registered MapBackend dirty so each map redraws.
 * onInitializeClient must run first: it loads the config that most static methods read, registers
 * payload receivers, keys, commands and screen hooks, and adds a single end-of-tick handler. That
 * tick handler drives the rest: it clears state when the level object changes, runs the one-time
 * key migration, polls the resource pack list, moves party markers, and triggers countdown
 * redraws. Tracking state (tracked) and the backend list are static and shared by all of these
 * paths.
 */
package lorvirio.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lorvirio.map.own.BakeMap;
import lorvirio.map.own.MapAction;
import lorvirio.map.own.OwnMap;
import lorvirio.map.own.SettingsScreen;
import lorvirio.map.own.Waypoints;
import lorvirio.map.xaero.XaeroBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1074;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_342;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地圖模組客戶端入口。
 * <p>
 * 接收伺服器送來的標記封包，存進 {@link MarkerStore}，再交給已註冊的地圖後端
 * （JourneyMap / Xaero / 自家地圖）顯示；沒有任何地圖時封包仍會更新記憶體中的清單。
 * 另外負責註冊按鍵、客戶端指令與其他客戶端功能。
 */
public class FpMapClient implements ClientModInitializer {
    /**
     * Namespace for every identifier built here (key category, built-in resource packs, the HUD
     * element) and the id used to look up this mod's container.
     */
    public static final String MOD_ID = "lorvirio_map";
    public static final Logger LOG = LoggerFactory.getLogger("LorvirioMap");

    /**
     * The one marker store: handle, apply, followTeammates and clearAll write it, and store()
     * hands it to other code.
     */
    private static final MarkerStore STORE = new MarkerStore();
    /**
     * These three stay null until onInitializeClient registers them, which is why the key-name
     * helpers fall back to "?".
     */
    private static class_304 openKey;
    private static class_304 trackKey;
    private static class_304 presetKey;
    /** 表情輪盤鍵——只在 player-animation-library 在場時註冊。 */
    static class_304 emoteKey;
    /** 下一 tick 開設定頁（/fpmap 指令用）。 */
    private static boolean openScreenNextTick;
    /** 偵測換世界用。 */
    private static Object lastLevel;

    /** 自訂按鍵的分類，第一次用到時才建立。 */
    private static class_304.class_11900 mainCat;

    /**
     * Created lazily on first call; synchronized so two first calls cannot build two categories.
     * onInitializeClient fetches it and hands the same instance to OwnMap.register.
     */
    public static synchronized class_304.class_11900 mainCategory() {
        if (mainCat == null) {
            mainCat = class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, "main"));
        }
        return mainCat;
    }

    // ===== 追蹤 =====
    /** 目前追蹤中的標記 id（null = 沒追蹤）。 */
    private static String tracked;

    public static String tracked() { return tracked; }

    /** 切換追蹤這個項目；已追蹤就取消。 */
    public static void toggleTrack(MapItem it) {
        // Only a non-null item that reports single() can be tracked, and its representative's id
        // is what gets stored.
        if (it == null || !it.single()) return;
        String id = it.rep().id();
        // 路標且伺服器可用 → 交給伺服器追蹤
        if (Waypoints.isWaypoint(id) && Waypoints.available()) {
            Waypoints.track(id, !Waypoints.serverTracked(id));
            return;
        }
        // 同一時間只追一個——追新的順手取消舊的伺服器路標追蹤
        String before = tracked;
        // Toggle example: tracked is "a"; toggling "a" gives null, toggling "b" gives "b".
        tracked = id.equals(tracked) ? null : id;
        // Only when switching to a new target: the previous id loses its server waypoint tracking
        // so just one thing is followed at a time.
        if (tracked != null && before != null && Waypoints.serverTracked(before)) {
            Waypoints.track(before, false);
        }
        // 標記追蹤需同步時，把追蹤狀態一併送出
        if (Waypoints.markerTrackSynced()) {
            // Sends the state just computed for the same representative marker, on when something
            // is now tracked and off when tracking was cleared.
            if (tracked != null) {
                Waypoints.trackMarker(it.rep(), true);
            } else {
                Waypoints.trackMarker(it.rep(), false);
            }
        }
        // Backends must redraw because the tracked marker is drawn differently.
        markAllDirty();
    }

    /** 直接設定追蹤 id。 */
    public static void setTracked(String id) {
        // Objects.equals treats two nulls as equal, so clearing an already-empty tracked id causes
        // no redraw.
        if (java.util.Objects.equals(id, tracked)) return;
        tracked = id;
        markAllDirty();
    }

    /** 所有啟用中的地圖後端。 */
    private static final List<MapBackend> BACKENDS = new CopyOnWriteArrayList<>();

    /**
     * The list is a CopyOnWriteArrayList, so adding here while another loop walks BACKENDS does
     * not disturb that loop.
     */
    public static void addBackend(MapBackend b) { BACKENDS.add(b); }

    /**
     * Only asks each backend to redraw; no marker data is reloaded, unlike refreshAllBackends.
     */
    public static void markAllDirty() {
        for (MapBackend b : BACKENDS) b.markDirty();
    }

    /** 全部後端重新撈標記。 */
    public static void refreshAllBackends() {
        for (MapBackend b : BACKENDS) b.refreshAll();
    }

    /** 開啟鍵名（給說明文字用）。 */
    public static String openKeyName() {
        // Returns the bound key's display text from method_16007, or "?" before registration.
        return openKey == null ? "?" : openKey.method_16007().getString();
    }

    /** 目前設定。 */
    public static FpMapConfig config() { return config; }

    /** 追蹤鍵名（給說明文字用）。 */
    public static String trackKeyName() {
        return trackKey == null ? "?" : trackKey.method_16007().getString();
    }

    /** 追蹤鍵目前有沒有綁鍵。 */
    public static boolean trackKeyBound() {
        // False before registration or when method_1415 reports the key as unbound.
        return trackKey != null && !trackKey.method_1415();
    }

    /** 切設定模板鍵名。 */
    public static String presetKeyName() {
        return presetKey == null ? "?" : presetKey.method_16007().getString();
    }

    /** 這個鍵是不是追蹤鍵。 */
    public static boolean isTrackKey(class_11908 e) {
        // An unbound or unregistered track key never matches an input event, so an empty binding
        // cannot fire on any key.
        return trackKey != null && !trackKey.method_1415() && trackKey.method_1417(e);
    }

    public static MarkerStore store() { return STORE; }

    /**
     * Null until onInitializeClient loads it; config() and the tick code depend on that having
     * happened.
     */
    private static FpMapConfig config;

    /** JourneyMap 是否已安裝——沒裝就別碰它的 API。 */
    public static final boolean JM_LOADED = FabricLoader.getInstance().isModLoaded("journeymap");
    /** Xaero 小地圖是否已安裝。 */
    public static final boolean XAERO_MINIMAP_LOADED = FabricLoader.getInstance().isModLoaded("xaerominimap");
    /** Xaero 世界地圖是否已安裝。 */
    public static final boolean XAERO_WORLDMAP_LOADED = FabricLoader.getInstance().isModLoaded("xaeroworldmap");

    /** 修正按鍵衝突時要解除綁定的 JourneyMap 按鍵。 */
    private static final java.util.Set<String> JM_UNBIND = java.util.Set.of(
            "key.journeymap.create_waypoint",
            "key.journeymap.fullscreen_create_waypoint",
            "key.journeymap.fullscreen_waypoints",
            "key.journeymap.toggle_waypoints",
            "key.journeymap.toggle_render_waypoints",
            "key.journeymap.toggle_render_waypoints_map",
            "key.journeymap.toggle_render_waypoints_world",
            "key.journeymap.toggle_entity_names",
            "key.journeymap.minimap_preset",
            "key.journeymap.minimap_type",
            "key.journeymap.fullscreen_chat_position",
            "key.journeymap.fullscreen_actions",
            "key.journeymap.fullscreen.disable_buttons");

    /** 自家鍵被別的綁鍵佔用時，依序嘗試的備用鍵。 */
    private static final String[] FREE_KEYS = {
            "k", "r", "y", "u", "h", "z", "v", "i",
    };

    /** 進世界後數 tick，第 100 tick 補一次 JourneyMap 圖層順位。 */
    private static int jmLayerTicks = 0;

    /** 上次看到的資源包清單——變了就清物品圖示快取並重畫。 */
    private static String lastPacks = "";
    /**
     * Counts ticks for checkResourcePacks; it resets to 0 at 20 after each pack check.
     */
    private static int packCheckTicks = 0;

    @Override
    public void onInitializeClient() {
        // Loaded before anything else because the tick handler, the key migration and apply all
        // read config.
        config = FpMapConfig.load();

        // 地圖繁中補完資源包：只在裝了 JourneyMap 時註冊
        if (JM_LOADED) {
            // Registered only when this mod's container is found; ALWAYS_ENABLED means players
            // cannot turn the pack off.
            net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer(MOD_ID).ifPresent(mod ->
                    net.fabricmc.fabric.api.resource.ResourceManagerHelper
                            .registerBuiltinResourcePack(
                                    class_2960.method_60655(MOD_ID, "journeymap_zh_tw"),
                                    mod, class_2561.method_43470("無職鑄途：JourneyMap 繁中補完"),
                                    net.fabricmc.fabric.api.resource.ResourcePackActivationType.ALWAYS_ENABLED));
        }
        // 同上，只在裝了 Xaero 時註冊
        if (XAERO_MINIMAP_LOADED || XAERO_WORLDMAP_LOADED) {
            net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer(MOD_ID).ifPresent(mod ->
                    net.fabricmc.fabric.api.resource.ResourceManagerHelper
                            .registerBuiltinResourcePack(
                                    class_2960.method_60655(MOD_ID, "xaero_zh_tw"),
                                    mod, class_2561.method_43470("無職鑄途：Xaero 地圖繁中補完"),
                                    net.fabricmc.fabric.api.resource.ResourcePackActivationType.ALWAYS_ENABLED));
        }

        // ===== 標記封包 =====
        PayloadTypeRegistry.playS2C().register(MarkerPayload.TYPE, MarkerPayload.CODEC);
        // Receivers only get the payload's JSON string; parsing and any failure are handled inside
        // handle.
        ClientPlayNetworking.registerGlobalReceiver(MarkerPayload.TYPE, (payload, ctx) ->
                handle(payload.json()));

        // ===== 裝備面板 =====
        PayloadTypeRegistry.playS2C().register(InspectPayload.TYPE, InspectPayload.CODEC);
        // Same pattern as the marker payload: GearHud parses its own JSON, and its HUD element is
        // drawn after the crosshair.
        ClientPlayNetworking.registerGlobalReceiver(InspectPayload.TYPE, (payload, ctx) ->
                GearHud.handle(payload.json()));
        // HUD 元素：畫在準心之後
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR,
                class_2960.method_60655(MOD_ID, "gear_inspect"), GearHud::render);

        // ===== 聊天圖片接收端 =====
        PayloadTypeRegistry.playS2C().register(ChatImagePayload.TYPE, ChatImagePayload.CODEC);
        // Chat image payloads go to ChatImages, which DISCONNECT also clears.
        ClientPlayNetworking.registerGlobalReceiver(ChatImagePayload.TYPE, (payload, ctx) ->
                ChatImages.handle(payload.json()));

        EffectHover.register();
        ChatPartyLimit.register();
        InfoHud.register();
        DevInfoHud.register();

        // ===== 動畫：只在裝了 player-animation-library 時註冊 =====
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("player_animation_library")) {
            // These animation features, and the emote key below, exist only when
            // player_animation_library is loaded.
            SkillAnimations.register();
            Emotes.register();
            Locomotion.register();
            FrostRender.register();
            EatAnim.register();
        }

        Showcase.register();
        ContactShadow.register();

        SkillKeys.register();
        MenuHotkeys.register();
        RangeFxSync.register();
        EspuiEscKey.register();
        ClientVersion.register();
        ItemSearch.register();
        CompactTooltip.register();
        AutoHunt.register();

        // ===== 連線事件：斷線就清掉所有客戶端狀態 =====
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            // client.execute runs the clearing on the client thread, where the tick handler also
            // reads and writes the same state.
            clearAll();
            GearHud.clear();
            ChatImages.clear();
            Showcase.clear();
        }));

        // ===== 鍵 =====
        class_304.class_11900 cat = mainCategory();
        // Defaults are K, R and Y; fixKeyConflict may move any of them to a key from FREE_KEYS on
        // first run.
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lorvirio_map.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_K, cat));
        trackKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lorvirio_map.track", class_3675.class_307.field_1668, GLFW.GLFW_KEY_R, cat));
        presetKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lorvirio_map.preset", class_3675.class_307.field_1668, GLFW.GLFW_KEY_Y, cat));

        // ===== 表情輪盤：只在裝了 player-animation-library 時註冊，預設 B =====
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("player_animation_library")) {
            // When the library is absent emoteKey stays null, and fixKeyConflict skips null keys.
            emoteKey = KeyBindingHelper.registerKeyBinding(new class_304(
                    "key.lorvirio_map.emote_wheel", class_3675.class_307.field_1668, GLFW.GLFW_KEY_B, cat));
            ClientTickEvents.END_CLIENT_TICK.register(EmoteWheelScreen::openOnKey);
        }

        // ===== 地圖後端 =====
        if (XAERO_MINIMAP_LOADED || XAERO_WORLDMAP_LOADED)
            addBackend(new XaeroBackend(XAERO_MINIMAP_LOADED, XAERO_WORLDMAP_LOADED));

        // ===== 自家大地圖 =====
        OwnMap.register(cat);
        BakeMap.register();
        Waypoints.register();
        MapAction.register();
        // 後端的全螢幕地圖開啟時：加裝飾、限制滑鼠鍵、掛追蹤鍵
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // The loop does not stop at the first match, so if several backends claim the screen,
            // the last one in BACKENDS wins.
            MapBackend owner = null;
            for (MapBackend b : BACKENDS) if (b.isFullscreen(screen)) owner = b;
            if (owner == null) return;
            // Effectively final copy so the listener lambdas below can capture it.
            MapBackend map = owner;

            // Runs on every init of that screen, so the listeners below are added again each time
            // the screen is rebuilt.
            map.decorateFullscreen(screen);

            if (map.leftClickOnly()) {
                // 只放行左鍵的點擊與放開
                ScreenMouseEvents.allowMouseClick(screen).register((s, e) -> e.method_74245() == 0);
                // Releases are filtered with the same rule as clicks, so only button 0 events
                // reach the map screen.
                ScreenMouseEvents.allowMouseRelease(screen).register((s, e) -> e.method_74245() == 0);
            }

            // 追蹤鍵：輸入框有焦點時讓位給打字
            ScreenKeyboardEvents.afterKeyPress(screen).register((s, key) -> {
                // Same bound-and-matches test as isTrackKey, applied to the key event from this
                // screen.
                if (!trackKey.method_1415() && trackKey.method_1417(key)) {
                    // When the focused element is a class_342 the press is left to the text input
                    // and nothing is tracked.
                    if (s.method_25399() instanceof class_342) return;
                    // Tracks whatever the backend reports under the cursor; toggleTrack ignores a
                    // null result.
                    toggleTrack(map.hovered());
                }
            });
        });

        // ===== tick：開鍵、偵測換世界清標記、抽查資源包 =====
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // 換世界偵測——level 物件一換就清
            if (client.field_1687 != lastLevel) {
                // This is a reference comparison, so any new level object, and null on leaving,
                // clears markers and the gear panel. On the first ticks both values are null, so
                // nothing is cleared.
                lastLevel = client.field_1687;
                clearAll();
                GearHud.clear();
            }

            // 開啟鍵：開設定頁
            while (openKey.method_1436()) {
                // The while loop opens the settings screen once for each true result of
                // method_1436 until it reports false.
                client.method_1507(new SettingsScreen(null, 0));
            }

            while (presetKey.method_1436()) cyclePreset(client);

            if (openScreenNextTick) {
                // The flag is cleared before opening, so one /fpmap run opens the screen exactly
                // once.
                openScreenNextTick = false;
                client.method_1507(new SettingsScreen(null, 0));
            }

            // 展示模式：畫面一換就記下畫面類別
            if (DEV_DEMO) {
                // Logs the screen class only when it differs from the last one seen, not every
                // tick.
                String scr = client.field_1755 == null ? "null" : client.field_1755.getClass().getName();
                if (!scr.equals(devLastScreen)) { devLastScreen = scr; LOG.info("[devdemo] 畫面: {}", scr); }
            }

            EspuiDeferred.tick(client);
            EspuiFirstPerson.tick(client);
            SpaCompat.tick(client);

            // An else-if chain: only the first enabled dev flag runs its routine, and each needs a
            // player (field_1724) to exist.
            if (HudScale.DEV && client.field_1724 != null) HudScale.devTick(client);
            else if (ItemSearch.DEV && client.field_1724 != null) ItemSearch.devTick(client);
            else if (DevTooltip.DEV && client.field_1724 != null) DevTooltip.devTick(client);
            else if (ChatImages.DEV && client.field_1724 != null) DevChatImage.devTick(client);
            else if (DevFilterScreen.DEV && client.field_1724 != null) DevFilterScreen.devTick(client);
            else if (DevEspui.DEV && client.field_1724 != null) DevEspui.devTick(client);
            else if (DEV_ANIM && client.field_1724 != null) DevAnim.devTick(client);
            else if (DEV_EMOTE && client.field_1724 != null) DevEmote.devTick(client);
            else if (DEV_ANIMBENCH && client.field_1724 != null) DevAnimBench.devTick(client);
            else if (DEV_LOCO && client.field_1724 != null) DevLoco.devTick(client);
            else if (DEV_FROST && client.field_1724 != null) DevFrost.devTick(client);
            else if (DevEat.DEV && client.field_1724 != null) DevEat.devTick(client);
            else if (DEV_DEMO && client.field_1724 != null) devDemoTick(client);

            // 抽查資源包清單——一換就清物品圖示快取重來
            checkResourcePacks(client);

            // Runs every tick; after the stored migration version reaches 9, only the Iris and
            // voice-mute checks do any work.
            fixKeyConflict(client);

            // 每 2 tick 讓隊友標記跟著隊友移動
            if (client.field_1687 != null && ++partyTicks % 2 == 0) followTeammates(client);
            // 有倒數中的標記時每秒重畫
            if (client.field_1687 != null) tickCountdowns();
            // 皮膚下載完了 → 全部後端重撈
            if (partyTicks % 20 == 0 && IconFactory.skinsBecameReady())
                refreshAllBackends();
            // Called every tick while JourneyMap is installed.
            if (JM_LOADED) FpJourneyMapPlugin.syncEspuiHide();
            // JourneyMap 圖層順位修復——進世界約 5 秒後補一次，設定裡標記已修過就不做
            if (JM_LOADED && !config.jmLayerFixed && client.field_1724 != null && ++jmLayerTicks == 100)
                FpJourneyMapPlugin.minimapLayerFirst();
            // Xaero 小地圖移到右側——每個地圖模組只做一次，Xaero 還沒就緒就下個 tick 再試
            if (XAERO_MINIMAP_LOADED && !config.mapCornerFixed.contains("xaerominimap")) fixXaeroCorner();
        });

        // ===== 指令 =====
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("fpmap")
                        .executes(c -> {
                            // 開設定頁：等下一 tick 再開
                            openScreenNextTick = true;
                            // Returning 1 tells the command dispatcher the command succeeded; the
                            // screen itself opens on the next tick via openScreenNextTick.
                            return 1;
                        })
                        .then(ClientCommandManager.literal("demo").executes(c -> {
                            // Places sample markers around the current client; the reply tells the
                            // player to open a map.
                            DemoMarkers.spawnAround(class_310.method_1551());
                            c.getSource().sendFeedback(class_2561.method_43470("§a已在附近放置測試標記，打開地圖查看"));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("clear").executes(c -> {
                            // Clears the same state as a disconnect does for markers, but leaves
                            // the gear panel and chat images alone.
                            clearAll();
                            c.getSource().sendFeedback(class_2561.method_43470("§7已清除所有標記"));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("inspect").executes(c -> {
                            // 切換裝備面板測試資料；再打一次關
                            boolean on = GearHud.toggleDemo();
                            // toggleDemo returns the new state, which picks the reply text.
                            c.getSource().sendFeedback(class_2561.method_43470(on
                                    ? "§a裝備面板測試資料：顯示（再打一次關掉）"
                                    : "§7裝備面板測試資料：關閉"));
                            return 1;
                        }))));
    }

    /**
     * 按鍵衝突修正。設定裡的 keyConflictFixed 未達 8 時：還原自家地圖預設鍵、解除 JourneyMap 的
     * 撞鍵（keyConflictFixed 未達 3 時）、把被佔用的自家鍵改到備用鍵。另外每次都檢查語音靜音鍵
     * 與 Iris 按鍵。
     */
    private static void fixKeyConflict(class_310 client) {
        // Options may not exist yet early in startup; then the whole check waits for a later tick.
        if (client.field_1690 == null) return;
        // Iris keys are checked on every call, not only during the one-time migration.
        boolean changed = moveIrisKeys(client);
        // This is a one-time migration keyed on the stored version. Below 3 it also unbinds the
        // JourneyMap keys, and below 8 it does the rest. The end of this method then stores 9, so after the
        // first run only the voice-mute and Iris checks repeat each tick.
        if (config.keyConflictFixed < 8) {
            // Example: a stored value of 5 skips the JourneyMap unbinding but still restores
            // defaults and moves our keys; a stored 0 does both.
            boolean jmDone = config.keyConflictFixed >= 3;
            changed |= OwnMap.restoreDefaultKeys(client);
            for (class_304 k : client.field_1690.field_1839) {
                // Only keys in JM_UNBIND that are currently bound are cleared, each set to
                // field_16237, the same value used to clear the voice-mute key.
                if (!jmDone && JM_UNBIND.contains(k.method_1431()) && !k.method_1415()) {
                    k.method_1422(class_3675.field_16237);
                    changed = true;
                }
            }
            // Covers all four of our keys; emoteKey is null when the animation library is missing.
            for (class_304 ours : new class_304[]{openKey, trackKey, presetKey, emoteKey}) {
                if (ours == null || !conflicts(client, ours)) continue;
                // Saves the current key's translation name so it can be put back if no spare key
                // works.
                String before = ours.method_1428();
                // 依序試備用鍵，直到不撞為止
                boolean found = false;
                for (String k : FREE_KEYS) {
                    ours.method_1422(class_3675.method_15981("key.keyboard." + k));
                    if (!conflicts(client, ours)) {
                        LOG.info("{} 跟其他按鍵衝突，改成 {}", ours.method_1431(), k.toUpperCase());
                        found = true;
                        break;
                    }
                }
                // When every spare key clashes, the original key returns, but changed is still set
                // so options are saved.
                if (!found) ours.method_1422(class_3675.method_15981(before));  // 全都撞：還原原鍵
                changed = true;
            }
        }

        // Checked every call, like the Iris keys.
        changed |= unbindVoiceMuteOnMapKey(client);

        // Storing 9, which is above the < 8 limit, makes the migration block above a one-time
        // step; the config is saved only on that first pass.
        if (config.keyConflictFixed < 9) { config.keyConflictFixed = 9; config.save(); }
        // Saving happens only after a real change, and method_1426 is called right before the
        // options are written.
        if (changed) { class_304.method_1426(); client.field_1690.method_1640(); }
    }

    /** Iris 的按鍵還在預設的撞鍵位置時，改到別的鍵（或解除）。 */
    private static boolean moveIrisKeys(class_310 client) {
        boolean changed = false;
        for (class_304 k : client.field_1690.field_1839) {
            // Each Iris key moves only while it still sits on its clashing default (toggleShaders
            // on K to F7, shaderPackSelection on O to F8, reload off R to unknown), so a key the
            // player rebound is left alone.
            String to = switch (k.method_1431()) {
                case "iris.keybind.toggleShaders" ->
                        k.method_1428().equals("key.keyboard.k") ? "key.keyboard.f7" : null;
                case "iris.keybind.shaderPackSelection" ->
                        k.method_1428().equals("key.keyboard.o") ? "key.keyboard.f8" : null;
                case "iris.keybind.reload" ->
                        k.method_1428().equals("key.keyboard.r") ? "key.keyboard.unknown" : null;
                default -> null;
            };
            if (to == null) continue;
            LOG.info("Iris 按鍵 {} 從 {} 改成 {}", k.method_1431(), k.method_1428(), to);
            k.method_1422(class_3675.method_15981(to));
            changed = true;
        }
        return changed;
    }

    /** 大地圖鍵跟語音靜音鍵綁在同一顆時，解除語音靜音鍵。 */
    private static boolean unbindVoiceMuteOnMapKey(class_310 client) {
        // Both keys are found by translation name; if a name appears twice, the last match is
        // used.
        class_304 map = null, mute = null;
        for (class_304 k : client.field_1690.field_1839) {
            if (k.method_1431().equals("key.lorvirio_map.fullmap")) map = k;
            else if (k.method_1431().equals("key.mute_microphone")) mute = k;
        }
        // If either key is missing, or the map key is unbound, nothing changes.
        if (map == null || mute == null || map.method_1415()) return false;
        // Only an exact match of key names counts; a mute key on any other key is kept.
        if (!map.method_1428().equals(mute.method_1428())) return false;

        LOG.info("語音靜音鍵跟大地圖同為 {}，解除語音靜音鍵", map.method_1428());
        mute.method_1422(class_3675.field_16237);
        return true;
    }

    /**
     * The move to the right side is recorded as done only once it finishes.
     */
    private static void fixXaeroCorner() {
        try {
            // A false result means Xaero is not ready: nothing is recorded, so the next tick tries
            // again.
            if (!lorvirio.map.xaero.XaeroCorner.apply()) return;
        } catch (Exception e) {
            // After an exception the corner is still recorded as fixed below, so a failing attempt
            // is not retried each tick.
            LOG.warn("Xaero 小地圖位置修正失敗", e);
        }
        config.mapCornerFixed.add("xaerominimap");
        config.save();
    }

    /** 切到下一組地圖模板。 */
    private static void cyclePreset(class_310 client) {
        // With no presets, the player is told to press the open key to save one, and nothing
        // changes.
        List<FpMapConfig.Preset> list = config.presets;
        if (list.isEmpty()) {
            client.field_1705.method_1758(
                    class_2561.method_43470("§7還沒有地圖模板，按 " + openKey.method_16007().getString() + " 開設定存一組"), false);
            return;
        }
        // Wraps around: active index 2 of 3 presets gives (2+1)%3 = 0, the first preset.
        int next = (config.activePreset() + 1) % list.size();
        var p = list.get(next);
        // The icon cache is cleared only when apply reports true; the config is saved and backends
        // refreshed either way.
        if (config.apply(p)) IconFactory.clear();
        config.save();
        refreshAllBackends();
        client.field_1705.method_1758(
                class_2561.method_43470("§e地圖模板：§f" + p.name + " §7(" + (next + 1) + "/" + list.size() + ")"), false);
    }

    /** 這個鍵是不是跟別的綁鍵（除錯鍵除外）綁在同一顆。 */
    private static boolean conflicts(class_310 client, class_304 ours) {
        // A key never conflicts with itself, with unbound keys, or with keys whose names start
        // with "key.debug."; method_1435 decides whether two bindings share a key.
        if (ours.method_1415()) return false;  // 沒綁鍵就不可能撞
        for (class_304 k : client.field_1690.field_1839) {
            if (k != ours && !k.method_1415() && !k.method_1431().startsWith("key.debug.") && k.method_1435(ours)) return true;
        }
        return false;
    }

    /**
     * 每 tick 讓後端送出待畫的變動、每 10 tick 檢查尺寸；每 20 tick 抽查一次資源包清單，
     * 變了就清物品圖示快取並讓全部後端重撈。
     */
    private static void checkResourcePacks(class_310 client) {
        // Called every tick from the tick handler, so pending backend changes are sent out each
        // tick.
        for (MapBackend b : BACKENDS) b.flush();
        // Counter trace: at 10 only tickResize runs; at 20 tickResize runs, then the pack check,
        // then the reset to 0.
        if (++packCheckTicks % 10 == 0) {
            for (MapBackend b : BACKENDS) b.tickResize();
        }
        if (packCheckTicks < 20) return;
        packCheckTicks = 0;
        // Pack ids are joined with commas into one string to compare. lastPacks starts empty, so
        // the first check refreshes everything unless the pack list is empty.
        String packs = String.join(",", client.method_1520().method_29210());
        if (packs.equals(lastPacks)) return;
        lastPacks = packs;
        IconFactory.clear();
        refreshAllBackends();
    }

    /** 隊友跟隨與資源包檢查用的 tick 計數。 */
    private static int partyTicks;

    /** 上次檢查倒數的秒數——倒數中的標記每秒重畫一次。 */
    private static long lastCountdownSec;

    private static void tickCountdowns() {
        // Wall-clock seconds, so this redraws at most once per second.
        long sec = System.currentTimeMillis() / 1000L;
        if (sec == lastCountdownSec) return;
        lastCountdownSec = sec;
        for (MarkerData m : STORE.all()) {
            // One marker with a positive expiresAt is enough for one redraw; the loop stops there.
            // A zero expiresAt means no countdown.
            if (m.expiresAt() > 0) { markAllDirty(); return; }
        }
    }

    /** 隊友標記移到隊友在本機世界裡的實際位置。 */
    private static void followTeammates(class_310 client) {
        // Moves are gathered first and written after the loop, so the store is not changed while
        // its all() result is being walked.
        List<MarkerData> moved = null;
        for (MarkerData m : STORE.all()) {
            // Only "party" markers whose id starts with "party:" qualify; substring(6) drops that
            // six-character prefix to leave the UUID text.
            if (!"party".equals(m.category()) || !m.id().startsWith("party:")) continue;
            java.util.UUID id;
            // Ids whose remainder is not a valid UUID are skipped without error.
            try { id = java.util.UUID.fromString(m.id().substring(6)); } catch (IllegalArgumentException e) { continue; }
            var p = client.field_1687.method_18470(id);
            if (p == null) continue;  // 看不到這個玩家：標記停在原地
            int x = p.method_31477(), y = p.method_31478(), z = p.method_31479();
            // Only x and z are compared, so a teammate who changes height alone does not move the
            // marker.
            if (x == m.x() && z == m.z()) continue;
            if (moved == null) moved = new ArrayList<>();
            // A copy that keeps every field except the new x, y and z from the player's block
            // position.
            moved.add(new MarkerData(m.id(), m.category(), m.kind(), m.kindName(), m.tier(), m.rarity(),
                    m.label(), x, y, z, m.icon(), m.iconPattern(), m.color(), m.highlight(), m.danger(), m.expiresAt(), m.locked()));
        }
        if (moved == null) return;
        for (MarkerData m : moved) STORE.put(m);
        // Redraws only when at least one teammate moved, because of the early return above.
        markAllDirty();
    }

    /**
     * Also called on level change, on disconnect, and by /fpmap clear and replace-mode "set"
     * messages.
     */
    static void clearAll() {
        STORE.clear();
        Waypoints.onClear();
        for (MapBackend b : BACKENDS) b.clear();
    }

    /** 開發期展示流程：依 tick 放測試標記、開關畫面、截圖並記錄。 */
    private static void devDemoTick(class_310 client) {
        // devTicks keeps counting while the dev flag is on. Steps: 200 place markers, 390 close
        // the screen, 392 and 436 toggle the gear demo, 400 and 480 screenshots, 440 settings
        // screen, 520 translation check and full map, 600 and 660 screenshots.
        devTicks++;
        // Sets field_1837 to false on every demo tick.
        client.field_1690.field_1837 = false;
        if (devTicks == 390) client.method_1507(null);
        if (devTicks == 392 || devTicks == 436) GearHud.toggleDemo();
        if (devTicks == 600) LOG.info("[devdemo] 開全螢幕後 enabled={}", config.enabled);

        if (devTicks == 200) {
            DemoMarkers.spawnAround(client);
            for (MapBackend b : BACKENDS) {
                LOG.info("[devdemo] 已放測試標記，{} 上顯示 {} 個", b.getClass().getSimpleName(), b.shownCount());
            }
        } else if (devTicks == 400 || devTicks == 480) {
            // Screenshot result messages go to the log, not to chat.
            class_318.method_1659(client.field_1697, client.method_1522(),
                    msg -> LOG.info("[devdemo] 截圖: {}", msg.getString()));
        } else if (devTicks == 440) {
            client.method_1507(new SettingsScreen(null, 0));
        } else if (devTicks == 520) {
            client.method_1507(null);
            // 檢查翻譯補完有沒有蓋上
            for (String k : new String[]{"jm.waypoint.share", "gui.xaero_open_map",
                    "gui.xaero_entity_radar_categories", "gui.xaero_on"}) {
                LOG.info("[devdemo] 翻譯覆蓋檢查: {} = {}", k, class_1074.method_4662(k));
            }
            try {
                if (JM_LOADED) {
                    // JourneyMap's full map is reached by reflection, by class and method name
                    // only; any failure is caught and logged below.
                    Class<?> ui = Class.forName("journeymap.client.ui.UIManager");
                    Object inst = ui.getField("INSTANCE").get(null);
                    ui.getMethod("getOrOpenFullscreenMap").invoke(inst);
                } else if (XAERO_WORLDMAP_LOADED) {
                    XaeroBackend.devOpenWorldMap();
                }
            } catch (Throwable e) {
                LOG.warn("[devdemo] 開全螢幕地圖失敗", e);
            }
        } else if (devTicks == 600 || devTicks == 660) {
            class_318.method_1659(client.field_1697, client.method_1522(),
                    msg -> LOG.info("[devdemo] 截圖: {}", msg.getString()));
        }
    }

    // ===== 訊息處理 =====

    static void handle(String json) {
        try {
            // The root must be a JSON object; any parse or type error anywhere in the message
            // lands in the catch below and is only logged.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A missing op becomes an empty string, which falls to the default branch and is
            // logged as unknown.
            String op = root.has("op") ? root.get("op").getAsString() : "";
            switch (op) {
                case "set" -> {
                    // With replace set, existing markers are cleared before the new list is
                    // stored, so the list becomes the full set.
                    if (root.has("replace") && root.get("replace").getAsBoolean()) clearAll();
                    JsonArray arr = root.getAsJsonArray("markers");
                    // 用包帶的伺服器時戳校正兩邊時鐘差；沒帶就不校正
                    long skew = root.has("now") ? root.get("now").getAsLong() - System.currentTimeMillis() : 0L;
                    List<MarkerData> list = new ArrayList<>(arr.size());
                    // Every marker is parsed before any is stored, so one bad entry throws and
                    // drops the whole message.
                    for (JsonElement e : arr) list.add(parse(e.getAsJsonObject(), skew));
                    apply(list);
                }
                case "clear" -> clearAll();
                case "remove" -> {
                    for (JsonElement e : root.getAsJsonArray("ids")) {
                        // Each id is removed from the store and passed to Waypoints; ids that are
                        // not there are still passed along.
                        STORE.remove(e.getAsString());
                        Waypoints.onRemove(e.getAsString());
                    }
                    // Redraws once after all removals, not once per id.
                    markAllDirty();
                }
                default -> LOG.warn("未知的標記操作: {}", op);
            }
        } catch (Exception e) {
            LOG.warn("標記封包解析失敗", e);
        }
    }

    /** 存入標記；非路標的標記記進設定，有新種類才存檔。 */
    static void apply(List<MarkerData> list) {
        boolean newType = false;
        for (MarkerData m : list) {
            STORE.put(m);
            // Waypoints are never remembered. newType collects whether any remember call reported
            // something new, so the config is saved at most once per list.
            if (!"waypoint".equals(m.category())) newType |= config.remember(m);
        }
        markAllDirty();
        if (newType) config.save();
    }

    /**
     * 把伺服器發的 JSON 解析成標記資料；缺欄位給預設值。
     * skew＝伺服器時鐘減本機時鐘，用來把 expiresAt 換算成本機時間。
     */
    private static MarkerData parse(JsonObject o, long skew) {
        // Defaults chain: category "node", kind falls back to category, and kindName later falls
        // back to kind.
        String cat = str(o, "cat", "node");
        String kind = str(o, "kind", cat);
        int tier = num(o, "tier", 0);
        int rarity = num(o, "rarity", 0);
        String pattern = str(o, "iconPattern", null);
        String icon = str(o, "icon", null);
        // An explicit icon wins; only without one is an icon built from the pattern, tier and
        // rarity.
        if (icon == null) icon = Categories.applyPattern(pattern, tier, rarity);
        // 路標：交給 Waypoints 處理，它給的圖示優先
        if ("waypoint".equals(cat)) {
            // For waypoints a non-null icon from Waypoints replaces any icon chosen above.
            String wp = Waypoints.onMarker(o, o.get("id").getAsString());
            if (wp != null) icon = wp;
        }
        // id, x and z are required: if any is missing, Gson's get returns null, the call throws,
        // and handle's catch drops the message. y defaults to 64, color to white, the flags to
        // false, and expiresAt to 0, meaning no countdown.
        return new MarkerData(
                o.get("id").getAsString(), cat, kind, str(o, "kindName", kind), tier, rarity,
                str(o, "label", ""),
                o.get("x").getAsInt(), num(o, "y", 64), o.get("z").getAsInt(),
                icon, pattern,
                num(o, "color", 0xFFFFFF),
                o.has("highlight") && o.get("highlight").getAsBoolean(),
                o.has("danger") && o.get("danger").getAsBoolean(),
                o.has("expiresAt") ? o.get("expiresAt").getAsLong() - skew : 0L,
                o.has("locked") && o.get("locked").getAsBoolean());
    }

    /**
     * Missing keys and JSON null both give the default; a value that is not numeric throws.
     */
    private static int num(JsonObject o, String key, int def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    /**
     * Same rule as num, but the default may itself be null, which parse uses to tell "icon absent"
     * apart.
     */
    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    // ===== 開發期除錯開關（JVM system property，預設關）=====
    // 寫法：-Dfpmap.devdemo=true（在 runClient 的 jvmArgs／啟動器裡加）。
    private static final boolean DEV_DEMO = Boolean.getBoolean("fpmap.devdemo");
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property
     * equals "true", ignoring case.
     */
    private static final boolean DEV_ANIM = Boolean.getBoolean("fpmap.devanim");
    private static final boolean DEV_EMOTE = Boolean.getBoolean("fpmap.devemote");
    private static final boolean DEV_LOCO = Boolean.getBoolean("fpmap.devloco");
    private static final boolean DEV_ANIMBENCH = Boolean.getBoolean("fpmap.devanimbench");
    private static final boolean DEV_FROST = Boolean.getBoolean("fpmap.devfrost");
    /**
     * Advanced only by devDemoTick, so it counts demo ticks and not game ticks.
     */
    private static int devTicks;
    private static String devLastScreen;

}
