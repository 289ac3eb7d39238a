/*
 * Syncs client-side waypoints and marker tracking with the server over one custom payload that
 * carries a JSON string in both directions. Outgoing actions build an object with base and go
 * through send, which drops it when the channel cannot send. Incoming JSON goes to onServer, which
 * updates the volatile session fields from "state" and "result" ops. The marker store callbacks
 * onMarker, onRemove and onClear keep EXTRA keyed by marker id and keep the local tracked
 * destination in step. Joining and disconnecting both run reset, and a tick handler sends one
 * hello per session. Marker tracking is optimistic: trackMarker records a pending id, then state
 * or result confirm it, resend it once, or roll it back.
 */
package lorvirio.map.own;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lorvirio.map.FpMapClient;
import lorvirio.map.MarkerData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class Waypoints {

    /** 圖標 key / 中文名 / 顏色名 / 顏色，各以索引對應（iconPath 產出 `fpwp:<iconIdx>:<colorIdx>`）。 */
    public static final String[] ICON_KEYS  = {"flag", "star", "tent", "pick", "sword", "chest", "skull", "ask"};
    /**
     * Shares its index with ICON_KEYS, and clampIcon bounds indices by ICON_KEYS' length.
     */
    public static final String[] ICON_NAMES = {"旗幟", "星號", "營地", "採集", "戰鬥", "寶物", "危險", "待查"};
    public static final String[] COLOR_NAMES = {"象牙", "檸黃", "蜜橘", "天青", "湖綠", "森綠", "紫紅", "酒紅"};
    /**
     * Indexed like COLOR_NAMES; clampColor bounds indices by this array's length.
     */
    public static final int[]    COLOR_RGB  = {0xE9E4D6, 0xE8E07A, 0xF2B98A, 0x9CC8E8, 0x6FB8A8, 0x4E8A5A, 0xC06898, 0xA8506A};
    /** 快速建點預設名稱。 */
    public static final String[] PRESETS = {"礦點", "木材", "獸皮", "纖維", "石材", "首領", "集合", "傳送門"};
    /** 自訂標記名長上限。 */
    public static final int MAX_NAME = 12;
    /** 動態追蹤線顏色 #7FE0FF / 描邊 #0E2630。 */
    public static final int TRACK_RGB = 0x7FE0FF;
    public static final int TRACK_EDGE_RGB = 0x0E2630;

    /** 伺服器給的路標附加資料（圖標/顏色/旗標）。 */
    public record Extra(int id, int icon, int color, boolean own, boolean shared,
                        boolean tracked, boolean readOnly, boolean rally, boolean yUnknown) {}

    /** markerId → 伺服器附加資料；非路標的標記無此條。 */
    private static final Map<String, Extra> EXTRA = new ConcurrentHashMap<>();
    /** 路標狀態 + 限額/封鎖說明（op:"state" / "result" 更新）。 */
    private static volatile boolean gotState;     // 已收過第一個 state
    /**
     * count and limit are overwritten by every state message, and num turns a missing field into
     * 0.
     */
    private static volatile int count;
    private static volatile int limit;            // 0 = 尚未收到
    private static volatile boolean tutorial;     // 伺服器標示的新手教程鎖定
    private static volatile boolean enabled = true; // false = 伺服器關閉此功能
    private static volatile String blocked = null; // 非 null = 伺服器給的封鎖說明
    private static volatile boolean markerSync;        // 本段 session 至少收過一次 state.mtrack
    private static volatile String serverMarker;       // 伺服器認定本人正追哪個一般標記 id（null=無）
    private static volatile String pendingMarker;      // 剛送 track 指令、尚未收到 result 的 markerId
    /**
     * Time of the last track-on request; reconcileMarkerTrack waits 3000 ms from here before
     * resending.
     */
    private static volatile long pendingAt;
    /**
     * Cleared whenever applyMarkerTrack accepts a new marker. It is also set when a failed result
     * rolls back tracking, so reconcile will not push that id again.
     */
    private static volatile String resentMarker;       // 本段已補推過的 markerId（防重複補推）
    private static volatile String lastMsg;            // 上一次 result 的訊息
    /**
     * lastOk is never reset. It only matters while lastMsg is non-null, and reset nulls lastMsg.
     */
    private static volatile boolean lastOk;
    private static volatile long lastMsgAt;            // 收到 result 的時刻（訊息只在此後 4 秒內提供）
    /** dev 單機模式：無伺服器時在本地直接套用追蹤。 */
    public static boolean dev;

    private Waypoints() {}

    /** dev 用：直接餵伺服器下行 JSON（不經封包）。 */
    public static void devServer(String j) { onServer(j); }

    /**
     * The same TYPE and CODEC are registered for both directions, so every op shares one channel.
     * JOIN and DISCONNECT both schedule reset through c.execute.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(Payload.TYPE, Payload.CODEC);
        PayloadTypeRegistry.playC2S().register(Payload.TYPE, Payload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(Payload.TYPE,
                (payload, ctx) -> onServer(payload.json()));
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> c.execute(Waypoints::reset));
        // 每段 session（DISCONNECT 重置）在網路通道可用時送一次 hello。
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // This check runs every client tick. reset clears helloSent, so exactly one hello goes
            // out per session, on the first tick after the channel can send.
            if (!helloSent && mc.method_1562() != null
                    && ClientPlayNetworking.canSend(Payload.TYPE)) {
                helloSent = true;
                send(base("hello"));
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(Waypoints::reset));
        WaypointRender.register();
    }

    private static volatile boolean helloSent;

    /** 換段 session 清掉伺服器暫態（附加資料/狀態），免上段資料殘留到新段。 */
    private static void reset() {
        // lastOk, lastMsgAt and pendingAt are left alone because nulling lastMsg and pendingMarker
        // makes them unread. dev also survives a reset.
        helloSent = false;
        EXTRA.clear();
        gotState = false; limit = 0; count = 0; tutorial = false; enabled = true; blocked = null;
        lastMsg = null;
        markerSync = false; serverMarker = null; pendingMarker = null; resentMarker = null; itemTrack = null;
    }

    // ===== 物品追蹤（伺服器 `itrack`）=====
    /** 本人正追哪個物品（伺服器回傳的顯示名）；null=未追。對應標記名 = "◎ {此名}"。 */
    private static volatile String itemTrack;
    /** 目前追蹤的物品顯示名；無則 null。 */
    public static String itemTrack() { return itemTrack; }

    /** 此標記是否為物品追蹤那顆（高亮且名稱 = "◎ "+itemTrack）。 */
    public static boolean isItemTrackMarker(MarkerData m) {
        // Reads the volatile once, so the null check and the label comparison use the same value.
        // For example, itemTrack "Iron" matches a highlighted marker labelled "◎ Iron".
        String it = itemTrack;
        return it != null && m != null && m.highlight() && ("◎ " + it).equals(m.label());
    }

    /** 停止物品追蹤：清本地狀態並通知伺服器（dev 且無法送封包時只清本地）。 */
    public static void stopItemTrack() {
        // Nothing is tracked, so no packet is sent. Local state is cleared before sending, so it
        // clears even when send drops the packet.
        if (itemTrack == null) return;
        itemTrack = null;
        if (dev && !ClientPlayNetworking.canSend(Payload.TYPE)) return;
        JsonObject o = base("itemtrack");
        o.addProperty("on", false);
        send(o);
    }

    /** 可送路標封包（或 dev 模式）且伺服器未關閉此功能。 */
    public static boolean available() { return (dev || ClientPlayNetworking.canSend(Payload.TYPE)) && enabled; }

    /**
     * Membership in EXTRA is what makes a marker a waypoint. onMarker adds entries and onRemove
     * and onClear remove them.
     */
    public static boolean isWaypoint(String markerId) { return markerId != null && EXTRA.containsKey(markerId); }
    public static Extra extra(String markerId) { return markerId == null ? null : EXTRA.get(markerId); }
    /** 伺服器是否標示此路標為目前的動態追蹤點。 */
    public static boolean serverTracked(String markerId) { Extra e = extra(markerId); return e != null && e.tracked(); }
    public static int count() { return count; }
    public static int limit() { return limit; }
    public static boolean gotState() { return gotState; }
    public static boolean tutorialLocked() { return tutorial; }
    /** 非 null = 伺服器給的封鎖說明。 */
    public static String blocked() { return blocked; }
    /** 最近一次 result 的訊息；只在收到後 4 秒內有值。 */
    public static String recentMessage() {
        // Example: with lastMsgAt = 10000, the message is returned at 13999 and null from 14000
        // on.
        if (lastMsg == null || System.currentTimeMillis() - lastMsgAt >= 4000) return null;
        return lastMsg;
    }
    /** 最近一次 result 是否成功，供設色。 */
    public static boolean recentOk() { return lastOk; }

    /** 集合點以外的自訂標記數量。 */
    public static int personalCount() {
        // Walks the whole store on every call. The id "rally" is excluded, and markers without an
        // EXTRA entry are not counted.
        int n = 0;
        for (MarkerData m : FpMapClient.store().all())
            if (!"rally".equals(m.id()) && EXTRA.containsKey(m.id())) n++;
        return n;
    }

    /** 列表用：集合點置頂，再列其餘自訂標記。 */
    public static List<MarkerData> markers() {
        // Two passes over the same collection put the rally entry first. The other entries keep
        // the store's iteration order.
        List<MarkerData> out = new ArrayList<>();
        Collection<MarkerData> all = FpMapClient.store().all();
        for (MarkerData m : all) if ("rally".equals(m.id()) && EXTRA.containsKey(m.id())) out.add(m);
        for (MarkerData m : all) if (!"rally".equals(m.id()) && EXTRA.containsKey(m.id())) out.add(m);
        return out;
    }

    /**
     * Out-of-range indices fall back to 0, so icon 9 or icon -1 both become 0.
     */
    public static int clampIcon(int i) { return (i >= 0 && i < ICON_KEYS.length) ? i : 0; }
    public static int clampColor(int i) { return (i >= 0 && i < COLOR_RGB.length) ? i : 0; }

    /** 自訂點圖標 key；追蹤中加 `:t` 後綴。 */
    public static String iconPath(int icon, int color, boolean tracked) {
        // Example: icon 2, colour 3, tracked gives "fpwp:2:3:t", while icon 12, colour 3,
        // untracked gives "fpwp:0:3".
        return "fpwp:" + clampIcon(icon) + ":" + clampColor(color) + (tracked ? ":t" : "");
    }

    // ===== store listener（onMarker 回 null 表示不是路標，走一般圖標）=====
    /** 存下伺服器附加資料，回傳對應圖標 key。 */
    public static String onMarker(JsonObject o, String id) {
        // Returns null when there is no "wp" object or when any field read throws, and the caller
        // then uses the ordinary icon.
        try {
            JsonElement e = o.get("wp");
            if (e == null || !e.isJsonObject()) return null;
            JsonObject w = e.getAsJsonObject();
            Extra next = new Extra(num(w, "id"), clampIcon(num(w, "icon")), clampColor(num(w, "color")),
                    bool(w, "own"), bool(w, "shared"), bool(w, "tracked"), bool(w, "readOnly"), bool(w, "rally"), bool(w, "yUnknown"));
            // put replaces the entry and returns the old one, which is used only to detect a
            // change in tracked.
            Extra prev = EXTRA.put(id, next);
            // 追蹤狀態有變才同步本地追蹤目的地。
            if (prev == null || prev.tracked() != next.tracked()) {
                // Clears the local destination only if it still points at this id, so a
                // destination chosen elsewhere is left alone.
                if (next.tracked()) FpMapClient.setTracked(id);
                else if (id.equals(FpMapClient.tracked())) FpMapClient.setTracked(null);
            }
            return iconPath(next.icon(), next.color(), next.tracked());
        } catch (RuntimeException e) { return null; }
    }
    public static void onRemove(String id) {
        // Local tracking is cleared only when the removed id was a waypoint and is the current
        // destination.
        Extra e = EXTRA.remove(id);
        if (e != null && id.equals(FpMapClient.tracked())) FpMapClient.setTracked(null); // 刪的是追蹤點 → 清本地追蹤
    }
    /**
     * Leaves the local tracked destination unchanged.
     */
    public static void onClear() { EXTRA.clear(); }

    // ===== 寫動作（無法送封包時不送）=====
    public static void create(double x, Integer y, double z, String name, int icon, int color, boolean track) {
        // x and z are floored, so -3.2 becomes -4.0. An unknown y is sent as an explicit JSON
        // null. name is sent as given, with no MAX_NAME check here.
        JsonObject o = base("create");
        o.addProperty("x", Math.floor(x));
        if (y != null) o.addProperty("y", y); else { o.add("y", JsonNull.INSTANCE); }
        o.addProperty("z", Math.floor(z));
        o.addProperty("name", name);
        o.addProperty("icon", clampIcon(icon));
        o.addProperty("color", clampColor(color));
        o.addProperty("track", track);
        send(o);
    }

    /**
     * id is the server's numeric waypoint id (Extra.id), not the marker id string.
     */
    public static void update(int id, String name, int icon, int color) {
        JsonObject o = base("update");
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("icon", clampIcon(icon));
        o.addProperty("color", clampColor(color));
        send(o);
    }

    public static void delete(int id) {
        JsonObject o = base("delete");
        o.addProperty("id", id);
        send(o);
    }

    /** 本 session 伺服器曾回推 mtrack 且功能可用。 */
    public static boolean markerTrackSynced() { return markerSync && available(); }

    /** 一般標記的伺服器追蹤開關；開啟時先記為 pending，待 state.mtrack / result 定案。 */
    public static void trackMarker(MarkerData m, boolean on) {
        // Only turning tracking on records a pending id. Turning off a pending marker drops it, so
        // a later failed result cannot clear local tracking for that marker.
        if (m == null) return;
        JsonObject o = base("track");
        o.addProperty("marker", m.id());
        o.addProperty("on", on);
        // 開啟時附座標與顯示名。
        if (on) {
            o.addProperty("x", m.x()); o.addProperty("y", m.y()); o.addProperty("z", m.z());
            // Falls back to kindName when the label is null or blank. The name field is omitted if
            // both are null.
            String nm = (m.label() != null && !m.label().isBlank()) ? m.label() : m.kindName();
            if (nm != null) o.addProperty("name", nm);
        }
        if (on) { pendingMarker = m.id(); pendingAt = System.currentTimeMillis(); }
        else if (m.id().equals(pendingMarker)) pendingMarker = null;
        if (dev && !ClientPlayNetworking.canSend(Payload.TYPE)) {
            // dev 無伺服器：直接在本地套用
            pendingMarker = null;
            // In local dev mode, turning off a marker the server does not track keeps
            // serverMarker. Example: with serverMarker "a", turning off "b" calls
            // applyMarkerTrack("a"), which returns early.
            applyMarkerTrack(on ? m.id() : (m.id().equals(serverMarker) ? null : serverMarker));
            return;
        }
        send(o);
    }

    /** 套用伺服器認定的追蹤標記，並同步本地追蹤目的地。 */
    private static void applyMarkerTrack(String markerId) {
        // markerSync turns true even when the id is unchanged. The early return means repeated
        // identical states do not set the destination again.
        markerSync = true;
        String prev = serverMarker; serverMarker = markerId;
        if (Objects.equals(prev, markerId)) return;
        // Accepting a new id clears resentMarker, so other ids may be resent later. A null id
        // clears local tracking only if it still points at the previous server marker.
        if (markerId != null) { resentMarker = null; if (markerId.equals(pendingMarker)) pendingMarker = null; FpMapClient.setTracked(markerId); }
        else if (prev != null && prev.equals(FpMapClient.tracked())) FpMapClient.setTracked(null);
    }

    /** state 後對帳：本地追著某一般標記而伺服器未認定時補推一次（送出後 3 秒內不補；同一 id 只補一次）。 */
    private static void reconcileMarkerTrack() {
        // Skips when nothing is tracked, the server already agrees, the target is a waypoint, or
        // this id was already resent. Example: local "m7", serverMarker null, nothing pending
        // gives one resend, and resentMarker becomes "m7". A marker missing from the store sends
        // nothing.
        String t = FpMapClient.tracked();
        if (t == null || t.equals(serverMarker) || isWaypoint(t) || t.equals(resentMarker)) return;
        // A pending request younger than 3000 ms is still waiting for its answer, so no resend
        // yet.
        if (pendingMarker != null && System.currentTimeMillis() - pendingAt < 3000) return;
        for (MarkerData m : FpMapClient.store().all())
            if (m.id().equals(t)) { resentMarker = t; trackMarker(m, true); return; }
    }

    /** 開關此路標的伺服器動態追蹤。 */
    public static void track(String markerId, boolean on) {
        // Waypoint tracking names its target by the rally flag or the numeric id and records no
        // pending state. Ids with no EXTRA entry are ignored.
        Extra e = extra(markerId);
        if (e == null) return;
        JsonObject o = base("track");
        if (e.rally()) o.addProperty("rally", true); else o.addProperty("id", e.id());
        o.addProperty("on", on);
        send(o);
    }

    // ===== 封包送收 =====
    private static JsonObject base(String op) {
        // Every outgoing message carries v = 1 and its op.
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("op", op);
        return o;
    }
    private static void send(JsonObject o) {
        // Every write action depends on this check: when the channel cannot send, the message is
        // silently dropped.
        if (!ClientPlayNetworking.canSend(Payload.TYPE)) return;
        ClientPlayNetworking.send(new Payload(o.toString()));
    }

    /**
     * JSON that is not an object throws and is logged. A missing op becomes "" and is ignored.
     */
    private static void onServer(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String op = o.has("op") ? o.get("op").getAsString() : "";
            switch (op) {
                case "state" -> {
                    // Missing count, limit or tutorial read as 0 or false through num and bool.
                    gotState = true; count = num(o, "count"); limit = num(o, "limit"); tutorial = bool(o, "tutorial");
                    enabled = !o.has("enabled") || bool(o, "enabled"); // 無此欄位 → 視為開啟
                    blocked = o.has("blocked") && !o.get("blocked").isJsonNull() ? o.get("blocked").getAsString() : null;
                    // A missing or null itrack becomes "" and then null.
                    String it = o.has("itrack") && !o.get("itrack").isJsonNull() ? o.get("itrack").getAsString() : "";
                    itemTrack = it.isEmpty() ? null : it; // 空 = 未追蹤
                    // 只在伺服器確有送 mtrack 時才套用並對帳
                    if (o.has("mtrack")) { String mt = o.get("mtrack").isJsonNull() ? "" : o.get("mtrack").getAsString();
                                           // Runs only when mtrack is present. A null or empty
                                           // mtrack means no marker is tracked, and reconcile runs
                                           // after the apply.
                                           applyMarkerTrack(mt.isEmpty() ? null : mt); reconcileMarkerTrack(); }
                }
                case "result" -> {
                    // Every result clears pendingMarker, whether it succeeded or failed.
                    lastOk = bool(o, "ok"); lastMsg = o.has("msg") ? o.get("msg").getAsString() : ""; lastMsgAt = System.currentTimeMillis();
                    // 失敗時撤回先行設定的本地追蹤
                    final String pend = pendingMarker; pendingMarker = null;
                    // Rolls back only on failure and only while local tracking still points at the
                    // pending id.
                    if (!lastOk && pend != null && pend.equals(FpMapClient.tracked())) {
                        resentMarker = pend;           // 記為已補推，避免對帳時再重送
                        FpMapClient.setTracked(null);
                    }
                    var mc = class_310.method_1551();
                    // 全圖畫面開著時不顯示於動作列
                    if (mc.field_1724 != null && !(mc.field_1755 instanceof FullMapScreen) && !lastMsg.isEmpty())
                        mc.field_1724.method_7353(class_2561.method_43470(lastMsg)
                                .method_54663(lastOk ? 0x86C96F : 0xFF8A80), true);
                }
                // Unknown ops change nothing.
                default -> { /* 其餘 op 忽略 */ }
            }
        } catch (Exception e) {
            // Fields assigned before the exception keep their new values.
            FpMapClient.LOG.warn("路標封包解析失敗", e);
        }
    }
    /**
     * Missing, null or non-numeric fields read as 0.
     */
    private static int num(JsonObject o, String k) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0; } catch (RuntimeException e) { return 0; } }
    /**
     * Missing, null or non-boolean fields read as false.
     */
    private static boolean bool(JsonObject o, String k) { try { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); } catch (RuntimeException e) { return false; } }

    /**
     * The decoder takes every remaining readable byte as UTF-8 JSON, so the string is the whole
     * payload body with no length field.
     */
    public record Payload(String json) implements class_8710 {
        public static final class_8710.class_9154<Payload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("lorvirio", "waypoint"));
        public static final class_9139<class_2540, Payload> CODEC =
                class_9139.method_56437(
                        (buf, p) -> buf.method_52983(p.json().getBytes(StandardCharsets.UTF_8)),
                        buf -> { byte[] bytes = new byte[buf.readableBytes()]; buf.method_52979(bytes); return new Payload(new String(bytes, StandardCharsets.UTF_8)); });
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }
}
