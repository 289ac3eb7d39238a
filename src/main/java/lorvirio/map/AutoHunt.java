/*
 * Runs a server-approved automatic hunting and gathering loop on the client. The toggle key and
 * the /fpauto command send a "start" request over a plain-text payload. onServer parses the
 * server's replies (ok, deny, state, targets, zone, left, stop) into shared static fields. While
 * RUNNING, tick does safety checks, eating and leash-to-anchor steps, and then either fights a
 * target, gathers a marked node or walks to loot, by pressing movement keys and turning the view.
 * A skip map with expiry ticks and a stuck counter keep the loop from retrying targets it cannot
 * reach, and render shows a status line whenever the state is not OFF.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

/**
 * 自動獵殺／自動採集客端端。
 */
public final class AutoHunt {

    /** 近戰出手距離。 */
    private static final double MELEE = 2.8;
    /** 施放技能的距離門檻。 */
    private static final double SKILL_RANGE = 6.0;
    /**
     * Number of ticks a pursuit may go without getting 0.3 blocks closer before progress gives up
     * on it; gatherStep also uses it as its limit on breakTicks.
     */
    private static final int STUCK_TICKS = 80;     // 4 秒
    /**
     * Health fraction below which tick drops the target and walks back to the anchor. Below
     * STOP_HP the whole session halts instead.
     */
    private static final float RETREAT_HP = 0.35f;
    private static final float STOP_HP = 0.18f;

    /**
     * Assigned in register; keyName falls back to "H" while it is still null.
     */
    private static class_304 toggleKey;

    /**
     * Moves from OFF to WAITING in request, then to RUNNING when the server replies "ok". A deny,
     * a server stop or halt returns it to OFF.
     */
    private static State state = State.OFF;
    /**
     * Filled from the server's "ok" reply, with defaults "hunt", "" and "break" when a key is
     * absent.
     */
    private static String mode = "hunt", zone = "", gatherHow = "break";
    /**
     * Written by "zone" messages and cleared on disconnect, so it can be null while the loop is
     * OFF; zoneHere() reads it.
     */
    private static volatile String zoneHere;
    private static double radius = 24;
    /**
     * leftSec is the number of seconds left at wall-clock time leftAtMs, and secondsLeft counts
     * down from that pair. A value of 0 turns the local countdown off.
     */
    private static long leftSec, leftAtMs;
    /**
     * The player's position when "ok" arrived. Every radius check and every retreat is measured
     * from it.
     */
    private static class_243 anchor;

    private static class_1297 target;
    private static class_2338 gatherPos;
    /**
     * Progress state that progress shares across whichever target, node or loot is being chased.
     * setTarget and pickNode reset it only when the goal changes.
     */
    private static double bestDist;
    private static int stuck, skillCd, skillIdx;
    /**
     * eatTicks is -1 when not eating and otherwise counts ticks spent eating. prevSlot holds the
     * hotbar slot to restore afterwards, or -1.
     */
    private static int eatTicks = -1, prevSlot = -1;
    private static int breakTicks;
    private static int kills, gathers;
    /**
     * sawBusy records that the server reported busy while gatherPos was set, so that the busy flag
     * clearing can be counted as one finished gather.
     */
    private static boolean serverBusy, sawBusy, warnedNoTool;
    /**
     * Hotbar indices reported by the server in "state" messages; -1 means none.
     */
    private static int toolSlot = -1, weaponSlot = -1;
    /**
     * 暫時不再打／挖的標的（實體 id、伺服器 sid 或採集點座標）→ 到期的 gameTick。
     */
    private static final Map<Object, Long> skip = new HashMap<>();

    // ── 伺服器送來、帶位置的怪物清單 ──
    // sid → {x, y, z, 尺寸}
    private static final Map<Integer, double[]> serverTargets = new HashMap<>();
    /**
     * Set by the first "targets" message and reset by "ok". While it is true, pickTarget uses only
     * the server list.
     */
    private static boolean serverListed;
    /**
     * The sid of the current target when it was chosen from the server list, or -1 when it came
     * from the local scan.
     */
    private static int targetSid = -1;
    /** 上次出手打人的 gameTick（估算清單裡離場是被打死還是移走）。 */
    private static long lastHitTick = -1000;

    private AutoHunt() {}

    /**
     * The same payload type is registered in both directions, so one record carries the client's
     * requests and the server's replies.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(AutoHuntPayload.TYPE, AutoHuntPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(AutoHuntPayload.TYPE, AutoHuntPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(AutoHuntPayload.TYPE,
                (payload, context) -> onServer(payload.text()));

        // 斷線時清掉狀態；連線已經斷了，不用通知伺服器。
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            // Passes false so nothing is sent over a connection that is already gone.
            halt(null, false);
            zoneHere = null;
        }));

        // H 只開關狩獵，要選模式打 /fpauto <hunt|gather|both>。
        toggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lorvirio_map.autohunt", class_3675.class_307.field_1668,
                72 /* H */, FpMapClient.mainCategory()));
        // tick runs at the end of every client tick, even when the state is OFF, so that key
        // presses are still consumed.
        ClientTickEvents.END_CLIENT_TICK.register(AutoHunt::tick);
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR,
                class_2960.method_60655("lorvirio_map", "autohunt"), AutoHunt::render);

        // A bare /fpauto toggles hunt mode. The subcommands always send a new request and restart
        // a session that is already running.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("fpauto")
                        .executes(c -> { toggle("hunt"); return 1; })
                        .then(ClientCommandManager.literal("hunt").executes(c -> { request("hunt"); return 1; }))
                        .then(ClientCommandManager.literal("gather").executes(c -> { request("gather"); return 1; }))
                        .then(ClientCommandManager.literal("both").executes(c -> { request("both"); return 1; }))
                        .then(ClientCommandManager.literal("stop").executes(c -> { halt("已手動停止", true); return 1; }))));
    }

    public static boolean running() { return state == State.RUNNING; }

    /** 玩家現在站在哪個狩獵區（不在任何區內時為 null）。 */
    public static String zoneHere() { return zoneHere; }

    /** 開關鍵目前綁定的鍵名。 */
    public static String keyName() {
        return toggleKey == null ? "H" : toggleKey.method_16007().getString();
    }

    private static void toggle(String kind) {
        // The WAITING state also counts as not OFF, so pressing the key while a request is pending
        // cancels it.
        if (state == State.OFF) request(kind); else halt("已停止自動掛機", true);
    }

    private static void request(String kind) {
        // canSend is false when the server has not opened this channel, so the request never
        // leaves the client.
        if (!ClientPlayNetworking.canSend(AutoHuntPayload.TYPE)) {
            say("§c這個伺服器沒有開放自動掛機");
            return;
        }
        // A running session is stopped quietly, and the server is told "stop" before the new
        // "start" goes out.
        if (state == State.RUNNING) halt(null, true);
        state = State.WAITING;
        ClientPlayNetworking.send(new AutoHuntPayload("start\nmode=" + kind));
        say("§7向伺服器申請自動掛機…");
    }

    /**
     * The first line is the command and each later line is key=value. Lines without '=', or
     * starting with it, are dropped, and a repeated key keeps its last value; for example
     * "ok\nmode=both\nradius=30" gives command ok with mode both and radius 30.
     */
    private static void onServer(String text) {
        String[] lines = text.split("\n");
        Map<String, String> kv = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) kv.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
        }
        class_310 mc = class_310.method_1551();
        switch (lines[0]) {
            case "ok" -> {
                // The reply is ignored if there is no player to take the anchor position from.
                if (mc.field_1724 == null) return;
                mode = kv.getOrDefault("mode", "hunt");
                radius = parse(kv.get("radius"), 24);
                zone = kv.getOrDefault("zone", "");
                gatherHow = kv.getOrDefault("gather", "break");
                setLeft(kv.get("left"));
                // Fixing the anchor here means the session is centred on wherever the player stood
                // when the approval arrived.
                anchor = mc.field_1724.method_73189();
                kills = 0; gathers = 0;
                // Skips, the server list and the sid from an earlier session are cleared so none
                // of them carry over.
                skip.clear();
                serverTargets.clear();
                serverListed = false;
                targetSid = -1;
                state = State.RUNNING;
                say("§a自動掛機開始：" + label() + (zone.isEmpty() ? "" : "（" + zone + "）")
                        + "　§7按 " + toggleKey.method_16007().getString() + " 或移動就停止");
            }
            case "left" -> setLeft(kv.get("left"));
            case "state" -> {
                // Only the literal "1" counts as busy. A missing or unparsable tool or weapon
                // value becomes -1.
                serverBusy = "1".equals(kv.get("busy"));
                toolSlot = (int) parse(kv.get("tool"), -1);
                weaponSlot = (int) parse(kv.get("weapon"), -1);
                // A tool showing up again re-arms the one-time "no tool" warning in gatherStep.
                if (toolSlot >= 0) warnedNoTool = false;
            }
            case "deny" -> {
                // The state is set directly rather than through halt, so no stop is sent back for
                // a request that was refused.
                state = State.OFF;
                say("§c" + kv.getOrDefault("msg", "伺服器拒絕自動掛機"));
            }
            // The server ended the session, so halt is called without sending a stop back.
            case "stop" -> halt("§e" + kv.getOrDefault("msg", "自動掛機已結束"), false);
            case "zone" -> zoneHere = "1".equals(kv.get("in")) ? kv.getOrDefault("name", "") : null;
            case "targets" -> onTargets(kv.getOrDefault("list", ""));
            default -> {}
        }
    }

    /**
     * A stop is sent only when a session or request exists, the caller asks for it and the channel
     * is open. The summary of kills and gathers is added only if the loop was actually RUNNING.
     */
    private static void halt(String msg, boolean tellServer) {
        if (state != State.OFF && tellServer && ClientPlayNetworking.canSend(AutoHuntPayload.TYPE))
            ClientPlayNetworking.send(new AutoHuntPayload("stop\nreason=client"));
        boolean was = state == State.RUNNING;
        state = State.OFF;
        target = null;
        gatherPos = null;
        releaseKeys();
        breakTicks = 0; serverBusy = false; sawBusy = false;
        // eatTicks >= 0 means eating is holding the use key, so the key has to be released here or
        // it would stay held.
        if (eatTicks >= 0) {
            // 吃到一半停下時也要放開使用鍵
            class_310 mc = class_310.method_1551();
            if (mc.field_1690 != null) mc.field_1690.field_1904.method_23481(false);
        }
        eatTicks = -1;
        if (msg != null) say(msg + (was ? "　§7擊殺 " + kills + "、採集 " + gathers : ""));
    }

    /**
     * The checks run in priority order. Missing world or player, death, manual input, an open
     * screen, time used up and critical health all come before eating, leashing, fighting,
     * gathering and looting.
     */
    private static void tick(class_310 mc) {
        // 把累積的按鍵事件都消化掉。
        while (toggleKey.method_1436()) toggle("hunt");
        if (state != State.RUNNING) return;

        class_746 p = mc.field_1724;
        // Missing client parts stop the loop silently, without telling the server.
        if (p == null || mc.field_1687 == null || mc.field_1761 == null) { halt(null, false); return; }
        if (!p.method_5805()) { halt("§c角色倒下，自動掛機停止", true); return; }
        if (playerTookOver(mc)) { halt("§e偵測到手動操作，自動掛機停止", true); return; }
        // An open screen pauses the loop without halting it; keys are released so the player does
        // not keep walking.
        if (mc.field_1755 != null) { releaseKeys(); return; }

        // 除了伺服器的通知，本地也倒數剩餘時數，用完就停。
        if (leftSec > 0 && secondsLeft() <= 0) {
            halt("§e今日自動掛機時數已用完", true);
            return;
        }

        // Math.max(1f, ...) keeps the division away from zero when the maximum health is below 1.
        float hp = p.method_6032() / Math.max(1f, p.method_6063());
        if (hp < STOP_HP) { halt("§c血量過低，自動掛機停止", true); return; }
        // Eating comes before releaseKeys and movement, so the player stands still while the use
        // key is held.
        if (eating(mc, p)) return;   // 吃東西期間不移動不攻擊
        // 每 tick 先放開移動鍵，下面需要時再按。
        releaseKeys();

        if (skillCd > 0) skillCd--;

        // While retreating, the player walks back until within 2 blocks of the anchor and then
        // simply waits there.
        if (hp < RETREAT_HP) {
            target = null;
            if (p.method_73189().method_1022(anchor) > 2) walkTo(mc, p, anchor);
            return;
        }
        // The leash is 4 blocks looser than the search radius, so chasing a target at the edge
        // does not trigger it at once.
        if (p.method_73189().method_1022(anchor) > radius + 4) {
            target = null; gatherPos = null;
            walkTo(mc, p, anchor);
            return;
        }

        // "hunt" turns gathering off and "gather" turns hunting off. "both", or any other value,
        // turns both on.
        boolean hunt = !"gather".equals(mode), gather = !"hunt".equals(mode);

        // 目標死了或被移除，而且離得不遠，就算一次擊殺。
        if (target instanceof class_1309 le
                && (le.method_29504() || le.method_31481()) && p.method_5739(le) < 8) {
            // Only targets that died or were removed within 8 blocks are counted; targets from the
            // server list are counted in onTargets instead.
            kills++;
            target = null;
            targetSid = -1;
        }

        // Once the server has started processing a node, gathering it takes priority over fighting
        // until the busy flag clears.
        if (gatherPos != null && (serverBusy || sawBusy)) { gatherStep(mc, p); return; }

        // && binds tighter than ||, so this means hunting is on and the current target is still
        // valid or a new one can be picked.
        if (hunt && validTarget(p, target) || hunt && pickTarget(mc, p)) {
            fight(mc, p);
            return;
        }
        // Cleared so that HUD and eating checks do not see a stale target when hunting is off or
        // nothing is found.
        target = null;

        if (gather && (gatherPos != null || pickNode(mc, p))) {
            gatherStep(mc, p);
            return;
        }

        // 沒事做時撿附近的掉落物，都沒有就回定錨點。
        class_1542 loot = nearestLoot(mc, p);
        // With no loot in range, the player heads back to the anchor but stops within 3 blocks of
        // it.
        if (loot != null) walkTo(mc, p, loot.method_73189());
        else if (p.method_73189().method_1022(anchor) > 3) walkTo(mc, p, anchor);
    }

    // ── 狩獵 ──

    private static boolean validTarget(class_746 p, class_1297 e) {
        if (e == null || e.method_31481()) return false;
        // A target from the server list counts as alive while its sid is still on the list, and it
        // gets 2 extra blocks of radius. A target from the local scan must itself be alive and
        // within radius.
        if (targetSid >= 0) {
            // 伺服器清單上還在就算活的。
            return serverTargets.containsKey(targetSid)
                    && e.method_73189().method_1022(anchor) <= radius + 2
                    && !skipped(targetSid, p);
        }
        // 清單還沒到之前：自己判斷活著、在範圍內。
        return e instanceof class_1309 le
                && le.method_5805() && le.method_73189().method_1022(anchor) <= radius
                && !skipped(e.method_5628(), p);
    }

    /** 伺服器送來的目標清單：每筆 sid:x:y:z:尺寸，以分號分隔。 */
    private static void onTargets(String list) {
        // Entries with fewer than five fields, or with any number that will not parse, are
        // dropped. For example "12:10.5:64:-3:0.6" becomes sid 12 at (10.5, 64, -3) with size 0.6.
        Map<Integer, double[]> next = new HashMap<>();
        for (String part : list.split(";")) {
            String[] f = part.split(":");
            if (f.length < 5) continue;
            try {
                next.put(Integer.parseInt(f[0]), new double[]{
                        Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), Double.parseDouble(f[4])});
            } catch (NumberFormatException ignored) {}
        }
        class_310 mc = class_310.method_1551();
        // When the current target leaves the list, it counts as a kill only if a hit landed within
        // the last 80 ticks. Otherwise it is treated as moved away.
        if (targetSid >= 0 && !next.containsKey(targetSid)) {
            // 目標從清單消失：最近打過就當作打死了。
            if (mc.field_1687 != null
                    && mc.field_1687.method_75260() - lastHitTick < 80) kills++;
            target = null;
            targetSid = -1;
        }
        // The whole map is replaced, so any sid left out of this message stops being a candidate.
        serverTargets.clear();
        serverTargets.putAll(next);
        serverListed = true;
    }

    /**
     * 把清單上的 sid 對回客端實體：先直接用 sid 找，找不到就挑水平上
     * 離清單座標最近、可攻擊的實體。
     */
    private static class_1297 resolve(class_310 mc, class_746 p, int sid, double[] at) {
        // First tries the sid as a client entity id and accepts it if that entity exists, is not
        // removed and is not the player.
        class_1297 same = mc.field_1687.method_8469(sid);
        if (same != null && !same.method_31481() && same != p) return same;
        class_243 pos = new class_243(at[0], at[1], at[2]);
        class_1297 best = null;
        // The threshold is a squared horizontal distance: 2.25 plus the listed size. With size
        // 0.6, an entity must lie within about 1.69 blocks horizontally of the listed point.
        double bestD = 1.5 * 1.5 + at[3];
        for (class_1297 e : mc.field_1687.method_18112()) {
            // Skips the player, loot items and the other excluded entity kinds, as well as
            // entities that fail method_5863 or have been removed.
            if (e == p || e instanceof class_1657 || e instanceof class_1542
                    || e instanceof class_1531 || !e.method_5863() || e.method_31481()) continue;
            // 高度要落在清單座標附近
            if (e.method_23318() > at[1] + at[3] + 1 || e.method_5829().field_1325 < at[1] - 1) continue;
            double dx = e.method_23317() - pos.field_1352, dz = e.method_23321() - pos.field_1350;
            double d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    private static boolean pickTarget(class_310 mc, class_746 p) {
        // Once the server has sent a list, the local scan is never used again in this session.
        if (serverListed) return pickServerTarget(mc, p);
        class_1297 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_1569)) continue;
            if (!(e instanceof class_1309 le) || !le.method_5805() || e.method_5767()) continue;
            if (e.method_73189().method_1022(anchor) > radius) continue;
            if (skipped(e.method_5628(), p)) continue;
            if (dangerous(e)) continue;
            // 離得近優先；高低差大或看不見的扣分。
            double d = e.method_5739(p);
            // The score is distance plus three times the height difference, plus 12 if the target
            // cannot be seen. A hidden mob 5 blocks away and 1 block higher scores 20, so it loses
            // to a visible, level mob 10 blocks away that scores 10.
            double score = d + Math.abs(e.method_23318() - p.method_23318()) * 3 + (p.method_6057(e) ? 0 : 12);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        setTarget(best);
        return best != null;
    }

    /** 從伺服器清單挑最近的一隻，用 resolve() 對回客端實體。 */
    private static boolean pickServerTarget(class_310 mc, class_746 p) {
        class_1297 best = null; int bestSid = -1; double bestScore = Double.MAX_VALUE;
        for (var en : serverTargets.entrySet()) {
            int sid = en.getKey();
            if (skipped(sid, p)) continue;
            class_1297 e = resolve(mc, p, sid, en.getValue());
            if (e == null || dangerous(e) || (e instanceof class_1309 le && le.method_29504())) continue;
            double d = e.method_5739(p);
            double score = d + Math.abs(e.method_23318() - p.method_23318()) * 3 + (p.method_6057(e) ? 0 : 12);
            if (score < bestScore) { bestScore = score; best = e; bestSid = sid; }
        }
        setTarget(best);
        // The sid is kept beside the entity so that validTarget and onTargets can follow it on the
        // server list.
        targetSid = best == null ? -1 : bestSid;
        return best != null;
    }

    /**
     * 眼睛到目標碰撞箱最近點的距離。
     */
    private static double reach(class_746 p, class_1297 t) {
        // Each eye coordinate is clamped into the target's box, which gives the nearest point of
        // the box; the result is 0 when the eye is inside the box.
        class_243 eye = p.method_33571();
        class_238 bb = t.method_5829();
        double x = class_3532.method_15350(eye.field_1352, bb.field_1323, bb.field_1320);
        double y = class_3532.method_15350(eye.field_1351, bb.field_1322, bb.field_1325);
        double z = class_3532.method_15350(eye.field_1350, bb.field_1321, bb.field_1324);
        return eye.method_1022(new class_243(x, y, z));
    }

    /** 離危險區 / 頭目標記太近的怪不碰。 */
    private static boolean dangerous(class_1297 e) {
        // Any danger marker, or any marker in the "boss" category, within 3 blocks on x and z and
        // 4 blocks on y makes the entity off limits.
        for (var m : FpMapClient.store().all()) {
            if (!m.danger() && !"boss".equals(m.category())) continue;
            if (Math.abs(m.x() - e.method_23317()) < 3 && Math.abs(m.z() - e.method_23321()) < 3
                    && Math.abs(m.y() - e.method_23318()) < 4) return true;
        }
        return false;
    }

    private static void setTarget(class_1297 e) {
        // bestDist and stuck are reset only for a new target, so progress keeps measuring the same
        // chase across ticks.
        if (e != target) { target = e; bestDist = Double.MAX_VALUE; stuck = 0; }
    }

    private static void fight(class_310 mc, class_746 p) {
        class_1297 t = target;
        double d = reach(p, t);
        // Switches to the weapon slot the server reported, if it is not already selected.
        if (weaponSlot >= 0 && p.method_31548().method_67532() != weaponSlot)
            p.method_31548().method_61496(weaponSlot);
        // 瞄準碰撞箱中上段。
        class_238 bb = t.method_5829();
        lookAt(p, new class_243(t.method_23317(), Math.min(bb.field_1325 - 0.3, bb.field_1322 + bb.method_17940() * 0.6), t.method_23321()));
        if (d > MELEE) {
            // The skip key is the sid for a server-listed target, otherwise the entity id.
            // progress may clear target once the chase has been stuck for too long.
            progress(p, d, targetSid >= 0 ? targetSid : target.method_5628());
            // If progress gave up, the chase ends here instead of walking to a target that has
            // just been dropped.
            if (target == null) { targetSid = -1; return; }
            walkTo(mc, p, t.method_73189());
        }
        // Skills are cast in turn from the configured slots, one every 30 ticks, with the cooldown
        // counted down in tick. An empty list casts nothing.
        if (d <= SKILL_RANGE && skillCd == 0 && p.method_6057(t)) {
            int[] slots = FpMapClient.config().autoSkills();
            if (slots.length > 0) {
                SkillKeys.autoCast(slots[skillIdx++ % slots.length]);
                skillCd = 30;
            }
        }
        // 在近戰距離內、攻擊冷卻滿了才揮。
        if (d <= MELEE && p.method_7261(0.5f) >= 0.95f && p.method_6057(t)) {
            // Attacks only within MELEE distance, with the value from method_7261 at 0.95 or more,
            // and with a clear line of sight.
            mc.field_1761.method_2918(p, t);
            p.method_6104(class_1268.field_5808);
            // This tick is what onTargets compares against when a listed target disappears.
            lastHitTick = p.method_73183().method_75260();
        }
    }

    // ── 採集 ──

    private static boolean pickNode(class_310 mc, class_746 p) {
        // Picks the nearest unlocked, non-danger "node" or "event" marker within radius of the
        // anchor that is not currently skipped.
        class_2338 best = null; double bestD = Double.MAX_VALUE;
        for (var m : FpMapClient.store().all()) {
            String c = m.category();
            if (!"node".equals(c) && !"event".equals(c)) continue;
            if (m.locked() || m.danger()) continue;
            class_2338 pos = class_2338.method_49637(m.x(), m.y(), m.z());
            if (class_243.method_24953(pos).method_1022(anchor) > radius) continue;
            if (skipped(pos, p)) continue;
            double d = class_243.method_24953(pos).method_1022(p.method_73189());
            if (d < bestD) { bestD = d; best = pos; }
        }
        // The chase state is reset only when the chosen node changes, so repeated calls do not
        // undo stuck counting.
        if (best != null && !best.equals(gatherPos)) {
            gatherPos = best; bestDist = Double.MAX_VALUE; stuck = 0;
        }
        return best != null;
    }

    private static void gatherStep(class_310 mc, class_746 p) {
        class_243 c = class_243.method_24955(gatherPos);
        double flat = Math.sqrt((c.field_1352 - p.method_23317()) * (c.field_1352 - p.method_23317())
                + (c.field_1350 - p.method_23321()) * (c.field_1350 - p.method_23321()));   // 水平距離
        // While the server reports busy, the player just looks at the node. On the first tick
        // after busy clears, the next branch counts one gather and frees the node.
        if (serverBusy) {
            // 伺服器正在處理這格的採集：看著它等結束。
            lookAt(p, c.method_1031(0, 1, 0));
            breakTicks = 1; sawBusy = true;
            return;
        }
        // 忙碌狀態結束就算採集完成一次。
        if (sawBusy) { gathers++; sawBusy = false; breakTicks = 0; gatherPos = null; return; }
        // Without a tool, the warning is shown once per tool loss and each node is skipped for 600
        // ticks, while hunting carries on.
        if (toolSlot < 0) {
            // 快捷欄沒有採集工具：提示一次，跳過這個點。
            if (!warnedNoTool) say("§e快捷欄沒有採集工具，自動採集暫停（打怪照常）");
            warnedNoTool = true;
            done();
            return;
        }
        // Walks until within 2.2 blocks horizontally. Distance along that walk feeds progress,
        // keyed by the node position.
        if (flat > 2.2) { progress(p, flat, gatherPos); walkTo(mc, p, c); return; }
        if (p.method_31548().method_67532() != toolSlot) p.method_31548().method_61496(toolSlot);
        lookAt(p, c.method_1031(0, 1, 0));
        // The test uses the value before it is incremented, so the tool is used when the counter
        // reads 5, 25, 45 and 65. After 81 calls the counter passes STUCK_TICKS and the node is
        // given up, which allows about four uses.
        if (breakTicks++ % 20 == 5) {
            // 每 20 tick 用一次手上的工具。
            mc.field_1761.method_2919(p, class_1268.field_5808);
            p.method_6104(class_1268.field_5808);
        }
        if (breakTicks > STUCK_TICKS) done();
    }

    /**
     * Puts the current node on the skip list for 600 ticks and clears all gather state, so
     * pickNode moves on to another node.
     */
    private static void done() {
        class_310 mc = class_310.method_1551();
        if (gatherPos != null && mc.field_1687 != null)
            skip.put(gatherPos, mc.field_1687.method_75260() + 600);
        gatherPos = null; breakTicks = 0; sawBusy = false;
    }

    // ── 吃食物 ──

    private static boolean eating(class_310 mc, class_746 p) {
        // Holds the use key for as long as eating lasts. Eating ends after 46 ticks, or after 5
        // ticks once method_6115 turns false, and then the previous slot is restored.
        if (eatTicks >= 0) {
            mc.field_1690.field_1904.method_23481(true);
            if (++eatTicks > 45 || (!p.method_6115() && eatTicks > 5)) {
                mc.field_1690.field_1904.method_23481(false);
                if (prevSlot >= 0) p.method_31548().method_61496(prevSlot);
                prevSlot = -1; eatTicks = -1;
            }
            return true;
        }
        // Eating starts only when the value from method_7344().method_7586() is below 12, and not
        // while a target is within 5 blocks.
        if (p.method_7344().method_7586() >= 12) return false;
        // 目標就在旁邊時先不吃。
        if (target != null && p.method_5739(target) < 5) return false;
        // Takes the first of the nine hotbar slots whose stack has a field_50075 component and no
        // field_49651 component.
        for (int i = 0; i < 9; i++) {
            class_1799 s = p.method_31548().method_5438(i);
            if (s.method_7960() || s.method_58694(class_9334.field_50075) == null
                    || s.method_58694(class_9334.field_49651) != null) continue;
            // The current slot is saved before switching, so fighting or gathering resumes with
            // the same item afterwards.
            prevSlot = p.method_31548().method_67532();
            p.method_31548().method_61496(i);
            releaseKeys();
            eatTicks = 0;
            return true;
        }
        return false;
    }

    // ── 撿掉落物 ──

    private static class_1542 nearestLoot(class_310 mc, class_746 p) {
        // Starts at 10, so only loot closer than 10 blocks to the player is ever picked.
        class_1542 best = null; double bestD = 10;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_1542 it)) continue;
            if (it.method_73189().method_1022(anchor) > radius) continue;
            if (skipped(e.method_5628(), p)) continue;
            double d = it.method_5739(p);
            if (d < bestD) { bestD = d; best = it; }
        }
        // Loot that the player cannot get closer to is skipped by entity id once the stuck limit
        // is passed.
        if (best != null) progress(p, bestD, best.method_5628());
        return best;
    }

    // ── 移動 ──

    private static void walkTo(class_310 mc, class_746 p, class_243 dest) {
        // Returns without pressing anything when within sqrt(0.5), about 0.71 blocks,
        // horizontally.
        double dx = dest.field_1352 - p.method_23317(), dz = dest.field_1350 - p.method_23321();
        if (dx * dx + dz * dz < 0.5) return;
        // The heading comes from atan2 converted to degrees, minus 90. The body turns at most 25
        // degrees per tick, so long turns take several ticks.
        float yaw = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90;
        p.method_36456(turn(p.method_36454(), yaw, 25));

        // An unsafe step ahead puts the target on the skip list for 400 ticks, or the node for 600
        // ticks through done, and the loop stops for this tick.
        if (!safeAhead(mc, p)) {
            if (target != null) skip.put(targetSid >= 0 ? targetSid : target.method_5628(), mc.field_1687.method_75260() + 400);
            if (gatherPos != null) done();   // 該點暫時跳過、換下一個
            target = null;
            return;
        }

        mc.field_1690.field_1894.method_23481(true);
        // A squared distance above 36 means more than 6 blocks, which is when sprinting starts.
        mc.field_1690.field_1867.method_23481(dx * dx + dz * dz > 36);   // > 6 格才衝刺
        // Jump stays held only while one of these two flags is true, since releaseKeys clears it
        // on every tick.
        if (p.field_5976 || p.method_5799()) mc.field_1690.field_1903.method_23481(true);
    }

    /** 沿朝向看前方一格往下幾格：先碰到岩漿、或一直沒有地板（落差太大）就不走。 */
    private static boolean safeAhead(class_310 mc, class_746 p) {
        // Checks the column 1.2 blocks ahead along the facing direction, from one block below the
        // feet down to five below. Lava means unsafe, and the first block with a non-empty
        // collision shape means safe.
        class_243 look = class_243.method_1030(0, p.method_36454());
        class_2338 front = class_2338.method_49637(p.method_23317() + look.field_1352 * 1.2, p.method_23318(), p.method_23321() + look.field_1350 * 1.2);
        for (int dy = 0; dy >= -4; dy--) {
            class_2680 s = mc.field_1687.method_8320(front.method_10069(0, dy - 1, 0));
            if (s.method_26227().method_15767(class_3486.field_15518)) return false;
            if (!s.method_26220(mc.field_1687, front.method_10069(0, dy - 1, 0)).method_1110()) return true; // 有地板
        }
        return false; // 往下都沒有地板
    }

    /**
     * Getting more than 0.3 blocks closer than the best distance so far resets the counter. For
     * example, with a best of 10, 9.8 still counts as stuck and 9.6 resets it.
     */
    private static void progress(class_746 p, double d, Object key) {
        if (d < bestDist - 0.3) { bestDist = d; stuck = 0; }
        else if (++stuck > STUCK_TICKS) {
            // Once stuck passes STUCK_TICKS, the key is skipped for 600 ticks, whatever it is
            // (entity id, sid or block position).
            skip.put(key, p.method_73183().method_75260() + 600);
            // For a block position the node's gather state is also cleared through done.
            if (key instanceof class_2338) done();
            target = null; stuck = 0; bestDist = Double.MAX_VALUE;
        }
    }

    private static boolean skipped(Object key, class_746 p) {
        Long until = skip.get(key);
        if (until == null) return false;
        // Expired entries are removed here, when they are next checked, rather than on a timer.
        if (p.method_73183().method_75260() >= until) { skip.remove(key); return false; }
        return true;
    }

    /**
     * Turns at most 30 degrees of yaw and 20 degrees of pitch per tick toward the point, with
     * pitch kept within -90 to 90.
     */
    private static void lookAt(class_746 p, class_243 at) {
        class_243 eye = p.method_33571();
        double dx = at.field_1352 - eye.field_1352, dy = at.field_1351 - eye.field_1351, dz = at.field_1350 - eye.field_1350;
        float yaw = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90;
        float pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
        p.method_36456(turn(p.method_36454(), yaw, 30));
        p.method_36457(class_3532.method_15363(turn(p.method_36455(), pitch, 20), -90, 90));
    }

    private static float turn(float from, float to, float max) {
        // Clamping the adjusted difference to -max..max limits how far the angle can move in one
        // call.
        return from + class_3532.method_15363(class_3532.method_15393(to - from), -max, max);
    }

    /**
     * 偵測手動操作：玩家自己按住了移動或跳躍鍵（只看綁在鍵盤上的實體按鍵）。
     */
    private static boolean playerTookOver(class_310 mc) {
        // Reads the physical keyboard state of the bound keys, not the binding's pressed flag, so
        // the keys this loop presses itself do not count as the player taking over.
        for (class_304 k : new class_304[]{mc.field_1690.field_1894, mc.field_1690.field_1881,
                mc.field_1690.field_1913, mc.field_1690.field_1849, mc.field_1690.field_1903}) {
            class_3675.class_306 key
                    = KeyBindingHelper.getBoundKeyOf(k);
            // Mouse bindings and unbound keys (code -1) are ignored.
            if (key.method_1442() != class_3675.class_307.field_1668
                    || key.method_1444()==-1) continue;
            if (class_3675.method_15987(
                    mc.method_22683(), key.method_1444())) return true;
        }
        return false;
    }

    /**
     * Releases only the three keys walkTo presses; the use key is handled by eating and halt.
     */
    private static void releaseKeys() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690 == null) return;
        mc.field_1690.field_1894.method_23481(false);
        mc.field_1690.field_1867.method_23481(false);
        mc.field_1690.field_1903.method_23481(false);
    }

    // ── HUD ──

    private static void render(class_332 g, class_9779 dt) {
        if (state == State.OFF) return;
        class_310 mc = class_310.method_1551();
        // Draws nothing while the options flag field_1842 is set.
        if (mc.field_1690.field_1842) return;
        String text;
        if (state == State.WAITING) {
            text = "§7自動掛機申請中…";
        } else {
            long s = secondsLeft();
            // The time is formatted as h:mm:ss, so 3725 seconds shows as 1:02:05. It is hidden
            // when no limit is known.
            String left = leftSec > 0 ? String.format("　剩 %d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : "";
            String doing = target != null ? "戰鬥中" : gatherPos != null ? "採集中" : "尋找目標";
            text = "§a⚔ 自動" + label() + "§f｜" + doing + "｜擊殺 " + kills + "　採集 " + gathers + "§7" + left;
        }
        int w = mc.field_1772.method_1727(text);
        // Centred horizontally 4 pixels from the top, on a translucent black box 4 pixels wider
        // than the text on each side.
        int x = (g.method_51421() - w) / 2, y = 4;
        g.method_25294(x - 4, y - 2, x + w + 4, y + 10, 0x88000000);
        g.method_25303(mc.field_1772, text, x, y, 0xFFFFFFFF);
    }

    private static String label() {
        return switch (mode) {
            case "gather" -> "採集";
            case "both" -> "狩獵＋採集";
            default -> "狩獵";
        };
    }

    private static void setLeft(String v) {
        // A missing or unparsable value becomes 0, which turns off the local countdown in tick and
        // in the HUD.
        leftSec = (long) parse(v, 0);
        leftAtMs = System.currentTimeMillis();
    }

    private static long secondsLeft() {
        // Elapsed time is counted in whole seconds and never drops below 0. For example, 3600
        // seconds with 90 seconds elapsed gives 3510.
        return Math.max(0, leftSec - (System.currentTimeMillis() - leftAtMs) / 1000);
    }

    private static double parse(String v, double def) {
        try { return v == null ? def : Double.parseDouble(v); } catch (NumberFormatException e) { return def; }
    }

    private static void say(String msg) {
        class_310 mc = class_310.method_1551();
        // Messages are dropped when there is no player to show them to.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(msg), false);
    }

    enum State { OFF, WAITING, RUNNING }

    /** 純 UTF-8 文字：第一行是指令，之後每行 key=value。 */
    public record AutoHuntPayload(String text) implements class_8710 {
        /**
         * This channel id is what canSend checks when deciding whether the server offers
         * automation.
         */
        public static final class_8710.class_9154<AutoHuntPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("lorvirio", "autohunt"));
        /**
         * The encoder passes the text's UTF-8 bytes to the buffer. The decoder reads every
         * remaining readable byte, so the text must fill the whole payload.
         */
        public static final class_9139<class_2540, AutoHuntPayload> CODEC =
                class_9139.method_56437(
                        (buf, p) -> buf.method_52983(p.text().getBytes(StandardCharsets.UTF_8)),
                        buf -> {
                            byte[] bytes = new byte[buf.readableBytes()];
                            buf.method_52979(bytes);
                            return new AutoHuntPayload(new String(bytes, StandardCharsets.UTF_8));
                        });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }
}
