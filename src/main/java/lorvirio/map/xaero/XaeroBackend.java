/*
 * Caches the clustered map items for each map kind, keyed on a data version and a cluster radius
 * rounded to quarters, and tracks which item the pointer is over using a frame counter. Calls to
 * markDirty, clear, refreshAll and tickResize bump the version, so both caches rebuild on the next
 * items call. A hover report stays valid for the frame it was made in and the one after, as
 * counted by beginFrame. flush keeps trying to attach the minimap and world-map layers every
 * twentieth call until each one is attached or has failed, and decorateFullscreen adds a toggle
 * and a settings button to the Xaero world-map screen.
 */
package lorvirio.map.xaero;

import lorvirio.map.Clusters;
import lorvirio.map.FpMapClient;
import lorvirio.map.MapBackend;
import lorvirio.map.MapItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Xaero 後端：快取打包後的點、追蹤 hover、把小地圖與世界地圖的 layer 掛上去，
 * 並在全螢幕世界地圖加上按鈕。決策全在 {@link Clusters}。
 */
public final class XaeroBackend implements MapBackend {

    /**
     * Per-map cache state; one instance serves the minimap and one the fullscreen map, so their
     * different radii never evict each other's list.
     */
    private static final class Cache {
        /** -1：尚未建過，第一次 items() 一定重建。 */
        int version = -1;
        double radius = -1;
        List<MapItem> items = List.of();
        /** 上次 layer 回報的點數。 */
        int shown;
    }
    private final Cache miniCache = new Cache();
    private final Cache fullCache = new Cache();

    /** 最後回報的 hover 點與回報當時的幀號；只在這幀或上一幀內有效。 */
    private MapItem hovered;
    private long hoveredFrame;
    private long frame;

    private boolean minimapReady;
    private boolean worldMapReady;
    private int registerTries;

    /** 資料版本號，變了就讓快取在下次 items() 時重建。 */
    private int version;

    private final boolean minimapMod;
    private final boolean worldMapMod;

    public XaeroBackend(boolean minimapMod, boolean worldMapMod) {
        this.minimapMod = minimapMod;
        this.worldMapMod = worldMapMod;
    }

    /** 打包後的點，每種地圖一份、版本或縮放變了才重做。radius 量化到 0.25。 */
    List<MapItem> items(boolean fullscreen, double clusterRadius) {
        Cache c = fullscreen ? fullCache : miniCache;
        // Rounds to the nearest quarter so small zoom changes reuse the cache: 2.6 gives
        // round(10.4)=10, which is 2.5, and 2.65 gives round(10.6)=11, which is 2.75.
        double radius = Math.round(clusterRadius * 4) / 4.0;
        // A version bump or a different radius triggers a rebuild; the exact != on doubles is
        // reliable because every stored radius comes from the same quarter rounding.
        if (c.version != version || c.radius != radius) {
            // 複製成可變清單再排序
            List<MapItem> list = new ArrayList<>(Clusters.build(fullscreen ? "full|" : "mini|", radius));
            // Items are sorted ascending by Clusters.order with the flag false, and the layers
            // hand them out in this list order.
            list.sort(Comparator.comparingInt(it -> Clusters.order(it, false)));
            c.items = list;
            c.version = version;
            c.radius = radius;
        }
        // Returns the cached list itself, so the same instance comes back on every call until the
        // next rebuild; callers should not modify it.
        return c.items;
    }

    /** 由各 layer 回報這輪交出了幾個點。 */
    void countShown(boolean fullscreen, int n) {
        (fullscreen ? fullCache : miniCache).shown = n;
    }

    // ---- 逐幀 hover 狀態 ----

    /** 推進幀號。 */
    void beginFrame() { frame++; }

    /** 回報這幀被指到的點。 */
    void reportHovered(MapItem it) {
        // The stored item is replaced only when the id differs, so repeated reports with the same
        // id keep the first instance, while the frame stamp is refreshed either way.
        if (hovered == null || !hovered.id().equals(it.id())) hovered = it;
        hoveredFrame = frame;
    }

    boolean isHovered(MapItem it) {
        // Passes for the current or the previous frame: with frame=10, a hoveredFrame of 9 or 10
        // passes and 8 fails; the match is by id, not by identity.
        return hovered != null && hoveredFrame >= frame - 1 && hovered.id().equals(it.id());
    }

    /** 這幀或上一幀被指到的點（沒有就 null）。 */
    @Override
    public MapItem hovered() {
        return hovered != null && hoveredFrame >= frame - 1 ? hovered : null;
    }
    /** 資料變了；下次 items() 會重打包。 */
    @Override
    public void markDirty() { version++; }

    /** 把還沒掛上的地圖 layer 掛上去。 */
    @Override
    public void flush() {
        // Returns at once when each installed map mod already has its layer attached; a mod that
        // is not installed counts as done.
        if ((!minimapMod || minimapReady) && (!worldMapMod || worldMapReady)) return;
        // The counter also increases on skipped calls, and the very first call tries at once
        // because 0 % 20 is 0.
        if (registerTries++ % 20 != 0) return; // 每 20 次呼叫才試一次
        // Each map is tried on its own; a false result leaves that map pending for the next
        // attempt.
        if (minimapMod && !minimapReady) minimapReady = tryRegister(true);
        if (worldMapMod && !worldMapReady) worldMapReady = tryRegister(false);
    }

    private boolean tryRegister(boolean minimap) {
        try {
            // A false result means Xaero is not ready yet, and it keeps flush retrying.
            boolean ok = minimap ? XaeroMinimapLayer.register(this) : XaeroWorldMapLayer.register(this);
            if (ok) FpMapClient.LOG.info("已掛上 Xaero {}", minimap ? "小地圖" : "世界地圖");
            return ok;
        } catch (Throwable t) {
            FpMapClient.LOG.warn("掛上 Xaero {} 失敗，這個地圖不會顯示標記", minimap ? "小地圖" : "世界地圖", t);
            return true; // 失敗就不再重試
        }
    }

    /** 版面變了：重建快取，不在全螢幕地圖時清掉 hover。 */
    @Override
    public void tickResize() {
        version++;
        // Hover is cleared unless the screen value passed to isFullscreen is the Xaero world-map
        // screen.
        if (hovered != null && !isFullscreen(net.minecraft.class_310.method_1551().field_1755)) {
            hovered = null;
        }
    }

    /**
     * Unlike refreshAll, this also drops the hover at once.
     */
    @Override
    public void clear() { version++; hovered = null; }

    @Override
    public void refreshAll() { version++; }

    /** 只有 Xaero 世界地圖的全螢幕頁面才算。 */
    @Override
    public boolean isFullscreen(net.minecraft.class_437 screen) { return worldMapMod && screen instanceof xaero.map.gui.GuiMap; }

    /**
     * 全螢幕世界地圖右上角疊兩顆按鈕：「伺服器標記」開關（直接改 FpMapConfig.enabled 並存檔）與
     * 「伺服器標記設定」（開設定面板）。
     */
    @Override
    public void decorateFullscreen(net.minecraft.class_437 screen) {
        var font = net.minecraft.class_310.method_1551().field_1772;
        var cfg = FpMapClient.config();
        int h = 16;
        // Both buttons are right-aligned 4 pixels in from the screen width and are 16 high,
        // stacked with a 2-pixel gap: the toggle at y=4 and the settings button at y=22.
        int right = screen.field_22789 - 4;
        int y = 4;
        // 寬度取開、關兩種文字較寬者，切換時按鈕不會變寬變窄
        int w1 = Math.max(
                font.method_27525(toggleText(true)),
                font.method_27525(toggleText(false))) + 10;
        // The click handler flips and saves the config, relabels this same button, and then calls
        // refreshAllBackends.
        var toggle = net.minecraft.class_4185.method_46430(toggleText(cfg.enabled), b -> {
                    cfg.enabled = !cfg.enabled; cfg.save();
                    b.method_25355(toggleText(cfg.enabled));
                    FpMapClient.refreshAllBackends();
                })
                .method_46434(right - w1, y, w1, h)
                .method_46436(net.minecraft.class_7919.method_47407(net.minecraft.class_2561.method_43470(
                        "§6【無職鑄途 伺服器】§f資源與怪物標記\n§7顯示附近的採集節點、採集精靈、區域生物、怪物與首領\n§7點一下開／關")))
                .method_46431();
        // The settings button's width is its own label width plus 10 of padding, matching the
        // padding used for the toggle.
        int w2 = font.method_27525(net.minecraft.class_2561.method_43470(
                "【伺服器】標記設定")) + 10;
        var settings = net.minecraft.class_4185.method_46430(
                net.minecraft.class_2561.method_43470("【伺服器】標記設定"),
                b -> net.minecraft.class_310.method_1551().method_1507(
                        new lorvirio.map.FpMapScreen(screen)))
                .method_46434(right - w2, y + h + 2, w2, h)
                .method_46436(net.minecraft.class_7919.method_47407(net.minecraft.class_2561.method_43470(
                        "§6【無職鑄途 伺服器】§f標記設定\n§7選擇要顯示哪些資源、T 階與稀有度\n§7也可以在遊戲中按 " + lorvirio.map.FpMapClient.openKeyName() + " 開啟")))
                .method_46431();
        // Each call appends two new buttons to the list that Fabric's Screens helper returns for
        // this screen.
        java.util.List<net.minecraft.class_339> buttons = net.fabricmc.fabric.api.client.screen.v1.Screens.getButtons(screen);
        buttons.add(toggle);
        buttons.add(settings);
    }

    /** 按鈕文字帶目前狀態。 */
    private static net.minecraft.class_2561 toggleText(boolean on) {
        // The same two strings are measured in decorateFullscreen to fix the toggle's width.
        return net.minecraft.class_2561.method_43470(on ? "【伺服器】標記：開" : "【伺服器】標記：關");
    }

    // 兩種地圖上次回報的點數總和。
    @Override
    public int shownCount() { return miniCache.shown + fullCache.shown; }

    /** 開發用：直接開世界地圖。 */
    public static void devOpenWorldMap() {
        XaeroWorldMapLayer.devOpen();
    }

}
