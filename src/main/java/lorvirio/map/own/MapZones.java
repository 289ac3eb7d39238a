/*
 * Caches the region list for the expanded map. request sends one zones query per screen, over the
 * network or through a dev responder, and onServer rebuilds the list from the reply and publishes
 * it in one volatile write. all() returns the same immutable list until the next reply or reset.
 */
package lorvirio.map.own;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

/**
 * 區域（領地）列表：開展開圖時向伺服器要一次 {v:1, op:"zones"}，回應
 * {op:"zones", world, regions:[{id,name,tmin,tmax,x1,z1,x2,z2,ench,gather,spec,pvp,subs:[…]}]}。
 * 兩次更新之間 all() 回同一批物件（展開圖以物件身分比對滑鼠所在區域）。
 */
public final class MapZones {

    /** 一個區域或子區域；邊界含兩端。parent = 上層區域名，頂層為空字串。 */
    public record Zone(boolean sub, String name, String parent, int x1, int z1, int x2, int z2, ZoneInfo info) {
        public boolean contains(double x, double z) {
            // Inclusive integer bounds become half-open over doubles: x1 0, x2 9 covers 0 ≤ x <
            // 10, so 9.5 is inside.
            return x >= x1 && x < x2 + 1 && z >= z1 && z < z2 + 1;
        }

        public double area() {
            // E.g. bounds 0..9 on both axes give 100; the double cast keeps the product from
            // overflowing an int.
            return (double) (x2 - x1 + 1) * (z2 - z1 + 1);
        }
    }

    /**
     * volatile so readers see a fully built list swapped in at once.
     */
    private static volatile List<Zone> zones = List.of();
    /** 已經要過資料的那一個畫面；同一次開圖（重建元件）不重問。 */
    private static Object askedFor;

    private MapZones() {}

    public static List<Zone> all() {
        return zones;
    }

    public static void reset() {
        zones = List.of();
        askedFor = null;
    }

    public static void request() {
        Object screen = class_310.method_1551().field_1755;
        // The same screen object skips the request; a null screen always asks.
        if (screen != null && screen == askedFor) return;
        askedFor = screen;
        // Without a sendable channel the dev responder answers, and its reply goes through
        // MapAction.onServer like a network one.
        if (ClientPlayNetworking.canSend(MapAction.Payload.TYPE)) {
            ClientPlayNetworking.send(new MapAction.Payload("{\"v\":1,\"op\":\"zones\"}"));
        } else if (MapAction.devResponder != null) {
            String answer = MapAction.devResponder.apply("op:zones");
            if (answer != null) MapAction.onServer(answer);
        }
    }

    static void onServer(JsonObject o) {
        List<Zone> list = new ArrayList<>();
        if (o.has("regions") && o.get("regions").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("regions")) {
                if (!e.isJsonObject()) continue;
                JsonObject r = e.getAsJsonObject();
                // Each region is added before its subs, which follow it in the list; non-object
                // entries are skipped.
                Zone region = zone(r, false, "");
                list.add(region);
                if (r.has("subs") && r.get("subs").isJsonArray()) {
                    for (JsonElement s : r.getAsJsonArray("subs")) {
                        if (s.isJsonObject()) list.add(zone(s.getAsJsonObject(), true, region.name()));
                    }
                }
            }
        }
        // List.copyOf gives an immutable snapshot that callers cannot alter.
        zones = List.copyOf(list);
    }

    private static Zone zone(JsonObject o, boolean sub, String parent) {
        int x1 = ZoneInfo.num(o, "x1"), z1 = ZoneInfo.num(o, "z1"), x2 = ZoneInfo.num(o, "x2"), z2 = ZoneInfo.num(o, "z2");
        return new Zone(sub, ZoneInfo.str(o, "name"), parent, x1, z1, x2, z2, ZoneInfo.parse(o, "tmin", "tmax", false));
    }
}
