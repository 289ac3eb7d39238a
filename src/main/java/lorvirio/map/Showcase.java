/*
 * Keeps at most one item showcase per player UUID, driven by JSON messages from the server and by
 * a client tick counter, and draws it either held in first person or attached to a third-person
 * model. handle creates or stops a Show. tick advances CLOCK, drops finished shows and adds the
 * local player's head turns to their show. The render methods read the same map and use lift to
 * raise and lower the item. ITEM is one shared render state that each render path refills with the
 * show's stack before fitting and drawing it.
 */
package lorvirio.map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 物品展示：伺服器通報後，在玩家身上舉起一件物品並緩慢旋轉，收到 stop 後收起。
 */
public final class Showcase {

    /** 各玩家目前的展示。 */
    private static final Map<UUID, Show> SHOWS = new HashMap<>();

    /**
     * Shared by renderHand and submitThirdPerson, so each must refill it with its stack before fit
     * reads the box or the item is drawn.
     */
    private static final class_10444 ITEM = new class_10444();
    /**
     * Ticks for both raising and lowering in lift; tick also removes a stopped show once more than
     * this many ticks have passed since stopAt.
     */
    private static final int LIFT = 6;               // 0.3 秒出現/收起

    private Showcase() {}

    static void register() {
        PayloadTypeRegistry.playS2C().register(ShowcasePayload.TYPE, ShowcasePayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ShowcasePayload.TYPE,
                (p, ctx) -> handle(p.json()));
        ClientTickEvents.END_CLIENT_TICK.register(Showcase::tick);
        ClientTickEvents.END_CLIENT_TICK.register(Eating::tick);
    }

    static void handle(String json) {
        JsonObject o;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ex) {
            FpMapClient.LOG.warn("[showcase] 封包格式錯：{}", json);
            return;
        }
        UUID id;
        try {
            id = UUID.fromString(o.get("player").getAsString());
        } catch (RuntimeException ex) {
            // A missing or malformed player UUID is dropped silently, unlike a JSON parse error,
            // which is logged.
            return;
        }

        if ("stop".equals(o.get("op").getAsString())) {
            Show s = SHOWS.get(id);
            // Only the first stop counts: a show that is already lowering keeps its stopAt, so
            // repeated stops don't restart the lowering.
            if (s != null && s.stopAt < 0) s.stopAt = CLOCK;
            return;
        }

        class_1799 stack = stackOf(o);
        // stackOf gives the empty stack on any lookup failure, so an unknown item adds nothing and
        // leaves an existing show in place.
        if (stack.method_7960()) return;
        float size = o.has("size") ? o.get("size").getAsFloat() : 16f;
        float center = o.has("center") ? o.get("center").getAsFloat() : 8f;
        // put replaces any earlier show for the player, even one still lowering, and start is the
        // current CLOCK, so lift starts again from 0; size is floored at 1.
        SHOWS.put(id, new Show(stack, Math.max(1f, size), center,
                o.has("self") && o.get("self").getAsBoolean(), CLOCK));
    }

    /** 物品或模型查不到就回傳空 stack，別把渲染弄崩。 */
    static class_1799 stackOf(JsonObject o) {
        try {
            // A missing "item" or a bad identifier throws here and falls through to the catch
            // below.
            class_1792 item = class_7923.field_41178
                    .method_63535(class_2960.method_60654(o.get("item").getAsString()));
            class_1799 stack = new class_1799(item);
            if (o.has("model")) {
                stack.method_57379(class_9334.field_54199, class_2960.method_60654(o.get("model").getAsString()));
            }
            if (o.has("cmd")) {
                // A numeric cmd becomes the single float in the first of the four lists, with the
                // other three empty.
                stack.method_57379(class_9334.field_49637,
                        new class_9280(
                                List.of(o.get("cmd").getAsFloat()),
                                List.of(), List.of(), List.of()));
            }
            return stack;
        } catch (RuntimeException ex) {
            return class_1799.field_8037;
        }
    }

    static void tick(class_310 mc) {
        // CLOCK advances even with no world loaded, and all start and stopAt values count on this
        // one counter.
        CLOCK++;
        if (mc.field_1687 == null) {
            SHOWS.clear();
            return;
        }
        // Example: a show stopped at CLOCK 100 is removed on the tick CLOCK reaches 107.
        SHOWS.values().removeIf(s -> s.stopAt >= 0 && CLOCK - s.stopAt > LIFT);

        class_746 me = mc.field_1724;
        if (me == null) return;
        Show mine = SHOWS.get(me.method_5667());
        if (mine != null && mine.self) {
            // 本人轉頭（yaw 變化）帶動劍跟著轉
            float yaw = me.method_36454();
            // lastYaw starts as NaN, so the first tick only records the yaw and adds no turn.
            if (!Float.isNaN(mine.lastYaw)) {
                // Example: a 10 degree turn in one tick adds about 0.175 rad × 1.6 ≈ 0.28 rad,
                // which renderHand adds to the Y rotation.
                mine.userYaw += (float) Math.toRadians(class_3532.method_15393(yaw - mine.lastYaw)) * 1.6f;
            }
            mine.lastYaw = yaw;
        }
    }

    static Show of(class_1297 e) {
        return e == null ? null : SHOWS.get(e.method_5667());
    }

    /** 客戶端 tick 計數。 */
    private static int CLOCK;

    /** 0 = 剛開始出現，1 = 完全舉起；收起時退回 0。 */
    static float lift(Show s, float partial) {
        // The raise input t / LIFT is 0.5 three ticks after start and 1 at six ticks.
        float t = (CLOCK - s.start) + partial;
        float up = Eating.smooth(t / LIFT);
        if (s.stopAt >= 0) {
            float gone = Eating.smooth((CLOCK - s.stopAt + partial) / LIFT);
            // The height is capped by what is left of the lowering, so a show stopped before it
            // was fully raised still sinks.
            up = Math.min(up, 1f - gone);
        }
        return up;
    }

    /**
     * 是否改由這裡畫第一人稱手部：需開啟 immersiveEating，且本人有自己看得到的展示。
     */
    public static boolean drawFirstPerson(class_746 me) {
        // lift is not checked, so this stays true while the show lowers, until tick removes it.
        if (!FpMapClient.config().immersiveEating) return false;
        Show s = SHOWS.get(me.method_5667());
        return s != null && s.self;
    }

    /** 第一人稱劍的邊長。 */
    private static final float EDGE = 0.30f;

    /** 自動轉劍：每 6 秒一圈，分四段緩動；回傳 {繞 Y 角, 繞 Z 角}。 */
    private static float[] turn(float sec) {
        // Example: sec 4 gives cyc 4, seg 2 and input (4 − 3) / 1.5 ≈ 0.67, moving from key {π, 0}
        // toward {5.03, −0.2}. seg stays 0 to 3, so seg + 1 stays within the five keys, as long as
        // sec is not negative.
        float cyc = sec % 6f;
        int seg = (int) (cyc / 1.5f);
        float u = Eating.smooth((cyc - seg * 1.5f) / 1.5f);
        // Pairs of {Y angle, Z angle}; Y runs from 0 to 2π, so one 6-second cycle is a full turn
        // and the last key equals the first.
        float[][] keys = {{0f, 0f}, {1.2f, 0.28f}, {3.1415927f, 0f}, {5.0265484f, -0.2f}, {6.2831855f, 0f}};
        float[] a = keys[seg];
        float[] b = keys[seg + 1];
        return new float[]{class_3532.method_16439(u, a[0], b[0]), class_3532.method_16439(u, a[1], b[1])};
    }

    /**
     * 第一人稱：劍舉在身前緩慢轉圈、輕輕上下晃，兩隻手握在劍身兩側。
     */
    public static void renderHand(class_746 me, class_4587 ps, class_11659 collector,
                                  int light, float partial) {
        Show s = SHOWS.get(me.method_5667());
        if (s == null) return;
        float up = lift(s, partial);
        float sec = (CLOCK - s.start + partial) / 20f;
        final float edge = EDGE;

        // Height is −0.70 at lift 0 and −0.25 when fully raised, plus a 0.006 sine bob.
        Vector3f at = new Vector3f(0, -0.25f - (1f - up) * 0.45f
                + (float) Math.sin(sec * 1.8f) * 0.006f, -0.58f);
        // Auto-turning starts 0.4 s after the show begins and is clamped at 0, so turn never gets
        // a negative time.
        float[] tr = turn(Math.max(0f, sec - 0.4f));
        // 略微前傾；轉頭累積的角度 + 動畫轉角
        Quaternionf q = new Quaternionf().rotateX(0.22f)
                .rotateY(tr[0] + s.userYaw).rotateZ(tr[1]);

        class_310.method_1551().method_65386().method_65595(
                ITEM, s.stack, class_811.field_4315, me);
        // The item transforms are pushed and popped so that the arms are placed in the unrotated
        // stack.
        ps.method_22903();
        ps.method_46416(at.x, at.y, at.z);
        ps.method_22907(q);
        fit(ps, edge);
        ITEM.method_65604(ps, collector, light, class_4608.field_21444, 0);
        ps.method_22909();

        // 兩隻手在劍身兩側握著。
        float half = edge * 0.56f;
        // The hands sit 0.168 to either side of the item centre (0.30 × 0.56) and 0.066 below it.
        EatArms.arm(me, ps, collector, light, false, new Vector3f(at.x - half, at.y - edge * 0.22f, at.z + 0.02f),
                new Vector3f(-0.4f, -0.8f, -0.3f), 0.028f);
        EatArms.arm(me, ps, collector, light, true, new Vector3f(at.x + half, at.y - edge * 0.22f, at.z + 0.02f),
                new Vector3f(0.4f, -0.8f, -0.3f), 0.028f);
    }

    static void submitThirdPerson(class_4587 ps, class_11659 collector, int light,
                                  class_1297 e, class_591 model, float partial) {
        Show s = of(e);
        if (s == null) return;
        float up = lift(s, partial);
        // Nearly hidden shows are skipped here, while renderHand draws at any lift.
        if (up <= 0.01f) return;
        float sec = (CLOCK - s.start + partial) / 20f;

        class_310.method_1551().method_65386().method_65595(
                ITEM, s.stack, class_811.field_4315, e);

        ps.method_22903();
        model.method_63512().method_22703(ps);
        model.field_3391.method_22703(ps);
        // The offset is 0.77 at lift 0 and 0.52 when fully raised.
        ps.method_46416(0, 0.52f + (1f - up) * 0.25f, -0.4f);
        // Half a turn about Z, then π/2 rad per second about Y, which is a full turn every 4
        // seconds.
        ps.method_22907(new Quaternionf().rotateZ((float) Math.PI)
                .rotateY(sec * (float) Math.PI / 2f));
        fit(ps, 0.42f * up);
        ITEM.method_65604(ps, collector, light, class_4608.field_21444, 0);
        ps.method_22909();
    }

    /** 把物品縮放到固定邊長並置中。 */
    private static void fit(class_4587 ps, float edge) {
        class_238 box = ITEM.method_72173();
        double m = Math.max(box.method_17939(), Math.max(box.method_17940(), box.method_17941()));
        // The largest side of the box is scaled to edge, e.g. a side of 0.5 with edge 0.3 gives
        // scale 0.6; a near-zero box uses edge itself rather than dividing by it.
        float sc = m > 1e-4 ? (float) (edge / m) : edge;
        ps.method_22905(sc, sc, sc);
        class_243 c = box.method_1005();
        // The translate comes after the scale, so it moves the box centre to the origin in the
        // item's own units.
        ps.method_22904(-c.field_1352, -c.field_1351, -c.field_1350);
    }

    static void clear() {
        SHOWS.clear();
    }

    static final class Show {
        final class_1799 stack;
        final float size;
        final float center;
        final boolean self;
        final int start;
        /**
         * −1 means not stopping; handle sets it to the CLOCK of the first stop.
         */
        int stopAt = -1;
        float userYaw;       // 本人轉頭累積出的額外轉角
        float lastYaw = Float.NaN;

        Show(class_1799 stack, float size, float center, boolean self, int start) {
            this.stack = stack;
            this.size = size;
            this.center = center;
            this.self = self;
            this.start = start;
        }
    }
}
