/*
 * Tests the ESPUI client rules: a UI state code the server hides in negative world time, the
 * window forcing the camera view and clearing water around the eyes, Esc being forwarded to the
 * server, full-bright UI entities held back from the shader pass, and the fog and underwater
 * hooks. boot writes the test's Iris object into EspuiDeferred's private statics by reflection, so
 * flipping IRIS.on decides whether a shader pack counts as in use. signal writes gameTime
 * directly: code c becomes -(64 + 24c), so code 3 is -136, and a negative code becomes 1000, which
 * decodes to no code. Tests that open a state call signal(-1) at the end so the next test starts
 * closed.
 */
package lorvirio.map;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import lorvirio.map.mixin.FogRendererMixin;
import lorvirio.map.mixin.IrisEyeInWaterMixin;
import lorvirio.map.mixin.IrisUnderwaterOverlayMixin;
import lorvirio.map.mixin.WaterFogEnvironmentMixin;
import net.minecraft.*;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Job 30 (ESPUI) and the signal, Esc window, deferred-entity and fog rules it rests on. */
class SkillEspuiTest {
    static class_310 mc;

    /** What Iris's API answers when asked whether a shader pack is in use (Iris itself is absent). */
    public static final class Iris {
        /**
         * Flipped by the tests to switch the reported shader pack on and off.
         */
        public boolean on;
        public boolean isShaderPackInUse() { return on; }
    }

    static final Iris IRIS = new Iris();

    @BeforeAll
    static void boot() throws Exception {
        Host.boot("");
        mc = class_310.method_1551();
        set("irisChecked", true);
        set("irisApi", IRIS);
        set("irisInUse", Iris.class.getMethod("isShaderPackInUse"));
    }

    static void set(String field, Object v) throws Exception {
        // Static fields are written with a null target. setAccessible is needed because the fields
        // are private.
        Field f = EspuiDeferred.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, v);
    }

    /** The server's signal: a negative world time carrying a UI state code. */
    static void signal(int code) { mc.field_1687.gameTime = code < 0 ? 1000 : -(64 + 24L * code); }

    static void lastEsc(long ms) throws Exception {
        // lastSent holds the time in milliseconds of the last Esc sent. Writing 0 makes that send
        // long past, so the next qualifying Esc goes out.
        Field f = EspuiEscKey.class.getDeclaredField("lastSent");
        f.setAccessible(true);
        f.set(null, ms);
    }

    @Test
    void windowForcesFirstPersonClearsWaterAndEscGoesToTheServer() throws Exception {
        // Serving the channel lets Esc reach the server. The extra "sent" clears any earlier log.
        Host.run("serve lorvirio:esc", "sent");
        IRIS.on = true;
        // Starting from a different view makes the forced view visible after one tick.
        mc.field_1690.method_31043(class_5498.field_26665);
        // The eye block is cleared, the one above only near its top, the one below only in its lower half.
        double y = mc.field_1724.method_23320() - 0.11111111;
        // by is the block row holding the measured height, and eye is that row above the feet
        // column.
        int by = (int) Math.floor(y);
        class_2338 feet = mc.field_1724.method_24515(), eye = feet.method_10069(0, by - feet.method_10264(), 0);
        class_2680 water = class_2246.field_10382.method_9564(), air = class_2246.field_10124.method_9564();
        // Water goes into the eye block and the blocks directly above and below it.
        for (int dy = -1; dy <= 1; dy++) mc.field_1687.method_8652(eye.method_10069(0, dy, 0), water, 3);
        signal(500);
        Host.run("tick");
        assertEquals(class_5498.field_26664, mc.field_1690.method_31044());
        // Example: if y - by is 0.62, the lower block stays water because 0.62 is not below 0.5,
        // the eye block becomes air, and the upper block stays water because 0.62 is below 0.85.
        assertEquals(List.of(y - by < 0.5 ? air : water, air, y - by >= 0.85 ? air : water),
                List.of(mc.field_1687.method_8320(eye.method_10069(0, -1, 0)), mc.field_1687.method_8320(eye),
                        mc.field_1687.method_8320(eye.method_10069(0, 1, 0))));
        lastEsc(0);
        // 256 is GLFW's Escape key and 1 is a press. true means the key was taken and sent to the
        // server.
        assertTrue(EspuiEscKey.onKey(256, 1));
        assertEquals("sent lorvirio:esc esc\n", Host.run("sent"));
        assertFalse(EspuiEscKey.onKey(256, 1));              // a second Esc at once opens the menu
        signal(-1);
        Host.run("tick");
        // Closing the window gives the earlier view back.
        assertEquals(class_5498.field_26665, mc.field_1690.method_31044());
        mc.field_1687.method_8652(eye, water, 3);
        Host.run("tick");
        // Once the window is closed, new water at the eyes is left in place.
        assertEquals(water, mc.field_1687.method_8320(eye));
        // The water is cleared and the view reset so later tests are unaffected.
        for (int dy = -1; dy <= 1; dy++) mc.field_1687.method_8652(eye.method_10069(0, dy, 0), air, 3);
        mc.field_1690.method_31043(class_5498.field_26664);
    }

    @Test
    void devSceneTeleportsOntoItsFloor() {
        Host.run("tp -5.3 70 3.7");
        mc.server = new class_1132("w");                            // a single-player world
        for (int i = 0; i < 40; i++) DevEspui.devTick(mc);         // the scene is built on the 40th
        // The player stood at -5.3, 3.7. The teleport goes to the centre of that column, floor
        // plus 0.5, which gives -5.5 and 3.5.
        assertTrue(mc.server.method_3734().executed.contains("tp @a -5.5 120 3.5 0 10"));
        mc.server = null;
    }

    @Test
    void signalDecoding() {
        // Each pair is a gameTime and the code it decodes to. Times above -64 carry no code. Each
        // code then spans 24 ticks, so -64 to -87 is code 0 and -88 starts code 1. The last code
        // is 863; -(64 + 24·864) is already out of range. Codes of 432 and up mean the window is
        // open.
        long[][] cases = {{0, -1}, {5, -1}, {-63, -1}, {-64, 0}, {-87, 0}, {-88, 1}, {-(64 + 24 * 431), 431},
                {-(64 + 24 * 432), 432}, {-(64 + 24 * 863 + 23), 863}, {-(64 + 24 * 864), -1}, {Long.MIN_VALUE, -1}};
        for (long[] c : cases) {
            mc.field_1687.gameTime = c[0];
            assertEquals(c[1], EspuiSignal.code(), "time " + c[0]);
            assertEquals(c[1] >= 432, EspuiSignal.windowOpen(), "time " + c[0]);
        }
        // A forced code wins over the world time. -1 turns the override off.
        DevEspui.forcedCode = 7;
        mc.field_1687.gameTime = 100;
        assertEquals(7, EspuiSignal.code());
        DevEspui.forcedCode = -1;
        class_638 level = mc.field_1687;
        // With no level the decoder returns -1. The level is restored in finally so a failed
        // assertion cannot leave later tests without a world.
        mc.field_1687 = null;
        try {
            assertEquals(-1, EspuiSignal.code());
        } finally {
            mc.field_1687 = level;
        }
    }

    @Test
    void escIsSentOncePerWindowAndOnlyWhenItApplies() throws Exception {
        Host.run("serve lorvirio:esc", "sent");
        // Code 3 is below 432, so no window is open, yet Esc still goes to the server.
        signal(3);
        lastEsc(0);
        assertTrue(EspuiEscKey.onKey(256, 1));
        // Returning false leaves the immediate second Esc to the game.
        assertFalse(EspuiEscKey.onKey(256, 1));
        assertTrue(EspuiEscKey.onKey(256, 1));               // the pass resets the window
        // The last send is now 1.6 s old, past the 1.5 s gap, so Esc is sent again.
        lastEsc(System.currentTimeMillis() - 1600);
        assertTrue(EspuiEscKey.onKey(256, 1));                // older than 1.5 s: sent again
        // The first, third and fourth presses each sent exactly one message.
        assertEquals("sent lorvirio:esc esc\n".repeat(3), Host.run("sent"));
        lastEsc(0);
        // Action 0 is a release and 2 a repeat; neither is taken. 257 is a different key.
        assertFalse(EspuiEscKey.onKey(256, 0));
        assertFalse(EspuiEscKey.onKey(256, 2));
        assertFalse(EspuiEscKey.onKey(257, 1));
        // Any open screen keeps Esc from being taken.
        mc.field_1755 = new SkillKeysScreen(null);
        assertFalse(EspuiEscKey.onKey(256, 1));
        mc.field_1755 = null;
        signal(-1);
        assertFalse(EspuiEscKey.onKey(256, 1));
        // After reconnecting, the esc channel is no longer served.
        Host.run("disconnect", "join");
        signal(3);
        assertFalse(EspuiEscKey.onKey(256, 1));               // the server does not take it
        assertEquals("", Host.run("sent"));
        signal(-1);
    }

    @Test
    void uiEntitiesAreDeferredOnlyWithShadersAndInRange() {
        IRIS.on = true;
        signal(3);                                                  // room: 24 blocks
        // The room range is 24 blocks, or 576 squared. The mannequin at 500 and the full-bright
        // block display at 30 are removed for later drawing. The text display lit by the world and
        // the item display at 600 stay.
        class_11658 st = state();
        EspuiDeferred.capture(st);
        assertEquals(List.of("minecraft:zombie", "minecraft:text_display", "minecraft:item_display"), types(st));
        // The window range is 6 blocks, or 36 squared. Only the block display at 30 is inside it.
        signal(500);                                                // window: 6 blocks
        st = state();
        EspuiDeferred.capture(st);
        assertEquals(List.of("minecraft:mannequin", "minecraft:zombie", "minecraft:text_display",
                "minecraft:item_display"), types(st));
        // Render counts are kept per "custom entity <type>" key, so the deferred draw shows up as
        // one more block_display.
        Map<String, int[]> counts = mc.field_1773.method_72910().counts;
        int before = count(counts, "minecraft:block_display");
        GpuBufferSlice fog = new GpuBufferSlice("fog", new class_7285());
        // beginFrame takes the frame's matrices and fog. renderDeferred then draws what capture
        // held back and puts that fog back into RenderSystem.
        EspuiDeferred.beginFrame(new Matrix4f(), new Matrix4f(), fog);
        EspuiDeferred.renderDeferred();
        assertEquals(before + 1, count(counts, "minecraft:block_display"));
        assertSame(fog, RenderSystem.fog);
        EspuiDeferred.renderDeferred();                              // drawn once only
        assertEquals(before + 1, count(counts, "minecraft:block_display"));
        // With no shader pack reported, capture removes nothing and all five states stay.
        IRIS.on = false;
        st = state();
        EspuiDeferred.capture(st);
        assertEquals(5, st.field_61735.size());
        signal(-1);
    }

    @Test
    void fogAndUnderwaterFixesOnlyWhileTheWindowIsOpen() throws Exception {
        // The private handlers are called directly by reflection with hand-built callback objects,
        // so no game renderer is needed.
        Method fogType = FogRendererMixin.class.getDeclaredMethod("fp$airFogInEspuiWindow", class_4184.class, CallbackInfoReturnable.class);
        Method waterFog = WaterFogEnvironmentMixin.class.getDeclaredMethod("fp$noFogInEspuiWindow", class_7285.class,
                class_4184.class, class_638.class, float.class, class_9779.class, CallbackInfo.class);
        Method eye = IrisEyeInWaterMixin.class.getDeclaredMethod("fp$airInEspuiWindow", CallbackInfoReturnable.class);
        Method overlay = IrisUnderwaterOverlayMixin.class.getDeclaredMethod("fp$espuiCursor", CallbackInfoReturnable.class);
        for (Method m : List.of(fogType, waterFog, eye, overlay)) m.setAccessible(true);
        // These instances receive the instance handlers. The eye-in-water handler is invoked with
        // a null target, as a static method.
        Object fogMixin = new FogRendererMixin() {}, waterMixin = new WaterFogEnvironmentMixin() {},
                overlayMixin = new IrisUnderwaterOverlayMixin() {};
        for (int code : new int[]{3, 500}) {
            signal(code);
            boolean open = code >= 432;
            // With the window open, the original fog type is turned into the other one. A value
            // that already is that type is left alone in both cases.
            var type = new CallbackInfoReturnable<class_5636>("getFogType", true, class_5636.field_27886);
            fogType.invoke(fogMixin, null, type);
            assertEquals(open ? class_5636.field_60563 : class_5636.field_27886, type.getReturnValue());
            var air = new CallbackInfoReturnable<class_5636>("getFogType", true, class_5636.field_60563);
            fogType.invoke(fogMixin, null, air);
            assertEquals(class_5636.field_60563, air.getReturnValue());

            for (float sky : new float[]{96f, 0f}) {
                class_7285 fog = new class_7285();
                // Start -8 and end 96, with the sky distance either 96 or 0. The float passed as
                // 160 is the fallback used when the sky distance is 0.
                fog.field_60582 = -8f; fog.field_60584 = 96f; fog.field_60585 = sky; fog.field_60099 = fog.field_60100 = 192f;
                waterFog.invoke(waterMixin, fog, null, null, 160f, null, new CallbackInfo("setupFog", false));
                float far = sky > 0 ? sky : 160f;
                // Open: the fog start moves to 1e6 and the end to 1e6 + 1, and both far values
                // take the sky distance, or 160 when that is 0. Closed: the values are untouched.
                assertArrayEquals(open ? new float[]{1e6f, 1e6f + 1f, far, far} : new float[]{-8f, 96f, 192f, 192f},
                        new float[]{fog.field_60582, fog.field_60584, fog.field_60099, fog.field_60100});
            }

            for (int in : new int[]{0, 1, 2}) {
                var inWater = new CallbackInfoReturnable<Integer>("isEyeInWater", true, in);
                eye.invoke(null, inWater);
                // Only an answer of 1 becomes 0, and only while the window is open. 0 and 2 pass
                // through.
                assertEquals(open && in == 1 ? 0 : in, inWater.getReturnValueI());
            }
            for (boolean wet : new boolean[]{false, true}) {
                var show = new CallbackInfoReturnable<Boolean>("shouldRenderUnderwaterOverlay", true, wet);
                overlay.invoke(overlayMixin, show);
                // An answer that is already true is kept. An open window forces it to true.
                assertEquals(wet || open, show.getReturnValueZ());
            }
        }
        signal(-1);
    }

    /** A frame's entity states: distances squared, types and light as the level pass extracts them. */
    static class_11658 state() {
        // The camera sits at 0, 64, 0. Distances are given already squared, as capture compares
        // them.
        class_11658 st = new class_11658();
        st.field_63082.field_63078 = new class_243(0, 64, 0);
        add(st, class_1299.field_62515, 500, 0);                   // a mannequin 22 blocks away
        add(st, class_1299.field_6051, 4, 15728880);               // a zombie: never UI
        add(st, class_1299.field_42457, 4, 0);                     // a text display lit by the world
        add(st, class_1299.field_42460, 30, 15728880);             // a full-bright block display
        add(st, class_1299.field_42456, 600, 15728880);            // a full-bright item display too far away
        return st;
    }

    static void add(class_11658 st, class_1299<?> type, double distSq, int light) {
        class_10017 s = new class_10017();
        s.field_58171 = type;
        s.field_53332 = distSq;
        s.field_61820 = light;
        s.field_53326 = 64;
        st.field_61735.add(s);
    }

    static List<String> types(class_11658 st) {
        return st.field_61735.stream().map(s -> String.valueOf(s.field_58171)).toList();
    }

    static int count(Map<String, int[]> counts, String type) {
        // A type never drawn has no entry and counts as 0.
        int[] c = counts.get("custom entity " + type);
        return c == null ? 0 : c[0];
    }
}
