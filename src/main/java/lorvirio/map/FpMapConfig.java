/*
 * Holds the client's map and HUD settings, which Gson reads from and writes to a JSON file in the
 * Fabric config directory. load() repairs null collections, upgrades older files step by step to
 * version 7 and clamps the zoom, while save() writes a temp file and then moves it over the real
 * one. Map marker visibility comes from three hidden-key sets: isVisible checks them directly, and
 * kindState and categoryState turn them into ON/PARTIAL/OFF states that the click handlers flip.
 * remember fills the knownKinds cache that the state methods iterate, and presets snapshot and
 * restore the visibility fields by copying the sets.
 */
package lorvirio.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * 大地圖設定與可見性狀態。可見性由 {@code hiddenCategories}/{@code hiddenKinds}/{@code hiddenCells}
 * 三個 set 決定,也是側邊欄三態燈號的來源;預設槽 = {@link #presets} 的 capture/apply。
 * 已見過的種類({@link #knownKinds})會持久化。
 *
 * <p>檔案存在客戶端 config 目錄。
 */
public final class FpMapConfig {

    public static final int MAX_PRESETS = 6;

    /** 種類的顯示資訊快取。 */
    public static final class KindInfo {
        public String category;
        public String name;
        public String iconPattern; // 圖示樣板;null 表固定 icon
        public String icon;        // 固定圖示 id;樣板種類則是樣本
        public int color;
        /** 依 tier/rarity 分格的種類。 */
        public boolean tiered;

        public KindInfo() {}

        /**
         * Builds the cache entry from a marker; a kind counts as tiered only when this marker's
         * tier is above zero, and remember may override that afterwards.
         */
        KindInfo(MarkerData m) {
            this.category = m.category();
            this.name = m.kindName();
            this.iconPattern = m.iconPattern();
            this.icon = m.icon();
            this.color = m.color();
            this.tiered = m.tier() > 0;
        }

        /** 依 tier/rarity 套用樣板;樣板沒有結果時退回固定圖示。 */
        public String iconFor(int tier, int rarity) {
            // If the pattern gives null, the fixed icon is used, so kinds without a pattern always
            // get icon.
            String p = Categories.applyPattern(iconPattern, tier, rarity);
            return p != null ? p : icon;
        }
    }

    /** 一個預設槽:可見性快照。 */
    public static final class Preset {
        public String name;
        /**
         * These defaults match the config's own defaults, enabled and icon size 34, so a preset
         * missing these fields in JSON shows the same values as a fresh config.
         */
        public boolean enabled = true;
        public boolean showLabels;
        public int iconSize = 34;
        /**
         * load still replaces these sets when the JSON holds an explicit null, because Gson writes
         * that null over the initializer.
         */
        public Set<String> hiddenCategories = new HashSet<>();
        public Set<String> hiddenKinds = new HashSet<>();
        public Set<String> hiddenCells = new HashSet<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads; both load() and save() use this single path, and save()
     * places its temp file next to it.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("lorvirio_map.json");

    /** 地圖主開關。 */
    public boolean enabled = true;
    /** false = 圖示模式,true = 顯示文字標籤。 */
    public boolean showLabels = false;
    /** 圖示大小。 */
    public int iconSize = 34;
    /** 圖示模式可選大小。 */
    public static final int[] ICON_SIZES = {24, 28, 34, 40, 48};
    /** 設定格式版本;載入時依此升級舊檔。 */
    public int version;
    /** 縮放刻數上限。 */
    public static final int MAX_ZOOM = 8;
    /** 上次鍵位衝突掃描修掉的筆數。 */
    public int keyConflictFixed;
    /** 地圖圖層設定是否已修正。 */
    public boolean jmLayerFixed;
    /** 自動分享的技能格。 */
    public int[] autoSkills = {0, 1, 2, 3, 4};

    /** 永遠不回傳 null —— 舊設定檔可能沒有這個欄位。 */
    public int[] autoSkills() {
        return autoSkills == null ? new int[0] : autoSkills;
    }
    /** 地圖搜尋命中的顏色(0xRRGGBB)。 */
    public int searchHighlight = 0x45E6FF;
    /** HUD 縮放基準高度。 */
    public int hudRefHeight = HudScale.DEFAULT_REF_HEIGHT;
    /** 物品提示改緊湊排版。 */
    public boolean compactTooltip = true;
    /** 聊天圖片開關。 */
    public boolean chatImages = true;
    /** 單張聊天圖片最多占用的聊天行數。 */
    public int chatImageRows = 5;
    /** 聊天圖片整體最大可見高度,單位為聊天行數。 */
    public int chatImageLines = 8;
    /** Quick chat buttons. */
    public List<String> emoteSlots;
    /** 客戶端插值平滑移動。 */
    public boolean smoothMovement = true;
    /** 第三人稱武器固定握法。 */
    public boolean weaponHandheld = true;
    /** 沉浸式進食。 */
    public boolean immersiveEating = true;
    /** SPA 坐姿讓位。 */
    public boolean spaYield = true;
    /** 第一人稱拖影。 */
    public boolean frostFpTrail = true;
    /** 攻擊預警。 */
    public boolean frostTelegraph = true;
    /** 武器攻擊範圍線;載入時一律重設為開啟。 */
    public boolean attackRange = true;
    /** Slam 預警。 */
    public boolean frostSlamTelegraph = true;
    /** 範圍準心。 */
    public boolean rangeCrosshair = true;
    public int frostPips = 0;
    public boolean frostReach = true;
    /** 命中時的短暫停頓。 */
    public boolean frostHitStop = true;
    /** 命中確認準心標記。 */
    public boolean frostHitMarker = true;
    /** 命中確認音效。 */
    public boolean frostHitSound = true;
    /** 畫面震動強度。 */
    public int frostShake = 50;
    /** 第一人稱視角延遲。 */
    public boolean frostFpViewLag = true;
    /** 接觸陰影。 */
    public boolean contactShadow = true;
    /** 耐久條。 */
    public boolean durabilityBar = true;
    /** 耐久條拖到的位置;-1 = 預設位置。 */
    public float durabilityBarX = -1, durabilityBarY = -1;
    /** 資訊面板。 */
    public boolean infoPanel = false;
    /** 資訊面板拖到的位置;-1 = 預設位置。 */
    public float infoPanelX = -1, infoPanelY = -1;
    /** 資訊面板比例(%)。 */
    public int infoPanelScale = 100;
    /** 資訊面板的行清單。 */
    public java.util.List<String> infoLines;
    // ── 可見性 ──────────────────────────────────────────────────────────
    /** 整類被關掉的大類。 */
    public Set<String> hiddenCategories = new HashSet<>();
    /** 被單獨關掉的種類(kindKey)。 */
    public Set<String> hiddenKinds = new HashSet<>();
    /** 被關掉的單格(cellKey)。 */
    public Set<String> hiddenCells = new HashSet<>();
    /** 折疊的側邊欄大類(預設 mob/npc)。 */
    public Set<String> collapsedCategories = new HashSet<>(Set.of("mob", "npc"));
    /** 預設槽。 */
    public List<Preset> presets = new ArrayList<>();
    /** 已見過的種類快取(kindKey → 顯示資訊),跨次啟動保留。 */
    public Map<String, KindInfo> knownKinds = new LinkedHashMap<>();

    // ── 小地圖外觀與行為 ──────────────────────────────────────────────────
    /** 是否使用自己的小地圖;null = 未設定。 */
    public Boolean ownMinimap;
    /** 展開的大類。 */
    public java.util.Set<String> expandedCategories = new java.util.HashSet<>();
    /** 圓/方:0 = 圓,1 = 方。 */
    public int mmShape;
    /** 尺寸刻數。 */
    public int mmSize = 2;
    /** 位置角落。 */
    public int mmCorner = 1;
    public java.util.Set<String> mapCornerFixed = new java.util.HashSet<>();
    /** 地圖是否隨朝向旋轉。 */
    public boolean mmRotate;
    /** 不透明度(%)。 */
    public int mmOpacity = 90;
    /** 小地圖縮放刻數(0–MAX_ZOOM)。 */
    public int mmZoom = 4;
    /** 顯示座標。 */
    public boolean mmCoords = true;
    /** 顯示地區名。 */
    public boolean mmRegion = true;
    /** 顯示區域資訊。 */
    public boolean mmZoneInfo = true;
    /** 大地圖顯示區域。 */
    public boolean fmZones = true;
    /** 洞穴中自動切換。 */
    public boolean mmCaveAuto = true;
    public boolean mmContext = true;
    /** 戰鬥時簡化小地圖。 */
    public boolean mmCombatSimplify;
    /** 開選單時隱藏小地圖。 */
    public boolean mmHideOnMenu = true;
    /** 大地圖動畫。 */
    public boolean mapAnimation = true;
    /** 大地圖掃描模式。 */
    public int mapScanMode = 1;

    /** 一個分格種類的總格數。 */
    public static final int CELL_TOTAL = 28;

    // ── 載入/儲存 ─────────────────────────────────────────────────────────

    public static FpMapConfig load() {
        // If the file is missing, control skips to the fresh defaults at the end of the method.
        if (Files.exists(FILE)) {
            try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                // fromJson returns null for an empty file; that case also falls through to the
                // defaults.
                FpMapConfig c = GSON.fromJson(r, FpMapConfig.class);
                if (c != null) {
                    // Fields absent from the JSON keep their initializers, but explicit nulls do
                    // not, so every collection the other methods iterate is rebuilt here.
                    if (c.hiddenCategories == null) c.hiddenCategories = new HashSet<>();
                    if (c.hiddenKinds == null) c.hiddenKinds = new HashSet<>();
                    if (c.hiddenCells == null) c.hiddenCells = new HashSet<>();
                    if (c.knownKinds == null) c.knownKinds = new LinkedHashMap<>();
                    if (c.presets == null) c.presets = new ArrayList<>();
                    // Presets without a name are dropped before the per-preset null repair below.
                    c.presets.removeIf(p -> p == null || p.name == null);
                    for (Preset p : c.presets) {
                        if (p.hiddenCategories == null) p.hiddenCategories = new HashSet<>();
                        if (p.hiddenKinds == null) p.hiddenKinds = new HashSet<>();
                        if (p.hiddenCells == null) p.hiddenCells = new HashSet<>();
                    }
                    if (c.collapsedCategories == null) c.collapsedCategories = new HashSet<>(Set.of("mob", "npc"));
                    // v2:舊的 iconSize=28 改成 34。
                    if (c.version < 2 && c.iconSize == 28) c.iconSize = 34;
                    // v3:標籤模式重設為關閉。
                    if (c.version < 3) c.showLabels = false;
                    // v4:清掉舊的動物種類,只留 animal:hide。
                    if (c.version < 4) {
                        // For example animal:cow is dropped from the cache while animal:hide
                        // stays; hidden kinds and cells with the prefix are all cleared, including
                        // animal:hide.
                        c.knownKinds.keySet().removeIf(k -> k.startsWith("animal:")
                                && !k.equals("animal:hide"));
                        c.hiddenKinds.removeIf(k -> k.startsWith("animal:"));
                        c.hiddenCells.removeIf(k -> k.startsWith("animal:"));
                    }
                    // v5:舊的 0–2 縮放刻數換算到新刻度。
                    if (c.version < 5) c.mmZoom = Math.max(0, Math.min(2, c.mmZoom)) * 2 + 2;
                    // Runs on every load, so a hand-edited zoom of 12 becomes 8 and -3 becomes 0.
                    c.mmZoom = Math.max(0, Math.min(MAX_ZOOM, c.mmZoom));
                    // v6:小地圖角落重設為 1。
                    if (c.version < 6) c.mmCorner = 1;
                    if (c.mapCornerFixed == null) c.mapCornerFixed = new HashSet<>();
                    // v7:舊檔關掉 attackRange 的,改成關掉各預警項;attackRange 本身一律開啟。
                    if (c.version < 7 && !c.attackRange) {
                        c.frostTelegraph = false; c.frostSlamTelegraph = false;
                        c.rangeCrosshair = false;
                    }
                    c.attackRange = true;
                    // Only the in-memory copy is stamped; the file keeps its old version until the
                    // next save(), so the upgrades above run again on each load until then.
                    c.version = 7;
                    return c;
                }
            } catch (Exception e) {
                // Any read or parse error, including malformed JSON, yields defaults; the bad file
                // stays on disk until the next save() replaces it.
                FpMapClient.LOG.warn("讀取 lorvirio_map.json 失敗，改用預設值", e);
            }
        }
        FpMapConfig fresh = new FpMapConfig();
        // A fresh config is already current, so no upgrade steps are owed.
        fresh.version = 7;
        return fresh;
    }

    /** 原子寫入:tmp → ATOMIC_MOVE,不支援時退回一般 move。 */
    public void save() {
        // The temp name is the file name plus .tmp in the same directory, so the move below stays
        // within one directory.
        Path tmp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        try {
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
            }
            try {
                // Writing fully to the temp file first means a failure during serialization leaves
                // the previous config file untouched.
                Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback replaces the file without the atomic guarantee.
                Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
            // 使用中的設定存檔後通知 RangeFxSync。
            if (this == FpMapClient.config()) RangeFxSync.report();
        } catch (Exception e) {
            // Errors are only logged, never thrown, so callers cannot tell whether the write
            // happened; the leftover temp file is removed.
            FpMapClient.LOG.warn("寫入 lorvirio_map.json 失敗", e);
            try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
        }
    }

    // ── 三態 ──────────────────────────────────────────────────────────────

    public enum State { ON, PARTIAL, OFF }

    /** 一個種類已隱藏的格數(只算存在的格)。 */
    public int hiddenCellCount(String kindKey) {
        // Tries tier 1–8 with rarity 0–4 (40 pairs) and counts only pairs Categories.cellExists
        // accepts and whose cell key is in hiddenCells.
        int n = 0;
        for (int t = 1; t <= 8; t++)
            for (int r = 0; r <= 4; r++)
                if (Categories.cellExists(t, r)
                        && hiddenCells.contains(MarkerData.cellKey(kindKey, t, r))) n++;
        return n;
    }

    /**
     * Ignores hiddenCategories and enabled; only the kind's own entry and, for tiered kinds, its
     * hidden cells matter.
     */
    public State kindState(String kindKey) {
        if (hiddenKinds.contains(kindKey)) return State.OFF;
        KindInfo k = knownKinds.get(kindKey);
        // Kinds missing from knownKinds or not tiered are ON unless listed in hiddenKinds.
        if (k != null && k.tiered) {
            int hidden = hiddenCellCount(kindKey);
            // With CELL_TOTAL 28: 0 hidden gives ON, 5 gives PARTIAL, 28 or more gives OFF.
            return hidden == 0 ? State.ON
                    : hidden >= CELL_TOTAL ? State.OFF : State.PARTIAL;
        }
        return State.ON;
    }

    /**
     * A hidden category is OFF whatever its kinds say, so its per-kind settings survive while it
     * is hidden.
     */
    public State categoryState(String category) {
        if (hiddenCategories.contains(category)) return State.OFF;
        // anyOn means some kind is not fully OFF, anyOff means some kind is not fully ON; one ON
        // kind plus one OFF kind gives PARTIAL, and a category with no known kinds gives OFF.
        boolean anyOn = false, anyOff = false;
        for (Map.Entry<String, KindInfo> e : knownKinds.entrySet()) {
            if (!e.getValue().category.equals(category)) continue;
            State s = kindState(e.getKey());
            if (s != State.OFF) anyOn = true;
            if (s != State.ON) anyOff = true;
        }
        return !anyOn ? State.OFF : anyOff ? State.PARTIAL : State.ON;
    }

    /** 種類標籤點按:全開切全關;其餘切全開。 */
    public void clickKind(String kindKey) {
        // Turning off leaves hiddenCells as it is; turning on clears every hidden cell whose key
        // starts with the kind key plus a colon, so a PARTIAL kind ends fully ON.
        if (kindState(kindKey) == State.ON) {
            hiddenKinds.add(kindKey);
        } else {
            hiddenKinds.remove(kindKey);
            hiddenCells.removeIf(c -> c.startsWith(kindKey + ":"));
        }
    }

    /** 大類標籤點按:全開切全關;其餘切全開。 */
    public void clickCategory(String category) {
        // The state is read before any change, since the branches below alter the sets it depends
        // on.
        State s = categoryState(category);
        if (s == State.ON) {
            // Hiding adds only the category key, so per-kind and per-cell entries survive and come
            // back when it is shown again.
            hiddenCategories.add(category);
        } else {
            // 取消大類隱藏後若已有種類可見就停;否則把未全開的種類都打開
            boolean wasHidden = hiddenCategories.remove(category);
            // Example: a hidden category with one kind ON and one OFF is unhidden and becomes
            // PARTIAL, so the click stops there; if every kind is still OFF, the loop turns them
            // on.
            if (wasHidden && categoryState(category) != State.OFF) return;
            // clickKind changes only the hidden sets, so calling it here does not modify the
            // knownKinds map being iterated.
            for (Map.Entry<String, KindInfo> e : knownKinds.entrySet())
                if (e.getValue().category.equals(category)
                        && kindState(e.getKey()) != State.ON) clickKind(e.getKey());
        }
    }

    /**
     * Unlike kindState, this checks the marker's exact cell key whether or not the kind is tiered.
     */
    public boolean isVisible(MarkerData m) {
        return enabled
                && !hiddenCategories.contains(m.category())
                && !hiddenKinds.contains(m.kindKey())
                && !hiddenCells.contains(m.cellKey());
    }

    /** 記住種類快取;資訊有變時回傳 true(需存檔)。 */
    public boolean remember(MarkerData m) {
        KindInfo old = knownKinds.get(m.kindKey());
        // Tiered sticks: once any marker of a kind had a tier above zero, later tier-0 markers
        // keep the kind tiered.
        boolean tiered = m.tier() > 0 || (old != null && old.tiered);
        // The icon is compared only when there is no pattern, because for pattern kinds the icon
        // is just a sample; category is not compared, so a category change alone returns false.
        if (old != null
                && Objects.equals(old.name, m.kindName())
                && Objects.equals(old.iconPattern, m.iconPattern())
                && (m.iconPattern() != null || Objects.equals(old.icon, m.icon()))
                && old.color == m.color()
                && old.tiered == tiered) return false;
        KindInfo info = new KindInfo(m);
        // The constructor set tiered from this marker alone, so the sticky value is put back here.
        info.tiered = tiered;
        knownKinds.put(m.kindKey(), info);
        return true;
    }

    // ── 預設設定 ──────────────────────────────────────────────────────────

    /** 把目前可見性存成預設。 */
    public Preset capture(String name) {
        // The name is stored as given; neither this method nor apply checks presets or
        // MAX_PRESETS.
        Preset p = new Preset();
        p.name = name;
        p.enabled = this.enabled;
        p.showLabels = this.showLabels;
        p.iconSize = this.iconSize;
        // The sets are copied so later visibility clicks do not change the stored snapshot.
        p.hiddenCategories = new HashSet<>(hiddenCategories);
        p.hiddenKinds = new HashSet<>(hiddenKinds);
        p.hiddenCells = new HashSet<>(hiddenCells);
        return p;
    }

    /** 套用預設;回傳圖示大小是否改變。 */
    public boolean apply(Preset p) {
        // Compared before the overwrite below, which would otherwise make the two values always
        // equal.
        boolean sizeChanged = this.iconSize != p.iconSize;
        this.enabled = p.enabled;
        this.showLabels = p.showLabels;
        this.iconSize = p.iconSize;
        // Copies again, so clicks after applying leave the preset itself as it was.
        this.hiddenCategories = new HashSet<>(p.hiddenCategories);
        this.hiddenKinds = new HashSet<>(p.hiddenKinds);
        this.hiddenCells = new HashSet<>(p.hiddenCells);
        return sizeChanged;
    }

    /** 目前可見性是否與預設完全吻合。 */
    public boolean matches(Preset p) {
        // Set equality ignores order; the preset's name plays no part.
        return enabled == p.enabled
                && showLabels == p.showLabels
                && iconSize == p.iconSize
                && hiddenCategories.equals(p.hiddenCategories)
                && hiddenKinds.equals(p.hiddenKinds)
                && hiddenCells.equals(p.hiddenCells);
    }

    /** 目前吻合的預設槽(無 → -1)。 */
    public int activePreset() {
        // With two identical presets the lower index wins.
        for (int i = 0; i < presets.size(); i++)
            if (matches(presets.get(i))) return i;
        return -1;
    }

    /**
     * remove returns false when the key was absent, and only then is it added, so each call flips
     * membership.
     */
    static void toggle(Set<String> set, String key) {
        if (!set.remove(key)) set.add(key);
    }
}
