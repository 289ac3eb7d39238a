/*
 * Acts as the client side of a JSON request/response channel for map marker details. register
 * installs the payload codec in both directions, a receiver feeding onServer, and join/disconnect
 * hooks that wipe all state. Screens call detail for the marker they show and select when the user
 * picks one; both may reach request, which throttles per id and then sends a query or asks
 * devResponder. onServer parses each reply into a Detail, shifting server timestamps to the client
 * clock, and keeps it in CACHE until it is replaced or a world change clears it.
 */
package lorvirio.map.own;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lorvirio.map.FpMapClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** 地圖標記詳細資料的客戶端：懶載入，查看或選取標記時才向伺服器要資料，回應快取並定期重問。
 *
 *  協定 (channel lorvirio:mapaction，JSON 字串)：
 *    C→S {v:1, op:"detail", id}
 *    S→C {op:"detail", id, ok, now?, rows?[{k,v,at,done,c}]}；op:"zones" 交給 MapZones。
 *  rows.c ∈ good|bad|warn|accent，其他值為中性；at = 伺服器毫秒時間戳，有值時
 *  客戶端畫倒數，並以 now (缺值時用客戶端時鐘) 換算成客戶端時鐘。 */
public final class MapAction {

    /** 雙向共用的 JSON 字串封包。 */
    public record Payload(String json) implements class_8710 {
        /**
         * The same channel id serves both directions and also carries zone messages, which
         * onServer tells apart by op.
         */
        public static final class_8710.class_9154<Payload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("lorvirio", "mapaction"));
        public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_52983(p.json().getBytes(StandardCharsets.UTF_8)),
                buf -> {
                    // Decoding copies every readable byte into one array and reads it as UTF-8
                    // text.
                    byte[] b = new byte[buf.readableBytes()];
                    buf.method_52979(b);
                    return new Payload(new String(b, StandardCharsets.UTF_8));
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Chosen from a row's c field by tone(), where unknown or missing values become NORMAL.
     */
    public enum Tone { NORMAL, GOOD, BAD, WARN, ACCENT }

    /** 一行資料；at>0 = 倒數模式 (text() 每幀以 at 算)，done = 歸零時顯示字。
     *  at 在 parse 時已換算成客戶端 currentTimeMillis 口徑。 */
    public record Row(String key, String value, long at, String done, Tone tone) {
        public boolean countdown() {
            return at > 0;
        }

        /** @param nowLocal 客戶端 currentTimeMillis */
        public String text(long nowLocal) {
            if (at <= 0) {
                return value == null ? "" : value;
            }
            // Example: 3,725,400ms left gives s=3726, shown as 1:02:06; 1ms left still shows 0:01.
            long s = (at - nowLocal + 999) / 1000; // 向上取整到秒
            if (s <= 0) {
                // An empty done string falls back to 0:00 just like a missing one.
                return done != null && !done.isEmpty() ? done : "0:00";
            }
            return s >= 3600
                    ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                    : String.format("%d:%02d", s / 60, s % 60);
        }
    }

    /** 一份回應；receivedAt 為收包時的客戶端時間。 */
    public record Detail(String id, boolean ok, List<Row> rows, long receivedAt) {
        /** 任一倒數列已到期。 */
        boolean expired(long nowLocal) {
            // Compares the already converted local at; detail calls this only for ok replies.
            for (Row r : rows) {
                if (r.at > 0 && r.at <= nowLocal) {
                    return true;
                }
            }
            return false;
        }
    }

    /** 回應超過此毫秒數即重問。 */
    static final long REFRESH_MS = 10000L;
    /** 同一 id 兩次查詢的最短間隔毫秒。 */
    static final long MIN_GAP_MS = 2000L;

    // id → 最近一份回應；select() 時只留目前選取的 id。
    private static final Map<String, Detail> CACHE = new ConcurrentHashMap<>();
    /** id → 上次送查詢的毫秒，用於節流。 */
    private static final Map<String, Long> ASKED = new ConcurrentHashMap<>();
    /** id → 上次因回應到期而重問時的 marker，同一 marker 只重問一次。 */
    private static final Map<String, Integer> EXPIRED_ASKED = new ConcurrentHashMap<>();
    /**
     * Compared by identity in checkLevel, so any new world instance, or a change to null, triggers
     * a reset.
     */
    private static volatile Object lastLevel;
    /** 已到期的倒數列顯示字。 */
    static final String STALE = "即將更新";

    private MapAction() {}

    /**
     * Registering the codec for both directions lets the one Payload type be both sent and
     * received.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(Payload.TYPE, Payload.CODEC);
        PayloadTypeRegistry.playC2S().register(Payload.TYPE, Payload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(Payload.TYPE,
                (payload, ctx) -> onServer(payload.json()));
        // client.execute runs the reset on the client thread.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(MapAction::resetAll));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(MapAction::resetAll));
    }

    /** 登入 / 斷線：清掉詳細資料快取與 MapZones。 */
    private static void resetAll() {
        reset();
        MapZones.reset();
    }

    /**
     * MapZones is left untouched here; only resetAll clears it as well.
     */
    static void reset() {
        CACHE.clear();
        ASKED.clear();
        EXPIRED_ASKED.clear();
        lastLevel = null;
    }

    /** 三張表都只留 keep 這一個 id。 */
    private static void retainOnly(String keep) {
        // If keep has no entry in a map, that map ends up empty.
        CACHE.keySet().removeIf(k -> !k.equals(keep));
        ASKED.keySet().removeIf(k -> !k.equals(keep));
        EXPIRED_ASKED.keySet().removeIf(k -> !k.equals(keep));
    }

    /** 世界物件換了 (換世界 / 重連) 就清空所有表。 */
    private static void checkLevel() {
        Object level = class_310.method_1551().field_1687;
        if (level != lastLevel) {
            reset();
            lastLevel = level;
        }
    }

    /** 伺服器能收此封包，或設有 devResponder 時才可用。 */
    public static boolean available() {
        // devResponder is checked first, so detail and select work without a server-side handler.
        return devResponder != null || ClientPlayNetworking.canSend(Payload.TYPE);
    }

    /** 取得一個標記的詳細資料 (無 → null)，需要時同時送查詢。
     *  回應超過 REFRESH_MS 就重問；ok 回應中已有倒數到期時，只在 markerSig 變了才重問一次。 */
    public static Detail detail(String id, int markerSig) {
        if (id == null || !available()) {
            return null;
        }
        checkLevel();
        long now = System.currentTimeMillis();
        Detail d = CACHE.get(id);
        // A missing entry, or one received 10s or more ago, counts as stale.
        boolean stale = d == null || now - d.receivedAt() >= MapAction.REFRESH_MS;
        // For an ok reply with an expired countdown, the age rule is replaced: re-ask only when
        // markerSig differs from the one recorded. Example: with sig 7 the first expiry asks once
        // and records 7, later calls with 7 never ask even after 10s, and sig 8 asks again.
        if (d != null && d.ok() && d.expired(now)) {
            Integer asked = EXPIRED_ASKED.get(id);
            stale = asked == null || asked != markerSig;
            if (stale) EXPIRED_ASKED.put(id, markerSig);
        }
        // request applies its own 2s throttle, so frequent calls here send at most one query per
        // id per MIN_GAP_MS.
        if (stale) request(id, now);
        // Returns the cached value, which may be stale or null; a reply to a query sent here shows
        // up in a later call.
        return d;
    }

    /** 選取 id 時呼叫：清掉其他 id 與此 id 的舊資料，並略過節流立刻送一發查詢。 */
    public static void select(String id) {
        if (id == null || !available()) return;
        checkLevel();
        retainOnly(id);
        CACHE.remove(id);
        EXPIRED_ASKED.remove(id);
        // Removing this id from ASKED is what lets the following request skip the throttle.
        ASKED.remove(id);
        request(id, System.currentTimeMillis());
    }

    /** 送查詢。同一 id 在 MIN_GAP_MS 內不重發 (時鐘倒退時不擋)。 */
    private static void request(String id, long now) {
        Long last = ASKED.get(id);
        // Example: a last send at 10,000 and now=11,500 is blocked, while now=12,000 is sent.
        if (last != null && now - last < MapAction.MIN_GAP_MS && now >= last) return;
        // The time is recorded before any send, so a send skipped below still counts toward the
        // throttle.
        ASKED.put(id, now);
        Function<String, String> dev = devResponder;
        // devResponder answers only when the server cannot receive the channel; a server that can
        // always takes precedence.
        if (dev != null && !ClientPlayNetworking.canSend(Payload.TYPE)) {
            String answer = dev.apply(id);
            // The answer goes through the same onServer path as a network reply. A null answer
            // becomes a not-ok reply for this id, with double quotes removed.
            onServer(answer != null ? answer
                    : "{\"op\":\"detail\",\"id\":\"" + id.replace("\"", "") + "\",\"ok\":false}");
            return;
        }
        if (!ClientPlayNetworking.canSend(Payload.TYPE)) return;
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("op", "detail");
        o.addProperty("id", id);
        ClientPlayNetworking.send(new Payload(o.toString()));
    }

    /** 測試用：伺服器不能收封包時改用它回應。入參 = id，回傳伺服器格式的 JSON；null 視為 not-ok。 */
    public static volatile Function<String, String> devResponder;

    /**
     * The JSON is parsed twice, first to route zone messages and again in parse. Any error,
     * including JSON that is not an object, is logged and leaves the cache unchanged.
     */
    static void onServer(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            if ("zones".equals(str(o, "op"))) { MapZones.onServer(o); return; } // 領地列表
            Detail d = parse(json, System.currentTimeMillis());
            // A newer reply for the same id replaces the older one.
            if (d != null) CACHE.put(d.id(), d);
        } catch (Exception e) {
            FpMapClient.LOG.warn("地圖詳細資料封包解析失敗", e);
        }
    }

    /** 解析 detail 回應。localNow = 收包時的客戶端時間；rows.at 為伺服器時鐘，換算成客戶端時鐘。 */
    static Detail parse(String json, long localNow) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        if (!"detail".equals(str(o, "op"))) {
            return null;
        }
        String id = str(o, "id");
        if (id == null) return null;
        // A missing ok counts as false, and fields read through str come back null when they are
        // absent or JSON null.
        boolean ok = o.has("ok") && o.get("ok").getAsBoolean();
        // Without now, server and client clocks are treated as equal.
        long serverNow = o.has("now") ? o.get("now").getAsLong() : localNow;
        List<Row> rows = new ArrayList<>();
        if (ok && o.has("rows") && o.get("rows").isJsonArray()) {
            JsonArray arr = o.getAsJsonArray("rows");
            for (JsonElement e : arr) {
                // After 8 rows, further elements are skipped rather than ending the loop;
                // non-object elements do not count toward the limit.
                if (!e.isJsonObject() || rows.size() >= 8) {
                    continue; // 最多收 8 列
                }
                JsonObject r = e.getAsJsonObject();
                String k = str(r, "k");
                if (k == null) {
                    continue;
                }
                // Example: server now=1,000,000, at=1,030,000 and local now=2,000,000 give a local
                // at of 2,030,000. max(1, …) keeps a converted value positive, so the row stays in
                // countdown mode.
                long at = r.has("at") ? r.get("at").getAsLong() : 0;
                // 伺服器時鐘 → 客戶端時鐘
                long localAt = at > 0 ? Math.max(1, at - serverNow + localNow) : 0;
                // 伺服器端已到期的倒數直接顯示 STALE
                String done = at > 0 && at <= serverNow ? STALE : str(r, "done");
                // A missing v gives a null value, which text() renders as an empty string.
                rows.add(new Row(k, str(r, "v"), localAt, done, tone(str(r, "c"))));
            }
        }
        // ok holds only if the server said ok and at least one row survived parsing; receivedAt
        // feeds the 10s age check in detail.
        return new Detail(id, ok && !rows.isEmpty(), List.copyOf(rows), localNow);
    }

    private static Tone tone(String c) {
        if (c == null) return Tone.NORMAL;
        return switch (c) {
            case "good" -> Tone.GOOD;
            case "bad" -> Tone.BAD;
            case "warn" -> Tone.WARN;
            case "accent" -> Tone.ACCENT;
            default -> Tone.NORMAL;
        };
    }

    private static String str(JsonObject o, String k) {
        try {
            // A value that cannot be read as a string, such as an object or array, yields null
            // instead of throwing.
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
