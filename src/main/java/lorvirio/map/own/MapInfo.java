/*
 * Holds the map identity the server sends as a JSON string on a custom channel. Payload carries
 * the raw JSON in both directions through its codec, and parse turns it into a record whose mapKey
 * selects the tile set.
 */
package lorvirio.map.own;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * 伺服器送來的地圖身分（channel lorvirio:mapinfo，JSON 字串）：
 * {v, server, world, region, sub, zone(wild|town|pvp|dungeon|corridor|hideout), tier, tierMin, ench,
 *  enchPvp, gather, spec, floor, session, bake, bakeLevel}。
 * mapKey 決定圖磚組：地下城 = "dungeon~" + session（不落盤），其餘 = server~world。
 */
public record MapInfo(boolean known, String mapKey, String zone, String region, String sub,
                      int floor, String bake, int bakeLevel, ZoneInfo zoneStats) {

    /**
     * known false, empty strings, -1 for floor and bakeLevel and no zone stats.
     */
    public static final MapInfo UNKNOWN = new MapInfo(false, "", "", "", "", -1, "", -1, null);

    /** 雙向共用的原始 UTF-8 JSON 封包。 */
    public record Payload(String json) implements class_8710 {
        public static final class_8710.class_9154<Payload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("lorvirio", "mapinfo"));
        /**
         * Writes the UTF-8 bytes with no length prefix; the decoder reads every remaining readable
         * byte, so the JSON must fill the buffer.
         */
        public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_52983(p.json().getBytes(StandardCharsets.UTF_8)),
                buf -> {
                    byte[] b = new byte[buf.readableBytes()];
                    buf.method_52979(b);
                    return new Payload(new String(b, StandardCharsets.UTF_8));
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** 壞 JSON 會丟例外，由呼叫端處理。 */
    public static MapInfo parse(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String server = ZoneInfo.str(o, "server"), world = ZoneInfo.str(o, "world");
        String zone = ZoneInfo.str(o, "zone");
        // A dungeon key uses session, or world when session is empty; otherwise e.g. server "a",
        // world "b" gives "a~b", each part passed through TileStore.safe.
        boolean dungeon = "dungeon".equals(zone);
        String session = ZoneInfo.str(o, "session");
        String key = dungeon ? "dungeon~" + TileStore.safe(session.isEmpty() ? world : session)
                : TileStore.safe(server) + "~" + TileStore.safe(world);
        // known is true only when world is non-empty; absent floor or bakeLevel become -1.
        return new MapInfo(!world.isEmpty(), key, zone, ZoneInfo.str(o, "region"), ZoneInfo.str(o, "sub"),
                o.has("floor") ? ZoneInfo.num(o, "floor") : -1, ZoneInfo.str(o, "bake"),
                o.has("bakeLevel") ? ZoneInfo.num(o, "bakeLevel") : -1,
                ZoneInfo.parse(o, "tierMin", "tier", true));
    }

    public boolean inDungeon() {
        return "dungeon".equals(zone);
    }
}
