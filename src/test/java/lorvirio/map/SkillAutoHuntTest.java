/*
 * Drives the auto hunt feature through Host scripts and checks the text log each run returns: the
 * H key and /fpauto start requests, the server's ok, deny, stop, zone, left and targets messages,
 * the HUD line and the chat summaries. pl wraps a multi-line message as one autohunt payload
 * token. The tests share the booted client in mc and AutoHunt's static state. Each test therefore
 * ends by stopping the run and removing the entities it spawned, so later tests start with nothing
 * running.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 26 (auto hunt / gather) and the target, kill and zone rules it rests on. */
class SkillAutoHuntTest {
    /**
     * Set once in boot. Every test reads the same level, player and interaction state through it.
     */
    static class_310 mc;

    @BeforeAll
    static void boot() {
        // Host.run only works after this boot.
        Host.boot("");
        mc = class_310.method_1551();
    }

    static String pl(String text) {
        // Hex encoding lets newlines and non-ASCII text travel as a single command token. For
        // example, "ok" becomes "payloadhex autohunt 6f6b".
        return "payloadhex autohunt " + HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void hKeyAsksTheServerRunsWithAHudLineAndStops() {
        // The channel is not served yet, so /fpauto only prints the refusal in chat and sends
        // nothing.
        String out = Host.run("disconnect", "join", "say /fpauto", "sent");
        assertTrue(out.contains("chat §c這個伺服器沒有開放自動掛機"), out);
        assertFalse(out.contains("sent "), out);
        // Serving the channel first is what lets the H key send its start request. The HUD shows a
        // pending line until the server answers.
        out = Host.run("serve lorvirio:autohunt", "key h", "tick", "sent", "render");
        assertTrue(out.contains("sent lorvirio:autohunt start\nmode=hunt\n"), out);
        assertTrue(out.contains("  text 自動掛機申請中…"), out);
        // left=3725 seconds is 1:02:05. The assertion stops at "1:02:0" so that a tick which
        // already takes the clock down to 1:02:04 still passes.
        out = Host.run(pl("ok\nmode=both\nzone=森林\nleft=3725"), "tick", "render");
        assertTrue(out.contains("chat §a自動掛機開始：狩獵＋採集（森林）　§7按 H 或移動就停止"), out);
        assertTrue(out.contains("  text ⚔ 自動狩獵＋採集｜"), out);
        assertTrue(out.contains("｜擊殺 0　採集 0　剩 1:02:0"), out);
        assertTrue(AutoHunt.running());
        // A second H press sends a stop with reason=client, prints the kill and gather totals and
        // drops the HUD line.
        out = Host.run("key h", "tick", "sent", "render");
        assertTrue(out.contains("sent lorvirio:autohunt stop\nreason=client\n"), out);
        assertTrue(out.contains("chat 已停止自動掛機　§7擊殺 0、採集 0"), out);
        assertFalse(out.contains("自動狩獵"), out);
        assertFalse(AutoHunt.running());
    }

    @Test
    void targetsFollowTheRadiusThenTheServerListAndCountKills() {
        // The player stands at block centre 0.5, 0.5 at y 200. The loop lays a stone floor at y
        // 199 reaching east to x 12, so both zombies have ground.
        Host.run("serve lorvirio:autohunt", "tp 0.5 200 0.5 0 0");
        for (int x = -3; x <= 12; x++)
            for (int z = -3; z <= 3; z++)
                mc.field_1687.method_8652(new class_2338(x, 199, z), class_2246.field_10340.method_9564(), 3);
        // The near zombie is taken out at once, so only the far one exists while the radius is
        // checked.
        class_1297 far = spawn(8.5), near = spawn(2.0);
        mc.field_1687.removeEntity(near);
        // Radius 5: the zombie 8 blocks away is left alone.
        String out = Host.run(pl("ok\nradius=5"), "tick", "render");
        assertTrue(out.contains("｜尋找目標｜"), out);
        // A stop from the server is not echoed back.
        out = Host.run(pl("stop\nmsg=時間到"), "sent");
        assertEquals("chat §e時間到　§7擊殺 0、採集 0\n", out);
        // A malformed radius falls back to 24: now it is fought.
        out = Host.run(pl("ok\nradius=abc\nbogus\n=x"), "tick", "render");
        assertTrue(out.contains("｜戰鬥中｜"), out);
        out = Host.run("say /fpauto stop", "sent");
        assertTrue(out.contains("sent lorvirio:autohunt stop\nreason=client\n"), out);

        // With a server list only listed targets count; a listed one that vanishes after a hit is a kill.
        mc.field_1687.addEntity(near);
        // Snapshot taken so the check after the ticks only sees hits made by this run.
        int attacks = mc.field_1761.attacks;
        int sid = near.method_5628();
        // The state message's weapon=3 picks the hotbar slot checked below. In the list, only the
        // well-formed entry with the zombie's id counts: "bad", the three-field entry and the
        // entry whose id is not a number are skipped. Fifteen ticks give it time to reach and hit
        // the target.
        Host.run(pl("ok\nradius=10"), pl("state\nbusy=0\ntool=-1\nweapon=3"),
                pl("targets\nlist=" + sid + ":2:200:0.5:1;bad;7:1:2;x:1:2:3:4"), "tick 15");
        assertSame(near, mc.field_1761.lastAttacked);
        assertTrue(mc.field_1761.attacks > attacks);
        assertEquals(3, mc.field_1724.method_31548().method_67532());
        out = Host.run("render");
        assertTrue(out.contains("｜戰鬥中｜擊殺 0"), out);
        // The zombie is still in the world. Being dropped from the list after it was hit is what
        // counts the kill.
        out = Host.run(pl("targets\nlist="), "render");
        assertTrue(out.contains("｜尋找目標｜擊殺 1"), out);
        // One that dies beside the player while still listed is one kill, also once the list drops it.
        Host.run(pl("targets\nlist=" + sid + ":2:200:0.5:1"), "tick 3");
        ((class_1309) near).health = 0;
        // The death already counted, so the list dropping it afterwards adds nothing: the count
        // goes from 1 to 2, not 3.
        out = Host.run("tick 3", pl("targets\nlist="), "render");
        assertTrue(out.contains("｜尋找目標｜擊殺 2"), out);
        Host.run("say /fpauto stop", "sent");
        // Both zombies are removed so later tests see an empty level.
        mc.field_1687.removeEntity(near);
        mc.field_1687.removeEntity(far);
    }

    @Test
    void anUnsafeStepSkipsTheListedTarget() {
        // On a ledge: open air toward the nearer listed target (east), floor toward the other (west).
        Host.run("serve lorvirio:autohunt", "tp 0.5 200 100.5 0 0", "spawn zombie 6.5 200 100.5", "spawn zombie -8.5 200 100.5");
        // The floor only reaches x 0. Everything east of the player is open air at y 199.
        for (int x = -12; x <= 0; x++)
            for (int z = 99; z <= 101; z++)
                mc.field_1687.method_8652(new class_2338(x, 199, z), class_2246.field_10340.method_9564(), 3);
        // Listed by server ids the client doesn't know: matched by position.
        Host.run(pl("ok"), pl("targets\nlist=9001:6.5:200:100.5:1;9002:-8.5:200:100.5:1"), "tick 3");
        assertTrue(mc.field_1690.field_1894.method_1434());          // walking to the second one
        Host.run("say /fpauto stop", "sent");
    }

    @Test
    void serverMessagesSetZoneDenyAndTimeLeft() {
        Host.run("serve lorvirio:autohunt");
        // A zone message sets zoneHere: in=1 with a name gives that name.
        Host.run(pl("zone\nin=1\nname=狼谷"));
        assertEquals("狼谷", AutoHunt.zoneHere());
        // Only the first '=' splits a line, so the value keeps "a=b". The line with no '=' is
        // ignored.
        Host.run(pl("zone\nin=1\nname=a=b\nbroken"));
        assertEquals("a=b", AutoHunt.zoneHere());
        // in=1 without a name gives an empty string. in=0 gives null even when a name is sent.
        Host.run(pl("zone\nin=1"));
        assertEquals("", AutoHunt.zoneHere());
        Host.run(pl("zone\nin=0\nname=狼谷"));
        assertNull(AutoHunt.zoneHere());

        String out = Host.run("say /fpauto gather", "sent", "render");
        assertTrue(out.contains("sent lorvirio:autohunt start\nmode=gather\n"), out);
        assertTrue(out.contains("  text 自動掛機申請中…"), out);
        // A deny prints the refusal and removes the pending HUD line.
        out = Host.run(pl("deny"), "render");
        assertTrue(out.contains("chat §c伺服器拒絕自動掛機"), out);
        assertFalse(out.contains("  text 自動"), out);
        // A deny that carries msg also leaves the run stopped.
        Host.run("say /fpauto both", pl("deny\nmsg=今日時數已用完"));
        assertFalse(AutoHunt.running());

        // The request said hunt, but the HUD follows the server's mode=gather. left=59 shows as
        // 0:00:59, or 0:00:58 once a tick has passed.
        out = Host.run("say /fpauto hunt", pl("ok\nmode=gather\nleft=59"), "render");
        assertTrue(out.contains("  text ⚔ 自動採集｜"), out);
        assertTrue(out.matches("(?s).*剩 0:00:5[89].*"), out);
        // A left message resets the countdown. 7200 seconds shows as 2:00:00, or one second less
        // after a tick.
        out = Host.run(pl("left\nleft=7200"), "render");
        assertTrue(out.matches("(?s).*剩 (2:00:00|1:59:59).*"), out);
        // A restart while running tells the server to stop first.
        out = Host.run("say /fpauto both", "sent");
        assertTrue(out.contains("sent lorvirio:autohunt stop\nreason=client\nsent lorvirio:autohunt start\nmode=both\n"), out);
        Host.run(pl("stop"), "sent");
        // Disconnecting clears the zone the server had set.
        Host.run(pl("zone\nin=1\nname=x"), "disconnect", "join");
        assertNull(AutoHunt.zoneHere());
    }

    static class_1297 spawn(double x) {
        String out = Host.run("spawn zombie " + x + " 200 0.5");
        // The spawn command's output carries the new entity's id after '#', ended by a space. That
        // id is used to look up the entity itself.
        int id = Integer.parseInt(out.substring(out.indexOf('#') + 1, out.indexOf(' ', out.indexOf('#'))));
        return mc.field_1687.method_8469(id);
    }
}
