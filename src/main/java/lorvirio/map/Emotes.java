/*
 * Keeps a static emote catalogue built once in the static initializer, a wheel layout read from
 * and repaired into the client config, server-pushed lock state, and an ACTIVE map of running
 * emotes keyed by player UUID. register() wires up the animation layer, the payload types, the
 * unlock receiver and the end-of-tick poll; play() and request() depend on that layer being
 * registered first. request() plays the emote locally and sends its id to the server, and
 * onRemote() plays what the server relays for other players. Each client tick, tick() walks ACTIVE
 * and fades an emote out when its player moves, swings or is hurt, or when a pair offer times out.
 */
package lorvirio.map;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Client-side emotes: the catalogue, wheel slots, unlock state and playback on the
 * player animation layer, stopped again when the player moves or attacks.
 */
final class Emotes {

    /**
     * The same identifier registers the layer's factory and looks up the layer in controller(). If
     * the two differ, controller() returns null and play() does nothing.
     */
    static final class_2960 LAYER =
            class_2960.method_60655("lorvirio", "emote");
    /** Priority of the emote animation layer. */
    private static final int PRIORITY = 1100;

    /** Two-player emotes: id and display name. */
    private static final String[][] PAIRS = {
            {"high_five", "擊掌"}, {"fist_bump", "碰拳"}, {"hug", "擁抱"}, {"headpat", "摸頭"},
            {"rps", "猜拳"},
    };

    /**
     * Within this class, Kind only decides whether request() adds the hint that moving or
     * attacking stops the emote. tick() ends emotes of every kind in the same way.
     */
    enum Kind {
        ONCE,
        HOLD,
        LOOP,
    }

    /**
     * The category string carries behaviour: "pair" marks visible two-player entries for isPair,
     * "hidden" marks helper animations, and "parkour" exempts an emote from the movement stop in
     * tick().
     */
    record Emote(String id, String name, String category, Kind kind) {}

    /** All emotes by id, in registration order. */
    static final Map<String, Emote> ALL = new LinkedHashMap<>();

    private static void add(String id, String name, String category, Kind k) {
        // put on the LinkedHashMap means a duplicate id replaces the earlier Emote but keeps its
        // original position in iteration order.
        ALL.put(id, new Emote(id, name, category, k));
    }

    static boolean isPair(String id) {
        // Unknown ids, the empty slot id "" and hidden helpers such as "hug_offer" all give false.
        Emote e = ALL.get(id);
        return e != null && "pair".equals(e.category());
    }

    static {
        add("wave", "揮手", "greet", Kind.ONCE);
        add("bow", "鞠躬", "greet", Kind.ONCE);
        add("cheer", "歡呼", "mood", Kind.ONCE);
        add("clap", "拍手", "mood", Kind.ONCE);
        add("thumbs_up", "比讚", "mood", Kind.ONCE);
        add("point", "指向", "greet", Kind.ONCE);
        add("sit", "坐下", "pose", Kind.HOLD);
        add("dance", "跳舞", "dance", Kind.LOOP);
        add("sigh", "嘆氣", "mood", Kind.ONCE);
        add("shrug", "聳肩", "mood", Kind.ONCE);
        add("think", "思考", "pose", Kind.HOLD);
        add("salute", "敬禮", "greet", Kind.ONCE);
        add("lie", "躺下", "pose", Kind.HOLD);
        add("stretch", "伸懶腰", "mood", Kind.ONCE);
        add("hello", "打招呼", "greet", Kind.ONCE);
        // parkour emotes keep playing while the player moves
        add("roll", "戰術翻滾", "parkour", Kind.ONCE);
        add("dodge", "閃避後翻", "parkour", Kind.ONCE);
        add("vault", "跨欄翻越", "parkour", Kind.ONCE);
        add("parkour", "連貫跑酷", "parkour", Kind.ONCE);
        add("tpose", "T-pose", "meme", Kind.HOLD);
        add("facepalm", "扶額", "meme", Kind.ONCE);
        add("sneeze", "打噴嚏", "meme", Kind.ONCE);
        add("beg", "拜託拜託", "meme", Kind.ONCE);
        add("doze", "打瞌睡", "meme", Kind.LOOP);
        add("play_dead", "裝死", "meme", Kind.HOLD);
        add("air_guitar", "空氣吉他", "meme", Kind.LOOP);
        add("chicken", "雞舞", "meme", Kind.LOOP);
        add("banana", "踩到香蕉皮", "meme", Kind.ONCE);
        add("tantrum", "跺腳暴怒", "meme", Kind.ONCE);
        add("lazy", "躺平擺爛", "meme", Kind.LOOP);
        add("matrix", "閃子彈", "meme", Kind.ONCE);
        add("victory", "勝利姿勢", "meme", Kind.ONCE);
        add("spin", "原地轉圈", "meme", Kind.LOOP);
        add("glitch", "鬼畜抖動", "meme", Kind.LOOP);
        add("fish", "離水的魚", "meme", Kind.LOOP);
        add("pushup", "伏地挺身", "meme", Kind.LOOP);
        add("dogeza", "土下座", "meme", Kind.HOLD);
        // each pair emote has a visible entry plus hidden offer / a / b animations
        for (String[] p : PAIRS) {
            // "hug", for example, yields hug (the wheel entry), hug_offer (a HOLD pose kept until
            // tick() drops it), and hug_a and hug_b. All four share the same display name.
            add(p[0], p[1], "pair", Kind.ONCE);
            add(p[0] + "_offer", p[1], "hidden", Kind.HOLD);
            add(p[0] + "_a", p[1], "hidden", Kind.ONCE);
            add(p[0] + "_b", p[1], "hidden", Kind.ONCE);
        }
        add("rps_win", "猜拳贏了", "hidden", Kind.ONCE);
        add("rps_lose", "猜拳輸了", "hidden", Kind.ONCE);
    }

    private Emotes() {
    }

    static void register() {
        // the controller never picks an animation itself; emotes are pushed in with replaceAnimationWithFade
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, PRIORITY,
                avatar -> new PlayerAnimationController(avatar, (controller, state, setter) -> PlayState.STOP));
        // Registering the C2S type lets send() pass its canSend check. Unlock packets from the
        // server are applied through the global receiver.
        PayloadTypeRegistry.playC2S().register(EmotePayload.TYPE, EmotePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteUnlockPayload.TYPE, EmoteUnlockPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(EmoteUnlockPayload.TYPE, (payload, context) -> payload.apply());
        ClientTickEvents.END_CLIENT_TICK.register(Emotes::tick);
    }

    /** Default wheel layout: 4 pages of 8 slots. */
    static final List<String> DEFAULT_SLOTS = List.of(
            "wave", "bow", "cheer", "clap", "thumbs_up", "point", "sit", "dance",
            "sigh", "shrug", "think", "salute", "lie", "stretch", "hello",
            "roll", "dodge", "vault", "parkour",
            "tpose", "facepalm", "sneeze", "beg", "doze",
            "high_five", "fist_bump", "hug", "headpat", "rps",
            "play_dead", "chicken", "banana");

    /** Slots per page / number of pages. */
    static final int SLOTS_PER_PAGE = 8;
    /**
     * DEFAULT_SLOTS holds exactly 32 ids, which is SLOTS_PER_PAGE * PAGES. slots() reads
     * DEFAULT_SLOTS.get(i) for every index up to 31, so the list must not get shorter.
     */
    static final int PAGES = 4;

    /** Minimum time between emote requests. */
    private static final long MIN_INTERVAL_MS = 500;
    /**
     * lastSent starts at 0, so the first request after launch always passes the throttle.
     */
    private static long lastSent;

    /** Locked emote ids mapped to the play minutes they need; negative means pass-only. */
    private static Map<String, Integer> locked = Map.of();
    private static long playMinutes;

    /** Ticks before an unanswered pair offer is dropped. */
    private static final int OFFER_TICKS = 200;

    static void onUnlocks(long playMin, Map<String, Integer> lockedNow) {
        playMinutes = playMin;
        // The whole map is replaced on each update, so an id missing from lockedNow counts as
        // unlocked. Map.copyOf rejects null keys and null values.
        locked = Map.copyOf(lockedNow);
    }

    static boolean isLocked(String id) {
        return locked.containsKey(id);
    }

    static String lockHint(String id) {
        Integer need = locked.get(id);
        if (need == null) return "";
        if (need < 0) return "伺服器通行證限定";
        return "遊玩 " + hours(need) + " 小時解鎖（目前 " + hours(playMinutes) + " 小時）";
    }

    static String lockShort(String id) {
        Integer need = locked.get(id);
        if (need == null) return "";
        return need < 0 ? "通行證" : hours(need) + "h";
    }

    static String hours(long minutes) {
        // Whole hours print without a decimal: 120 gives "2". Other values are rounded to one
        // place: 90 gives "1.5" and 100 gives "1.7". Locale.ROOT keeps the separator a dot.
        return minutes % 60 == 0 ? String.valueOf(minutes / 60)
                : String.format(Locale.ROOT, "%.1f", minutes / 60.0);
    }

    static List<String> slots() {
        var s = FpMapClient.config().emoteSlots;
        // Invalid layouts are reset; shorter valid ones are padded with the defaults not already placed.
        if (s == null || s.size() > SLOTS_PER_PAGE * PAGES || s.size() % SLOTS_PER_PAGE != 0) {
            s = new ArrayList<>(DEFAULT_SLOTS);
            FpMapClient.config().emoteSlots = s;
        } else if (s.size() < SLOTS_PER_PAGE * PAGES) {
            s = new ArrayList<>(s);
            // With 16 saved ids, indexes 16 to 31 take the default from the same index. A default
            // the player already placed becomes an empty slot "" so no id appears twice.
            for (int i = s.size(); i < SLOTS_PER_PAGE * PAGES; i++) {
                String d = DEFAULT_SLOTS.get(i);
                s.add(s.contains(d) ? "" : d);
            }
            // The repaired list is written back to the config, so every later call returns that
            // same 32-entry list. EmoteWheelScreen can then index it with page * 8 + i.
            FpMapClient.config().emoteSlots = s;
        }
        return s;
    }

    static String nameOf(String id) {
        Emote e = ALL.get(id);
        return e == null ? "" : e.name();
    }

    /** Plays the emote locally and sends it to the server. */
    static void request(String id) {
        var client = class_310.method_1551();
        if (client.field_1724 == null || !ALL.containsKey(id)) return;

        // A locked emote shows its unlock hint and returns before lastSent is touched. Trying a
        // locked emote therefore does not throttle the next request.
        if (isLocked(id)) {
            client.field_1705.method_1758(
                    class_2561.method_43470("§c" + nameOf(id) + " 尚未解鎖：§7" + lockHint(id)), false);
            return;
        }
        long now = System.currentTimeMillis();
        // A second request within 500 ms is dropped silently, with no chat message.
        if (now - lastSent < MIN_INTERVAL_MS) return;
        lastSent = now;

        Emote e = ALL.get(id);
        if (isPair(id)) {
            // pair emotes start with the offer pose until someone nearby answers
            play(client.field_1724, id + "_offer");
            send(id);
            client.field_1705.method_1758(
                    class_2561.method_43470("§7等待回應：§e" + e.name() + "　§7（4 格內的人也選「" + e.name() + "」就會一起做）"), false);
            return;
        }
        play(client.field_1724, id);
        send(id);
        // HOLD and LOOP emotes only end when the player moves or attacks
        String hint = e.kind() == Kind.ONCE ? "" : "　§7移動或攻擊就會停止";
        client.field_1705.method_1758(class_2561.method_43470("§7正在做：§e" + e.name() + hint), false);
    }

    /** Stops the local player's running emote. */
    static void cancelOwn() {
        var client = class_310.method_1551();
        // "stop" is only sent while the local player has an ACTIVE entry. Cancelling with nothing
        // playing sends no packet.
        if (client.field_1724 != null && ACTIVE.containsKey(client.field_1724.method_5667())) {
            stop(client.field_1724);
            send("stop");
        }
    }

    private static void send(String id) {
        // When the server cannot receive the payload, the emote still plays locally and only the
        // packet is skipped.
        if (ClientPlayNetworking.canSend(EmotePayload.TYPE)) {
            ClientPlayNetworking.send(new EmotePayload(id));
        }
    }

    /** Emote of another player relayed by the server ("stop" ends it). */
    static void onRemote(class_11890 avatar, String id) {
        // Hidden ids such as "hug_a" or "rps_win" are in ALL, so relayed helper animations play
        // too. Ids missing from ALL other than "stop" are ignored.
        if ("stop".equals(id)) {
            stop(avatar);
        } else if (ALL.containsKey(id)) {
            play(avatar, id);
        }
    }

    static void play(class_11890 avatar, String id) {
        PlayerAnimationController c = controller(avatar);
        if (c == null) return;
        // Each emote is looked up as animation "emote_" + id and faded in over 3 ticks.
        c.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(3, EasingType.EASE_OUT_SINE),
                class_2960.method_60655("lorvirio", "emote_" + id), true);
        // put replaces any earlier entry for this player. Switching emotes therefore resets both
        // the start position and the tick counter used by tick().
        ACTIVE.put(avatar.method_5667(), new Active(id, avatar.method_23317(), avatar.method_23318(), avatar.method_23321(),
                new int[]{0}));
    }

    static void stop(class_11890 avatar) {
        // The ACTIVE entry is removed first, even when no controller is found. The end animation
        // plays only if the controller is still running.
        ACTIVE.remove(avatar.method_5667());
        PlayerAnimationController c = controller(avatar);
        if (c != null && c.isActive()) fadeOut(c);
    }

    private static final class_2960 END = class_2960.method_60655("lorvirio", "emote_end");

    /** Fades into the end animation, or stops outright if that fails. */
    private static void fadeOut(PlayerAnimationController c) {
        if (!c.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(4, EasingType.EASE_IN_OUT_SINE),
                END, true)) {
            c.stop();
        }
    }

    static String debugState(class_11890 avatar) {
        PlayerAnimationController c = controller(avatar);
        return ACTIVE.containsKey(avatar.method_5667()) + "/" + (c == null ? "null" : c.isActive());
    }

    private static PlayerAnimationController controller(class_11890 avatar) {
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(avatar, LAYER);
        // Gives null when the player has no layer under LAYER or the layer is some other
        // IAnimation. Every caller checks for this.
        return layer instanceof PlayerAnimationController c ? c : null;
    }

    /* ---------- stopping on movement / attacks ---------- */

    private record Active(String id, double x, double y, double z, int[] ticks) {
    }

    /**
     * ticks is a one-element array so tick() can increment it in place inside the otherwise
     * immutable Active record.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    private static void tick(class_310 client) {
        if (ACTIVE.isEmpty()) return;
        // Without a world, no avatar can be looked up, so every entry is dropped without fading.
        if (client.field_1687 == null) { ACTIVE.clear(); return; }

        var it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Active a = e.getValue();
            int t = ++a.ticks()[0];

            class_1297 entity = client.field_1687.method_18470(e.getKey());
            // A player who has left the world, or an entity that is not an avatar, loses its
            // entry.
            if (!(entity instanceof class_11890 avatar)) { it.remove(); continue; }
            PlayerAnimationController c = controller(avatar);
            // give the animation a few ticks to start before trusting isActive()
            if (c == null || (t > 5 && !c.isActive())) { it.remove(); continue; }

            double dx = avatar.method_23317() - a.x(), dz = avatar.method_23321() - a.z();
            // Horizontal drift is compared squared against 0.2. Moving 0.15 along both x and z
            // gives 0.045, which is over 0.04, so it counts as moved. Vertical drift has its own
            // limit of 0.4.
            boolean moved = dx * dx + dz * dz > 0.2 * 0.2 || Math.abs(avatar.method_23318() - a.y()) > 0.4;
            boolean busy = avatar.field_6252 || avatar.field_6235 > 0;
            // moving, swinging or getting hurt ends the emote after the first 3 ticks; parkour emotes may move
            Emote em = ALL.get(a.id());
            boolean movesWhilePlaying = em != null && "parkour".equals(em.category());
            // An unanswered offer ends after 200 ticks even while the player stands still. Its
            // entry is removed before fadeOut, so the next tick does not see it again.
            boolean offerExpired = a.id().endsWith("_offer") && t > OFFER_TICKS;
            if (offerExpired || (t > 3 && ((moved && !movesWhilePlaying) || busy))) {
                it.remove();
                fadeOut(c);
            }
        }
    }
}
