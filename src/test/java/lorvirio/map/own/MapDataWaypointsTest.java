/*
 * Drives the waypoint feature through a headless client. Server JSON is injected on the waypoint
 * channel with `payload waypoint` and as marker sets with `payload markers`, and what the client
 * sends back is read as text from `sent`. The tests check the state Waypoints parses,
 * FpMapClient's tracked target, the beam (by counting vertices the render buffer records under
 * BEAM), the HUD label in `render` output, and the action bar. Each test starts in a session whose
 * hello has already gone out and with no tracked target, so neither leaks into its checks.
 */
package lorvirio.map.own;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lorvirio.map.FpMapClient;
import lorvirio.map.MarkerData;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/** Job 11 (waypoints on `lorvirio:waypoint`, the beam and the HUD label) and the message rules under it. */
class MapDataWaypointsTest {
    /**
     * Shared client for all tests in this class.
     */
    static Main main;
    /**
     * Key under which the render buffer counts beam vertices; it must match the buffer's key
     * exactly, or the count reads 0.
     */
    static final String BEAM = "method_75988+outline(lorvirio:textures/misc/white.png)";

    @BeforeAll
    static void boot() throws Exception {
        main = new Main("--dir", Files.createTempDirectory("lorvirio").toString(), "--mods", "");
    }

    @BeforeEach
    void session() {
        // serve then tick lets the hello go out, and the trailing sent drains it.
        run("disconnect", "join", "serve lorvirio:waypoint", "tick", "sent");
        // Clears a target that an earlier test may have left.
        FpMapClient.setTracked(null);
    }

    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String l : lines) out.append(main.run(l));
        return out.toString();
    }

    static String server(String json) { return run("payload waypoint " + json); }

    /** A `markers` set with one waypoint 40 east, 21 north and 9 below the player (who stands at 0.5, 79, 0.5). */
    static String waypoint(String id, String wp) {
        // Only the marker id and the wp body vary; the label and the position (40, 70, -21) are
        // fixed.
        return run("payload markers {\"op\":\"set\",\"markers\":[{\"id\":\"" + id + "\",\"cat\":\"waypoint\",\"kind\":\"waypoint\","
                + "\"kindName\":\"路標\",\"label\":\"礦點\",\"x\":40,\"y\":70,\"z\":-21,\"wp\":{" + wp + "}}]}");
    }

    static String waypoint(String id, int wpId, boolean tracked) {
        // A wp object with the given server id, icon 1 and colour 2, owned by the player.
        return waypoint(id, "\"id\":" + wpId + ",\"icon\":1,\"color\":2,\"own\":true,\"tracked\":" + tracked);
    }

    static int beamVertices() {
        // counts maps a key to an int array whose second entry the tests read as vertices. It
        // accumulates over frames, so callers take the difference around one render.
        int[] c = class_310.method_1551().method_22940().method_23000().counts.get(BEAM);
        return c == null ? 0 : c[1];
    }

    static String actionBar() {
        // null when no action bar message has been shown.
        var m = class_310.method_1551().field_1705.overlayMessage;
        return m == null ? null : m.getString();
    }

    @Test
    void trackedWaypointGetsABeamAndAHudLabelAndResultsReachTheActionBar() {
        run("disconnect", "join");
        // Without serve the channel is not accepted, so no hello goes out.
        assertEquals("", run("tick", "sent"));
        run("serve lorvirio:waypoint");
        // One tick after serve sends exactly one hello.
        assertEquals("sent lorvirio:waypoint {\"v\":1,\"op\":\"hello\"}\n", run("tick", "sent"));

        server("{\"op\":\"state\",\"count\":1,\"limit\":8}");
        // tracked true makes this waypoint the client's target.
        waypoint("wp:7", 7, true);
        assertEquals("wp:7", FpMapClient.tracked());
        int before = beamVertices();
        String frame = run("render");
        // From (0.5, 79, 0.5) to (40, 70, -21) is about 46 blocks in a straight line. The target
        // lies east and north of the player, which the arrow renders as ↙ here.
        assertTrue(frame.contains("text 礦點\n  text ↙\n  text 46 格"), frame);
        // The difference across one frame is what this render added.
        assertEquals(48, beamVertices() - before, "three crossed double-sided quads");

        // A result carrying a msg goes to the action bar.
        server("{\"op\":\"result\",\"ok\":true,\"msg\":\"已停止追蹤\"}");
        assertEquals("已停止追蹤", actionBar());
        // The same waypoint resent untracked drops the target, the beam and the distance label.
        waypoint("wp:7", 7, false);
        before = beamVertices();
        frame = run("render");
        assertFalse(frame.contains("text 46 格"), frame);
        assertEquals(0, beamVertices() - before);
        assertNull(FpMapClient.tracked());
    }

    @Test
    void helloGoesOncePerSessionAfterTheServerRegistersTheChannel() {
        // session() already sent this session's hello, so more ticks add nothing.
        assertEquals("", run("tick 3", "sent"), "the session's hello went already");
        run("disconnect", "join", "tick 2");
        assertEquals("", run("sent"), "no channel, no hello");
        run("serve lorvirio:markers");
        // Only the waypoint channel triggers the hello.
        assertEquals("", run("tick", "sent"), "another channel does not count");
        run("serve lorvirio:waypoint");
        // Three ticks still give just one hello.
        assertEquals("sent lorvirio:waypoint {\"v\":1,\"op\":\"hello\"}\n", run("tick 3", "sent"));
    }

    @Test
    void stateMessagesAreParsedAndMalformedOnesLeaveTheStateAlone() {
        // Nothing has been received since the session began.
        assertFalse(Waypoints.gotState());
        // tutorial, blocked and itrack are optional fields; enabled is absent here.
        server("{\"op\":\"state\",\"count\":3,\"limit\":10,\"tutorial\":true,\"blocked\":\"地下城裡不能建立路標\",\"itrack\":\"鐵礦\"}");
        assertTrue(Waypoints.gotState());
        assertEquals(3, Waypoints.count());
        assertEquals(10, Waypoints.limit());
        assertTrue(Waypoints.tutorialLocked());
        assertEquals("地下城裡不能建立路標", Waypoints.blocked());
        assertEquals("鐵礦", Waypoints.itemTrack());
        assertTrue(Waypoints.available(), "no \"enabled\" means enabled");

        waypoint("wp:7", 7, true);
        int before = beamVertices();
        String frame = run("render");
        // Tracking is locked, so there is no beam, yet the label and distance still render.
        assertEquals(0, beamVertices() - before, "no beam while the tutorial locks tracking");
        assertTrue(frame.contains("text 46 格"), frame);

        server("not json");
        server("[1,2]");
        // A message with no op.
        server("{\"count\":9}");
        // An op the client does not handle.
        server("{\"op\":\"nope\",\"count\":9}");
        assertEquals(3, Waypoints.count(), "unparsable, non-object, op-less and unknown-op messages change nothing");

        // blocked is an object, so reading stops there. count and limit are already taken and the
        // absent tutorial has already cleared, while blocked keeps its old text.
        server("{\"op\":\"state\",\"count\":5,\"limit\":6,\"blocked\":{\"why\":1}}");
        assertEquals(5, Waypoints.count(), "fields before the failing one keep their new values");
        assertFalse(Waypoints.tutorialLocked());
        assertEquals("地下城裡不能建立路標", Waypoints.blocked());

        // A string and a null where numbers are expected both read 0, and the absent blocked now
        // clears.
        server("{\"op\":\"state\",\"count\":\"many\",\"limit\":null,\"enabled\":\"yes\",\"itrack\":\"\"}");
        assertEquals(0, Waypoints.count(), "a wrong-typed number reads 0");
        assertEquals(0, Waypoints.limit());
        assertNull(Waypoints.blocked());
        assertNull(Waypoints.itemTrack(), "an empty itrack means none");
        assertFalse(Waypoints.available(), "a non-boolean enabled turns the feature off");
    }

    @Test
    void resultsAndMarkerTrackingFollowTheServer() {
        // node:2 has an empty label, so its name has to come from kindName.
        run("payload markers {\"op\":\"set\",\"markers\":[{\"id\":\"node:1\",\"cat\":\"node\",\"kind\":\"ore\",\"label\":\"銅礦\",\"x\":5,\"y\":60,\"z\":6},"
                + "{\"id\":\"node:2\",\"cat\":\"node\",\"kind\":\"ore\",\"label\":\"\",\"kindName\":\"礦石\",\"x\":7,\"y\":61,\"z\":8}]}");
        MarkerData one = FpMapClient.store().all().stream().filter(m -> m.id().equals("node:1")).findFirst().orElseThrow();
        MarkerData two = FpMapClient.store().all().stream().filter(m -> m.id().equals("node:2")).findFirst().orElseThrow();

        // trackMarker sends a track request with the marker's id, block position and name;
        // setTracked sets the local target separately.
        Waypoints.trackMarker(one, true);
        FpMapClient.setTracked("node:1");
        assertEquals("sent lorvirio:waypoint {\"v\":1,\"op\":\"track\",\"marker\":\"node:1\",\"on\":true,\"x\":5,\"y\":60,\"z\":6,\"name\":\"銅礦\"}",
                run("sent").trim());
        // ok false means the track was refused.
        server("{\"op\":\"result\",\"ok\":false,\"msg\":\"太遠了\"}");
        assertNull(FpMapClient.tracked(), "a refused track drops the local target");
        assertEquals("太遠了", actionBar());
        assertEquals("太遠了", Waypoints.recentMessage());
        assertFalse(Waypoints.recentOk());

        server("{\"op\":\"result\",\"ok\":true}");
        assertEquals("", Waypoints.recentMessage(), "a missing msg is empty");
        assertEquals("太遠了", actionBar(), "and nothing new goes to the action bar");

        // A state naming the marker sets the target without anything being sent back.
        server("{\"op\":\"state\",\"count\":0,\"limit\":5,\"mtrack\":\"node:1\"}");
        assertEquals("node:1", FpMapClient.tracked(), "the server's mtrack sets the target");
        assertTrue(Waypoints.markerTrackSynced());
        assertEquals("", run("sent"));
        server("{\"op\":\"state\",\"count\":0,\"limit\":5,\"mtrack\":null}");
        assertNull(FpMapClient.tracked(), "a null mtrack clears it");

        // A local target is set by hand, and the server then reports none.
        FpMapClient.setTracked("node:2");
        server("{\"op\":\"state\",\"count\":0,\"limit\":5,\"mtrack\":\"\"}");
        assertTrue(run("sent").contains("\"marker\":\"node:2\",\"on\":true,\"x\":7,\"y\":61,\"z\":8,\"name\":\"礦石\""),
                "a local target the server does not know is pushed once (name falls back to kindName)");
        // The result between the two states does not reset the once-per-marker rule.
        server("{\"op\":\"result\",\"ok\":true}");
        server("{\"op\":\"state\",\"count\":0,\"limit\":5,\"mtrack\":\"\"}");
        assertEquals("", run("sent"), "only once per marker, even when the server still does not know it");
        // With mtrack absent, rather than null or empty, the target is untouched.
        server("{\"op\":\"state\",\"count\":0,\"limit\":5}");
        assertEquals("node:2", FpMapClient.tracked(), "a state without mtrack leaves tracking alone");
    }

    @Test
    void waypointMarkersAndWritesUseTheWaypointFields() {
        // icon 99 and colour -1 are out of range; both become 0 in the icon id fpwp:0:0.
        waypoint("wp:9", "\"id\":9,\"icon\":99,\"color\":-1");
        MarkerData m = FpMapClient.store().all().stream().filter(x -> x.id().equals("wp:9")).findFirst().orElseThrow();
        assertEquals("fpwp:0:0", m.icon(), "out-of-range icon and colour fall back to 0");
        assertTrue(Waypoints.isWaypoint("wp:9"));
        // A waypoint-category marker whose wp is a string.
        run("payload markers {\"op\":\"set\",\"markers\":[{\"id\":\"wp:3\",\"cat\":\"waypoint\",\"x\":1,\"z\":2,\"wp\":\"oops\"}]}");
        assertFalse(Waypoints.isWaypoint("wp:3"), "a non-object wp is an ordinary marker");

        // A rally point uses id 0 and the rally flag.
        waypoint("rally", "\"id\":0,\"tracked\":true,\"rally\":true");
        assertEquals("rally", FpMapClient.tracked());
        assertEquals("rally", Waypoints.markers().get(0).id(), "the rally point heads the list");
        String frame = run("render");
        assertTrue(frame.contains("text 集合點・礦點"), frame);
        // Removes by id on the markers channel.
        run("payload markers {\"op\":\"remove\",\"ids\":[\"rally\"]}");
        assertNull(FpMapClient.tracked(), "removing the tracked waypoint drops the target");

        // The sent create shows the rules: x -3.2 and z 5.9 go out floored as -4.0 and 5.0, a null
        // y stays null, icon 9 falls back to 0, and colour 3 is kept.
        Waypoints.create(-3.2, null, 5.9, "礦點", 9, 3, true);
        // Colour 42 is out of range and goes out as 0.
        Waypoints.update(7, "新名", 2, 42);
        Waypoints.delete(7);
        // A waypoint marker is tracked by its server id, 9.
        Waypoints.track("wp:9", true);
        waypoint("rally", "\"id\":0,\"rally\":true");
        // The rally point is tracked with rally true instead of an id.
        Waypoints.track("rally", false);
        // An id that is not among the waypoints sends nothing.
        Waypoints.track("node:404", true);
        assertEquals("sent lorvirio:waypoint {\"v\":1,\"op\":\"create\",\"x\":-4.0,\"y\":null,\"z\":5.0,\"name\":\"礦點\",\"icon\":0,\"color\":3,\"track\":true}\n"
                + "sent lorvirio:waypoint {\"v\":1,\"op\":\"update\",\"id\":7,\"name\":\"新名\",\"icon\":2,\"color\":0}\n"
                + "sent lorvirio:waypoint {\"v\":1,\"op\":\"delete\",\"id\":7}\n"
                + "sent lorvirio:waypoint {\"v\":1,\"op\":\"track\",\"id\":9,\"on\":true}\n"
                + "sent lorvirio:waypoint {\"v\":1,\"op\":\"track\",\"rally\":true,\"on\":false}\n", run("sent"));

        // The icon id splits on colons: icon 2 is kept, colour 9 falls back to 0, and the trailing
        // t gives third entry 1. Anything unreadable after fpwp gives zeros.
        assertArrayEquals(new int[]{2, 0, 1}, WaypointPins.parse("fpwp:2:9:t"));
        assertArrayEquals(new int[]{0, 0, 0}, WaypointPins.parse("fpwp:x"));
        assertNull(WaypointPins.parse("minecraft:item/stone"));
        // The arguments are the yaw, then the target's x and z offsets.
        assertEquals("↑", WaypointRender.arrow(0f, 0, 5), "facing south, target south");
        assertEquals("→", WaypointRender.arrow(0f, -5, 0), "facing south, target west is on the right");

        run("disconnect", "join");
        // The waypoint channel is not accepted after rejoining.
        Waypoints.delete(1);
        assertEquals("", run("sent"), "nothing goes out before the server accepts the channel");
        // The new session forgets the previous session's waypoint markers.
        assertFalse(Waypoints.isWaypoint("wp:9"));
    }
}
