/*
 * Runs a tick-numbered script that drives the client through fixed states and passes each one, by
 * name, to class_318.method_22690. DEV mirrors the fpmap.devespui system property. devTick is the
 * entry point. Each call raises the shared ticks counter and fires the steps whose tick number
 * matches exactly, so each step runs at most once. Between captures the script changes forcedCode,
 * which is logged next to EspuiSignal.code(). It also toggles Iris shaders by reflection. Setting
 * up the scene and placing the water block are queued as commands through server.execute.
 */
package lorvirio.map;

import java.lang.reflect.Method;

import net.minecraft.class_1132;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3486;
import net.minecraft.class_5498;

final class DevEspui {
    private DevEspui() {
    }

    /**
     * Read once at class load; Boolean.getBoolean is true only when the property is set to "true",
     * ignoring case.
     */
    static final boolean DEV = Boolean.getBoolean("fpmap.devespui");

    // Signal code forced for the screenshots; -1 means no override
    static volatile int forcedCode = -1;

    /**
     * Counts devTick calls and is never reset, so each schedule can run only once per launch.
     */
    private static int ticks;

    /**
     * Steps compare ticks with ==, so a skipped call skips that step. Each state change comes at
     * least 50 ticks before its capture, for example forcedCode at 310 and the capture at 360.
     */
    static void devTick(class_310 client) {
        ticks++;
        // Written on every call, before the branch, so both scripts keep the field false
        // throughout.
        client.field_1690.field_1837 = false;
        // The return makes the two schedules exclusive; without it, both would act on shared tick
        // numbers such as 40 and 160.
        if (FIRST_PERSON) {
            firstPersonTick(client);
            return;
        }
        if (ticks == 40) setup(client);
        if (ticks == 300) shot(client, "devespui_shader_nosignal");
        if (ticks == 310) forcedCode = 0b110110101;
        if (ticks == 360) shot(client, "devespui_shader_signal");
        if (ticks == 370) forcedCode = 3;
        if (ticks == 420) shot(client, "devespui_shader_signal_room");
        // Shaders stay off from 430 to 640, so the captures at 560 and 620 repeat the signal and
        // no-signal pair without Iris.
        if (ticks == 430) setShaders(false);
        if (ticks == 560) shot(client, "devespui_vanilla_signal");
        if (ticks == 570) forcedCode = -1;
        if (ticks == 620) shot(client, "devespui_vanilla_nosignal");
        // Clears the override and turns shaders back on before the water test, so the capture at
        // 900 starts from the shader, no-signal state.
        if (ticks == 640) {
            forcedCode = -1;
            setShaders(true);
        }
        if (ticks == 700) {
            class_1132 server = client.method_1576();
            // The water goes one block above p. For example, p = (10, 120, -3) gives "setblock 10
            // 121 -3 water".
            class_2338 p = client.field_1724.method_24515();
            // When method_1576 yields null, no block is placed, but the captures at 900 and 960
            // still run.
            if (server != null) {
                server.execute(() -> server.method_3734()
                        .method_44252(server.method_3739(),
                                "setblock " + p.method_10263() + " " + (p.method_10264() + 1) + " " + p.method_10260() + " water"));
            }
        }
        if (ticks == 900) shot(client, "devespui_water_nosignal");
        if (ticks == 910) forcedCode = 0b110110101;
        if (ticks == 960) shot(client, "devespui_water_signal");
        if (ticks == 1000) client.method_1592();
    }

    /**
     * Although it is declared after devTick, this static final is set at class initialisation,
     * before any devTick call can read it.
     */
    private static final boolean FIRST_PERSON = Boolean.getBoolean("fpmap.devfirstperson");

    /**
     * Shares the ticks counter with devTick and follows its own shorter schedule. It switches the
     * option through method_31043 between captures and reaches method_1592 at 360.
     */
    private static void firstPersonTick(class_310 client) {
        if (ticks == 40) setup(client);
        // Set to field_26665 here and back to field_26666 at 240; fpShot logs method_31044 so each
        // capture records which value was active.
        if (ticks == 100) client.field_1690.method_31043(class_5498.field_26665);
        if (ticks == 160) fpShot(client, "devfp_1_third_nosignal");
        if (ticks == 170) forcedCode = 0b110110101;
        if (ticks == 230) fpShot(client, "devfp_2_signal");
        if (ticks == 240) client.field_1690.method_31043(class_5498.field_26666);
        if (ticks == 260) fpShot(client, "devfp_3_signal_after_f5");
        if (ticks == 270) forcedCode = -1;
        if (ticks == 330) fpShot(client, "devfp_4_closed");
        if (ticks == 360) client.method_1592();
    }

    /**
     * Logs the name, the method_31044 value and EspuiSignal.code(), then passes name.png to
     * class_318.method_22690 and logs its callback message under the same tag.
     */
    private static void fpShot(class_310 client, String name) {
        FpMapClient.LOG.info("[devfp] {} 視角={} code={}", name,
                client.field_1690.method_31044(), EspuiSignal.code());
        class_318.method_22690(client.field_1697, name + ".png", client.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devfp] {}：{}", name, msg.getString()));
    }

    // Builds a small test scene with display entities in front of the player
    private static void setup(class_310 client) {
        // If either value is null, nothing is placed and the later steps run on whatever scene
        // already exists.
        class_1132 server = client.method_1576();
        if (server == null || client.field_1724 == null) return;
        int px = (int) Math.floor(client.field_1724.method_23317());
        int pz = (int) Math.floor(client.field_1724.method_23321());
        // Y is fixed at 120, and X and Z are floored. For a player at x = -3.7, px = -4, the floor
        // spans x from -8 to 0 at Y 119, and tp puts the player at x = -3.5.
        int py = 120;
        // Only the first four summons include this, so they render at full sky and block light.
        // The last text_display and the mannequin do not.
        String full = "brightness:{sky:15,block:15},";
        String rot = "Rotation:[180f,0f],";
        // kill @e[type=!player] runs before the summons, so entities from an earlier run are
        // removed and only the new set remains. tp sets yaw 0 and pitch 10. The displays sit at
        // positive Z offsets with Rotation 180, so they face the player.
        String[] cmds = {
                "gamemode creative @a",
                "time set 6000",
                "weather clear",
                "kill @e[type=!player]",
                "fill " + (px - 4) + " " + (py - 1) + " " + (pz - 4) + " " + (px + 4) + " " + (py - 1) + " " + (pz + 4) + " grass_block",
                "tp @a " + (px + 0.5) + " " + py + " " + (pz + 0.5) + " 0 10",
                "summon text_display " + (px + 0.5) + " " + (py + 0.2) + " " + (pz + 0.5 + 3.0)
                        + " {" + rot + full + "text:\"                    \",background:-14935012,line_width:400"
                        + ",transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],scale:[2f,6f,1f],right_rotation:[0f,0f,0f,1f]}}",
                "summon text_display " + (px + 0.5) + " " + (py + 1.6) + " " + (pz + 0.5 + 2.95)
                        + " {" + rot + full + "text:{text:\"選單 ESPUI\",color:\"#F4D27A\"},background:0"
                        + ",transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],scale:[1.5f,1.5f,1.5f],right_rotation:[0f,0f,0f,1f]}}",
                "summon item_display " + (px + 0.5 - 0.8) + " " + (py + 1.1) + " " + (pz + 0.5 + 2.9)
                        + " {" + rot + full + "item:{id:\"diamond_sword\",count:1},transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],scale:[0.6f,0.6f,0.6f],right_rotation:[0f,0f,0f,1f]}}",
                "summon item_display " + (px + 0.5 + 0.8) + " " + (py + 1.1) + " " + (pz + 0.5 + 2.9)
                        + " {" + rot + full + "item:{id:\"golden_apple\",count:1},transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],scale:[0.6f,0.6f,0.6f],right_rotation:[0f,0f,0f,1f]}}",
                "summon text_display " + (px + 0.5 - 2.5) + " " + (py + 1) + " " + (pz + 0.5 + 2.0)
                        + " {" + rot + "text:{text:\"世界浮空字\",color:\"white\"},transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],scale:[1f,1f,1f],right_rotation:[0f,0f,0f,1f]}}",
                "summon mannequin " + (px + 0.5 + 1.6) + " " + py + " " + (pz + 0.5 + 2.4) + " {" + rot + "}",
        };
        // One task runs every command in array order with the same source from method_3739, so
        // kill, fill and tp always precede the summons.
        server.execute(() -> {
            var src = server.method_3739();
            for (String c : cmds) server.method_3734().method_44252(src, c);
        });
        FpMapClient.LOG.info("[devespui] 放好測試元素 at {} {} {}", px, py, pz);

    }

    // Toggles Iris shaders through reflection so Iris stays optional
    private static void setShaders(boolean on) {
        // Any Throwable, including the Iris classes being absent, is logged as a warning and the
        // script goes on, with shaders unchanged.
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            Object cfg = api.getMethod("getConfig").invoke(inst);
            Method m = cfg.getClass().getMethod("setShadersEnabledAndApply", boolean.class);
            m.setAccessible(true);
            m.invoke(cfg, on);
            FpMapClient.LOG.info("[devespui] 光影 {}", on);
        } catch (Throwable t) {
            FpMapClient.LOG.warn("[devespui] 切換光影失敗", t);
        }
    }

    private static void shot(class_310 client, String name) {
        try {
            Object pipeline = Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("getPipelineManager").invoke(null);
            Object pipe = pipeline.getClass().getMethod("getPipelineNullable").invoke(pipeline);
            // When getPipelineNullable returns null, wet is logged as null instead of being read
            // from the pipeline.
            Object wet = pipe == null ? null
                    : pipe.getClass().getMethod("shouldRenderUnderwaterOverlay").invoke(pipe);
            // isEyeInWater is fetched as a declared method and invoked with a null receiver, which
            // needs setAccessible first.
            Method eye = Class.forName("net.irisshaders.iris.uniforms.CommonUniforms")
                    .getDeclaredMethod("isEyeInWater");
            eye.setAccessible(true);
            FpMapClient.LOG.info("[devespui] {} 水下貼圖={} isEyeInWater={} 眼睛在水={} 強制貼圖={}", name, wet,
                    eye.invoke(null), client.field_1724.method_5777(class_3486.field_15517),
                    EspuiDeferred.forceWaterOverlay());
        } catch (Throwable t) {
            // A failed Iris read is only logged, and the class_318.method_22690 call below still
            // runs.
            FpMapClient.LOG.info("[devespui] 讀 Iris 狀態失敗 {}", t.toString());
        }
        class_318.method_22690(client.field_1697, name + ".png", client.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devespui] {} 光影={} code={}：{}", name,
                        EspuiDeferred.shadersOn(), EspuiSignal.code(), msg.getString()));
    }
}
