/*
 * Draws server map markers on the JourneyMap minimap and fullscreen map, and hides JourneyMap's
 * own radar dots for other players. initialize stores the API, subscribes to the radar and
 * addon-button events and runs a first refreshAll. relayout asks Clusters for the items of each UI
 * and passes each one to draw, then removes overlays whose ids did not come back. shownItems
 * caches every live overlay so that draw can move it in place instead of rebuilding it. flush
 * relays out only when the zoom changes or something set dirty, and otherwise just moves minimap
 * party markers when the player changes block.
 */
package lorvirio.map;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.event.EntityRadarUpdateEvent;
import journeymap.api.v2.client.event.FullscreenDisplayEvent;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.ClientEventRegistry;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * JourneyMap 後端。
 *
 * 標記依 blockSize（螢幕像素/格）換算成格座標去散佈：minimap 約 22 像素、fullscreen 約 30 像素。
 * 隊友在 minimap 上超出範圍時由我們算貼邊位置畫進來。
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public class FpJourneyMapPlugin implements IClientPlugin, MapBackend {

    /**
     * Stays null until initialize runs, and every backend method returns early while it is null.
     */
    private IClientAPI api;
    // 滑鼠懸停的標記
    private String hovered;
    /**
     * Time of the last hover change, which the mouse-out grace period is measured against.
     */
    private long hoverChangedAt;
    // ESPUI 亮著時收起 JourneyMap 小地圖、關掉後再打開
    private static boolean hiddenForEspui;
    /**
     * A static copy so the static syncEspuiHide can reach the API without an instance; volatile
     * makes the write in initialize visible to other threads.
     */
    private static volatile IClientAPI liveApi;

    @Override
    public String getModId() {
        // Also used as the owner id for every overlay, for removeAll and for both event
        // subscriptions.
        return "lorvirio_map";
    }

    @Override
    public void initialize(IClientAPI jmApi) {
        this.api = jmApi;
        liveApi = jmApi;
        FpMapClient.addBackend(this);
        ClientEventRegistry.ENTITY_RADAR_UPDATE_EVENT.subscribe(getModId(), this::onRadar);
        ClientEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.subscribe(getModId(), this::onAddonButtons);
        FpMapClient.LOG.info("JourneyMap 插件已載入");
        // Draws right after registration, so markers appear without waiting for the first
        // markDirty.
        refreshAll();
    }

    /** 戰情室（ESPUI）亮著時收起 JourneyMap 小地圖，關了再打開。 */
    static void syncEspuiHide() {
        // A non-negative code is treated as ESPUI being on.
        boolean want = EspuiSignal.code() >= 0;
        if (want == hiddenForEspui) return;     // 狀態沒變就不碰
        // The flag is updated before the API check, so a call made before initialize still records
        // the state.
        hiddenForEspui = want;
        IClientAPI a = liveApi;
        if (a == null) return;
        try {
            a.toggleMinimap(!want);         // want=true→關小地圖；false→打開
        } catch (Throwable t) {
            FpMapClient.LOG.warn("切換 JourneyMap 小地圖失敗：{}", t.toString());
        }
    }

    /**
     * 把 JourneyMap 小地圖的「圖層」設成最底層——資訊欄就會蓋在小地圖上。只改一次（記在設定裡）。
     *
     * 走反射；任何一步對不上就只記 warn、不影響其他功能。
     */
    static void minimapLayerFirst() {
        FpMapConfig cfg = FpMapClient.config();
        // Runs only once: the flag is saved to the config and is set only after both presets
        // succeed, so a failure is retried on the next call.
        if (cfg.jmLayerFixed) return;
        try {
            Class<?> clientCls = Class.forName("journeymap.client.JourneymapClient");
            Object client = clientCls.getMethod("getInstance").invoke(null);
            // valueOf throws if the constant is missing, and the catch below turns that into a
            // warning.
            Enum<?> first = Enum.valueOf((Class<? extends Enum>) Class.forName(
                    "journeymap.client.ui.minimap.MinimapHudRenderLayer"), "First");
            // Both minimap presets are changed so the layer holds whichever preset is active; a
            // null preset is skipped.
            for (String getter : new String[]{"getMiniMapProperties1", "getMiniMapProperties2"}) {
                Object props = clientCls.getMethod(getter).invoke(client);
                if (props == null) continue;
                Object field = props.getClass().getField("hudRenderLayer").get(props);
                // hudRenderLayer is a property object, so its own set method is called
                // reflectively, and save then persists each preset.
                field.getClass().getMethod("set", Object.class).invoke(field, first);
                props.getClass().getMethod("save").invoke(props);
            }
            cfg.jmLayerFixed = true;
            cfg.save();
            FpMapClient.LOG.info("JourneyMap 小地圖圖層已改成最底層（資訊欄會蓋在小地圖上）");
        } catch (Throwable t) {
            FpMapClient.LOG.warn("改 JourneyMap 小地圖圖層失敗：{}", t.toString());
        }
    }

    /** 關掉 JourneyMap 雷達對其他玩家的顯示；隊友由我們自己的標記畫。 */
    private void onRadar(EntityRadarUpdateEvent event) {
        // Non-player radar entries are left to JourneyMap.
        if (event.getType() != EntityRadarUpdateEvent.EntityType.PLAYER) return;
        class_1297 entity = (class_1297) event.getWrappedEntity().getEntityRef().get();
        class_746 self = class_310.method_1551().field_1724;
        // Only the entry that is the same object as the field_1724 player is kept; any other
        // player is disabled, and so is an entry whose reference is null.
        if (entity != null && entity == self) return;   // 自己的箭頭留著
        event.getWrappedEntity().setDisable(true);
    }

    private void onAddonButtons(FullscreenDisplayEvent.AddonButtonDisplayEvent event) {
        ThemeButtonDisplay display = event.getThemeButtonDisplay();
        FpMapConfig cfg = FpMapClient.config();

        IThemeButton toggle = display.addThemeToggleButton(
                "【伺服器】資源與怪物標記：開", "【伺服器】資源與怪物標記：關",
                class_2960.method_60655("lorvirio_map", "textures/gui/markers.png"),
                cfg.enabled, b -> {
                    boolean on = Boolean.TRUE.equals(b.getToggled());
                    // Ignores clicks that don't change the state, which avoids a config save and a
                    // full refresh.
                    if (on == cfg.enabled) return;
                    cfg.enabled = on;
                    cfg.save();
                    // Refreshes every registered backend, not only this one, because the enabled
                    // flag is shared through the config.
                    FpMapClient.refreshAllBackends();
                });
        toggle.setTooltip(new String[]{"§6【無職鑄途 伺服器】§f資源與怪物標記",
                "§7顯示附近的採集節點、採集精靈、區域生物、怪物與首領",
                "§7點一下開／關"});

        IThemeButton settings = display.addThemeButton(
                "【伺服器】標記設定",
                class_2960.method_60655("lorvirio_map", "textures/gui/settings.png"),
                b -> class_310.method_1551().method_1507(new FpMapScreen(event.getFullscreen().getScreen())));
        settings.setTooltip(new String[]{"§6【無職鑄途 伺服器】§f標記設定",
                "§7選擇要顯示哪些資源、T 階與稀有度",
                "§7也可以在遊戲中按 " + FpMapClient.openKeyName() + " 開啟"});
    }

    // === MapBackend 介面：全部委派給 JourneyMap API ===

    @Override
    public void refreshAll() {
        if (api == null) return;
        // Removes every overlay owned by this mod and then empties the cache, so draw creates
        // fresh overlays instead of updating ones the API no longer shows.
        api.removeAll(getModId());
        shownItems.clear();
        relayout();
    }

    // === 散佈佈局 ===

    private static final Context.UI[] UIS = {Context.UI.Minimap, Context.UI.Fullscreen};

    /** 一個已顯示中的 overlay；struct 是除了座標以外會逼出重設的東西。 */
    private static final class Shown {
        final MarkerOverlay overlay;
        final String struct;
        /**
         * The only mutable part, because a position change updates the existing overlay.
         */
        String pos;
        Shown(MarkerOverlay overlay, String struct, String pos) {
            this.overlay = overlay; this.struct = struct; this.pos = pos;
        }
    }

    /**
     * Overlays currently shown, keyed by MapItem id and replaced whenever their struct string
     * changes.
     */
    private final Map<String, Shown> shownItems = new HashMap<>();
    /** 上次佈局時的方塊尺寸（minimap、fullscreen）；縮放一變就重排一次。 */
    private final double[] lastBlockSize = new double[UIS.length];
    /** 有東西變了 → 下次 flush 重排。 */
    private boolean dirty = true;

    @Override
    public void markDirty() { dirty = true; }

    /**
     * 縮放變了或標了 dirty 就整批重排；否則只在玩家換格時重綁 minimap 上的隊友標記。
     */
    @Override
    public void flush() {
        if (api == null) return;
        for (int i = 0; i < UIS.length; i++) {
            double bs = blockSize(UIS[i]);
            // Exact comparison, so any zoom step (for example 2 to 4 px per block) forces a full
            // relayout and rescales the spread.
            if (bs != lastBlockSize[i]) { lastBlockSize[i] = bs; dirty = true; }
        }
        if (dirty) {                          // 重整／hover／縮放／資料變了：整批重排
            relayout();
            return;
        }
        // 日常：只看玩家換沒換格，換了才重綁 minimap 上的隊友（貼邊位置跟著變）
        class_746 p = class_310.method_1551().field_1724;
        class_638 level = class_310.method_1551().field_1687;
        // Without party markers there is nothing that depends on the player's position.
        if (p == null || level == null || partyItems.isEmpty()) return;
        // The player's block position packed into a long, so two positions are compared as two
        // numbers.
        long here = p.method_24515().method_10063();
        if (here == lastPlayerPos) return;
        lastPlayerPos = here;
        // Each draw call reuses the cached overlay and only moves it if the quantized position
        // changed.
        for (MapItem it : partyItems) draw(it, Context.UI.Minimap, level.method_27983());
    }

    /** minimap 上的隊友標記；玩家換格時重綁。 */
    private List<MapItem> partyItems = List.of();
    /**
     * MIN_VALUE acts as "no position yet", so the first check always counts as a move.
     */
    private long lastPlayerPos = Long.MIN_VALUE;

    @Override
    public void clear() {
        if (api != null) api.removeAll(getModId());
        shownItems.clear();
        // Marks dirty so the next flush rebuilds everything from scratch.
        dirty = true;
    }

    @Override
    public int shownCount() { return shownItems.size(); }

    @Override
    public boolean leftClickOnly() {
        return true;
    }

    @Override
    public boolean isFullscreen(class_437 screen) {
        // Any screen implementing IFullscreen counts.
        return screen instanceof IFullscreen;
    }

    /** 該介面現在一個方塊幾個螢幕像素；讀不到就當 1。 */
    private double blockSize(Context.UI ui) {
        try {
            UIState st = api.getUIState(ui);
            // The negated comparison also rejects NaN, and 1.0 keeps the division in buildItems
            // finite.
            if (st == null || !(st.blockSize > 0)) return 1.0;
            return st.blockSize;
        } catch (RuntimeException ignored) {
            return 1.0;
        }
    }

    /** 標記超出小地圖範圍時，算出貼在邊緣內側的格座標；不用貼或讀不到範圍就回 null。 */
    private double[] pinToEdge(double x, double z, int size) {
        JmView v = JmView.read();
        if (v == null) return null;
        // 半徑扣掉半個圖示加一點邊距，換算成格
        double r = v.radiusPx() / v.pxPerBlock() - (size / 2.0 + 3.0) / v.pxPerBlock();
        // Below one block the map is too small to pin anything.
        if (r <= 1.0) return null;
        double dx = x - v.cx();
        double dz = z - v.cz();
        double d = Math.hypot(dx, dz);
        if (d <= r) return null;
        // Scales the offset down to radius r along the same direction; with dx 60, dz 80 and r
        // 44.5 the marker sits at center + (26.7, 35.6).
        return new double[]{v.cx() + dx / d * r, v.cz() + dz / d * r};
    }

    /** 用反射讀 JourneyMap 小地圖的中心、半徑（像素）與每格像素；失敗一次後就不再試。 */
    private record JmView(double cx, double cz, double radiusPx, double pxPerBlock) {
        private static Field rendererField;
        private static Field viewPortField;
        private static Method centerX;
        private static Method centerZ;
        private static Method pixelOf;
        /**
         * Set on the first failure and never reset, so a broken lookup is logged once and never
         * retried.
         */
        private static boolean broken;

        static JmView read() {
            if (broken) return null;
            try {
                // The reflective handles are looked up once and then reused.
                if (rendererField == null) {
                    rendererField = Class.forName("journeymap.client.ui.minimap.MiniMap")
                            .getDeclaredField("mapRenderer");
                    rendererField.setAccessible(true);
                    Class<?> rc = Class.forName("journeymap.client.render.map.MapRenderer");
                    viewPortField = rc.getDeclaredField("viewPortBounds");
                    viewPortField.setAccessible(true);
                    centerX = rc.getMethod("getCenterBlockX");
                    centerZ = rc.getMethod("getCenterBlockZ");
                    pixelOf = rc.getMethod("getBlockPixelInGrid", double.class, double.class);
                }
                // mapRenderer is read as a static field, and it is null while no minimap renderer
                // exists.
                Object r = rendererField.get(null);
                if (r == null) return null;
                Rectangle2D.Double vp = (Rectangle2D.Double) viewPortField.get(r);
                if (vp == null || vp.width <= 0.0 || vp.height <= 0.0) return null;
                double cx = (Double) centerX.invoke(r);
                double cz = (Double) centerZ.invoke(r);
                // 量 100 格的像素距離得出每格像素
                Point2D.Double p0 = (Point2D.Double) pixelOf.invoke(r, cx, cz);
                Point2D.Double p1 = (Point2D.Double) pixelOf.invoke(r, cx + 100.0, cz);
                // Example: p0 at x 50 and p1 at x 250 give 200 px over 100 blocks, so 2 px per
                // block.
                double ppb = Math.hypot(p1.x - p0.x, p1.y - p0.y) / 100.0;
                // Rejects zero and NaN, either of which would break the division in pinToEdge.
                if (!(ppb > 0.0)) return null;
                // The radius is half the shorter side, so pinned markers stay inside a non-square
                // viewport.
                return new JmView(cx, cz, Math.min(vp.width, vp.height) / 2.0, ppb);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                broken = true;
                FpMapClient.LOG.warn("讀不到 JourneyMap 小地圖範圍，隊友不釘邊框", e);
                return null;
            }
        }
    }

    /**
     * 算出該介面的標記散佈：掉落在 minimap 約散 22 像素、fullscreen 約散 30 像素，換算成格後交給 Clusters。
     */
    private List<MapItem> buildItems(Context.UI ui) {
        // Example: a fullscreen block size of 3 gives a 30 / 3 = 10-block spread, and a minimap
        // block size of 2 gives 11 blocks.
        double px = ui == Context.UI.Minimap ? 22.0 : 30.0;
        return Clusters.build(ui.name() + "|", px / blockSize(ui));
    }

    /** 把每個 MapItem 畫到各介面，並清掉不再出現的標記。 */
    private void relayout() {
        // Cleared first, so even an early return leaves the backend clean until something marks it
        // again.
        dirty = false;
        if (api == null) return;
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;

        // The ids from both UIs are collected before any overlay is removed, so an id is dropped
        // only when neither UI produced it.
        Set<String> keep = new HashSet<>();
        List<MapItem> party = new ArrayList<>();
        for (Context.UI ui : UIS) {
            for (MapItem it : buildItems(ui)) {
                keep.add(it.id());
                draw(it, ui, level.method_27983());
                // minimap 上的隊友記下來，玩家換格時重綁
                if (ui == Context.UI.Minimap && "party".equals(it.rep().category())) party.add(it);
            }
        }
        // Replaced as a whole, so flush only ever rebinds party items from the latest layout.
        partyItems = party;
        Iterator<Map.Entry<String, Shown>> iter = shownItems.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Shown> e = iter.next();
            if (keep.contains(e.getKey())) continue;
            // Stale ids are removed from the API and then from the cache through the iterator,
            // which avoids a ConcurrentModificationException.
            api.remove(e.getValue().overlay);   // 消失的標記清乾淨
            iter.remove();
        }
    }

    private void draw(MapItem it, Context.UI ui, class_5321<class_1937> dim) {
        MarkerData m = it.rep();
        boolean fullscreen = ui == Context.UI.Fullscreen;
        // Hover exists only on the fullscreen map, because only fullscreen overlays get a
        // listener.
        boolean hover = fullscreen && it.id().equals(hovered);
        int size = Clusters.size(it, fullscreen, hover);
        boolean showLabel = Clusters.showLabel(it, fullscreen, hover);
        String text = Clusters.labelText(it, hover);
        // Any change in label visibility, label text, hover, tracking or size makes this string
        // differ, and draw then rebuilds the overlay.
        String struct = showLabel + "|" + (showLabel ? text : "") + "|" + hover
            + "|" + Clusters.isTracked(it) + "|" + size;

        // 位置精度縮到 2 格：同一格位置不動就不重綁。
        // 隊友標記在 minimap 超出範圍時釘到邊緣。
        double x = it.x(), z = it.z();
        if (!fullscreen && "party".equals(m.category())) {
            double[] pin = pinToEdge(x, z, size);
            if (pin != null) { x = pin[0]; z = pin[1]; }
        }
        // Floors to even blocks: x −3.4 becomes −4 and x 5.9 becomes 4, so small moves inside the
        // same 2-block cell don't rebind.
        int qx = (int) Math.floor(x / 2.0) * 2, qz = (int) Math.floor(z / 2.0) * 2;
        // Icon, tier, rarity, danger and count are part of the key too, so a change in any of them
        // updates the icon in place.
        String pos = qx + "," + qz + "," + m.icon() + "," + m.tier() + "," + m.rarity()
            + "," + m.danger() + "," + it.count();

        // The overlay point uses the unquantized and possibly pinned coordinates; quantizing only
        // decides when to update.
        class_2338 point = class_2338.method_49637(x, m.y(), z);
        MapImage image = JmIcons.mapImage(m.category(), m.icon(), m.tier(), m.rarity(),
            m.color(), m.danger(), size, it.count() > 1 ? it.count() : 0);

        Shown cur = shownItems.get(it.id());
        if (cur != null && cur.struct.equals(struct)) {
            // Same structure and same position: nothing to do.
            if (!cur.pos.equals(pos)) {
                cur.overlay.setPoint(point);
                cur.overlay.setIcon(image);
                // 光改 point/icon 不夠，flagForRerender 逼它用新值重做
                cur.overlay.flagForRerender();
                cur.pos = pos;
            }
            return;
        }
        if (cur != null) api.remove(cur.overlay);   // 結構變了（標籤、hover、追蹤、尺寸）：拆掉重畫

        MarkerOverlay o = new MarkerOverlay(getModId(), point, image);
        o.setDimension(dim);
        // Each overlay belongs to a single UI, so minimap and fullscreen each get their own copy.
        o.setActiveUIs(new Context.UI[]{ui});
        if (showLabel) {
            o.setLabel(text);
            o.setTextProperties(new TextProperties()
                .setColor(Clusters.labelColor(it))
                .setScale((hover ? 2.0f : 1.6f) * Clusters.labelScale(it))
                .setOffsetY(size / 2 + 3)        // 掛在圖示底緣下
                .setBackgroundOpacity(0.5f)      // 半透明深底
                .setActiveUIs(new Context.UI[]{ui}));
        }
        o.setDisplayOrder(Clusters.order(it, hover));

        if (fullscreen) o.setOverlayListener(hoverListener(it.id()));
        try {
            api.show(o);
            // The overlay is cached only after show succeeds; on failure the entry is dropped,
            // since any old overlay was already removed above.
            shownItems.put(it.id(), new Shown(o, struct, pos));
        } catch (Exception e) {
            FpMapClient.LOG.warn("顯示標記失敗: {}", it.id(), e);
            shownItems.remove(it.id());
        }
    }

    /**
     * fullscreen 的懸停偵測：用 MouseMove 設定、用 MouseOut 清除；剛換懸停 250 毫秒內的 MouseOut 不清。
     */
    private IOverlayListener hoverListener(String itemId) {
        return new IOverlayListener() {
            @Override public void onMouseMove(UIState uiState, Point2D.Double pos, class_2338 blockPos) {
                setHovered(itemId);
            }
            @Override public void onMouseOut(UIState uiState, Point2D.Double pos, class_2338 blockPos) {
                // Example: if hover switched at t and a mouse-out arrives at t + 100 ms it is
                // ignored, so the rebuilt overlay doesn't clear its own hover.
                if (itemId.equals(hovered) && System.currentTimeMillis() - hoverChangedAt > 250) {
                    setHovered(null);
                }
            }
        };
    }

    private void setHovered(String id) {
        // A repeated MouseMove on the same marker changes nothing and doesn't force a relayout.
        if (Objects.equals(id, hovered)) return;
        hovered = id;
        hoverChangedAt = System.currentTimeMillis();
        dirty = true;               // hover 變了就重排
    }

    /** 目前懸停的標記。只有 fullscreen 才有，沒有就回 null。 */
    @Override
    public MapItem hovered() {
        if (hovered == null || api == null) return null;
        // Rebuilds the fullscreen item list on every call and searches it for the hovered id.
        for (MapItem i : buildItems(Context.UI.Fullscreen)) {
            if (i.id().equals(hovered)) return i;
        }
        return null;
    }

    /** resize 一發生就重算。 */
    @Override
    public void tickResize() {
        if (api == null) return;
        // 目前畫面不是 JourneyMap 全螢幕地圖 → 清懸停
        if (hovered != null && !isFullscreen(class_310.method_1551().field_1755)) hovered = null;
        dirty = true;
        // Runs at once, so the new block sizes are read and the relayout happens in the same tick.
        flush();
    }
}
