/*
 * Runs a scripted A/B animation benchmark from a per-tick hook, where devTick advances one counter
 * and fires each phase at fixed ticks. setup builds a platform and summons 48 mannequins through
 * server commands. begin snapshots the GC, emit and frame counters as baselines, and end logs the
 * deltas against them, so each end must follow its own begin. force fills Locomotion.DEV_FORCE so
 * the dummies are driven either by GaitBend simulations or by fixed poses. emitNanos, emitCalls
 * and frames are static counters shared with code outside the tick path.
 */
package lorvirio.map;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1132;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_4063;

/**
 * 動畫壓測場景 {@code -Dfpmap.devanimbench=true}：A/B 量測——原版（步態關）vs 登入器步態
 * （衝刺），FPS 每 20 tick 記一筆，GC 與 BendMesh 耗時逐段統計，結束寫 log、
 * 截定姿圖並自動關遊戲。
 */
final class DevAnimBench {
    /**
     * Read once at class load from a JVM system property; false when the property is absent.
     */
    static final boolean DEV = Boolean.getBoolean("fpmap.devanimbench");
    private static final int COLS = 6, ROWS = 8;
    /** 一半裝滿、一半空手。 */
    private static final String GEARED =
        "{mainhand:{id:\"minecraft:diamond_sword\",count:1},"
            + "chest:{id:\"minecraft:iron_chestplate\",count:1},"
            + "legs:{id:\"minecraft:iron_leggings\",count:1},"
            + "feet:{id:\"minecraft:iron_boots\",count:1}}";

    /** BendMesh 輸出累計耗時 ns 與呼叫次數，由外部累加。 */
    static long emitNanos, emitCalls;
    private static int ticks;
    /**
     * Phase samples: the window ticks 151..350 keeps only multiples of 20, i.e. 160..340, which is
     * 10 readings; 350 itself is skipped.
     */
    private static final List<Integer> fps = new ArrayList<>();
    /**
     * Baselines captured by begin so end can report per-phase differences instead of totals since
     * launch.
     */
    private static long gcCount0, gcTime0, emitN0, emitC0, frames0;
    /** AFTER_ENTITIES 渲染事件次數，當作畫面幀數。 */
    static long frames;

    private DevAnimBench() {}

    /** client END_TICK 裡呼叫。 */
    static void devTick(class_310 mc) {
        ticks++;
        // Assigned on every tick, so the value holds even if something else flips it between
        // ticks.
        mc.field_1690.field_1837 = false;
        // ticks only grows, so this runs once and exactly one frame listener is registered.
        if (ticks == 1) {
            WorldRenderEvents.AFTER_ENTITIES
                .register(ctx -> frames += 1);  // 引擎實際有渲染事件才算畫面
        }
        if (ticks == 40) setup(mc);
        if (ticks == 100) look(mc);            // 傳送後讓地形載入
        if (ticks == 110) {
            // Clearing forced gaits makes phase A measure the dummies without any injected gait.
            Locomotion.DEV_FORCE.clear();
            FpMapClient.config().smoothMovement = false;
            begin();
        }
        if (ticks > 150 && ticks <= 350 && ticks % 20 == 0) fps.add(mc.method_47599());
        // End runs at 350, after the last sample at 340, and before phase B's begin at 360.
        if (ticks == 350) end("原版（步態關）");
        if (ticks == 360) {
            FpMapClient.config().smoothMovement = true;
            force(mc, false);                  // 假人全灌登入器步態（衝刺）
            begin();
        }
        if (ticks > 400 && ticks <= 600 && ticks % 20 == 0) fps.add(mc.method_47599());
        if (ticks == 600) end("登入器步態（衝刺）");
        // The fixed pose replaces the sprint gait, and look resets the view before the screenshot
        // at 650.
        if (ticks == 610) {
            force(mc, true);                   // 全體極端定姿
            look(mc);
        }
        if (ticks == 650) shot(mc, "animbench_pose");
        if (ticks == 700) { mc.method_1592(); }
    }

    /** 在平台上排 ROWS×COLS 個假人，一半穿裝備、一半空手，轉向每隻錯開 37°。 */
    private static void setup(class_310 mc) {
        mc.field_1690.field_1842 = true;
        mc.field_1690.method_42524().method_41748(260);
        mc.field_1690.method_42433().method_41748(false);
        mc.field_1690.method_42528().method_41748(class_4063.field_18162);
        List<String> cmds = new ArrayList<>(List.of(
            "time set 6000",
            "weather clear",
            "gamerule doDaylightCycle false",
            "kill @e[type=!minecraft:player]",
            "tp @p 0.5 200 0.5 0 15",
            "fill -10 199 -4 10 199 50 minecraft:polished_andesite",
            "fill -10 200 -4 10 210 50 minecraft:air"));
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Columns are centred on x = 0.5 with 2.2 spacing: c = 0 gives 0.5 - 2.5*2.2 =
                // -5.0 and c = 5 gives 6.0, both inside the filled -10..10 platform.
                double x = 0.5 + (c - (COLS - 1) / 2.0) * 2.2;
                double z = 5.0 + r * 3.5;
                // A checkerboard on (r + c) gives 24 geared and 24 empty-handed dummies.
                String eq = (r + c) % 2 == 0 ? GEARED : "{}";  // 一半穿戴、一半空手
                // The yaw is the running index times 37 mod 360, e.g. r = 1, c = 1 → index 7 →
                // 259°.
                cmds.add(String.format(Locale.ROOT,
                    "summon minecraft:mannequin %.2f 200 %.2f "
                        + "{Rotation:[%df,0f],equipment:%s}",
                    x, z, (r * COLS + c) * 37 % 360, eq));
            }
        }
        // Without a server the command list is dropped and the scene continues without dummies.
        class_1132 server = mc.method_1576();
        if (server == null) return;
        // The commands are queued to run on the server thread in list order, so the area is
        // cleared and the old entities are killed before the summons.
        server.execute(() -> {
            for (String cmd : cmds) {
                server.method_3734().method_44252(
                    server.method_3739(), cmd);
            }
        });
    }

    private static void look(class_310 mc) {
        mc.field_1729.method_1610();
        mc.field_1724.method_5808(0.5, 200, 0.5, 0, 15);
    }

    /** 場內全部假人（排除玩家）依實體 id 排序。 */
    private static List<class_11890> dummies(class_310 mc) {
        List<class_11890> out = new ArrayList<>();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof class_11890 a
                    && !(e instanceof class_1657)) out.add(a);
        }
        // The id order gives each dummy the same index k in both force calls, which keeps the
        // per-dummy offsets stable.
        out.sort((a, b) -> a.method_5628() - b.method_5628());
        return out;
    }

    /** 假人全灌為登入器身分——{@link Locomotion#DEV_FORCE} 塞步態：步態版連續衝刺，
     * 定姿版把手腳的位移與 bend 釘在依序號錯開的大角度。 */
    private static void force(class_310 mc, boolean fixedPose) {
        // Clearing first leaves no stale entries for dummies that are no longer in the world.
        Locomotion.DEV_FORCE.clear();
        List<class_11890> ds = dummies(mc);
        FpMapClient.LOG.info("[animbench] 假人 {} 個", ds.size());
        for (int i = 0; i < ds.size(); i++) {
            var a = ds.get(i);
            final int k = i;
            if (fixedPose) {
                Locomotion.DEV_FORCE.put(a, new Locomotion.Force() {
                    /** 極端姿勢壓測：手/腳的 bend 釘到大角。 */

                    @Override public GaitBend.State next() {
                        // A fixed pose advances no gait; the pose comes only from probe.
                        return null;
                    }

                    @Override public GaitBend.Pose probe() {
                        GaitBend.Pose p = new GaitBend.Pose();
                        // The offsets vary by k, e.g. k = 10: p[3].x = -0.9 + 0.05*3 = -0.75 and
                        // p[3].bend = 0.4 + 0.1*1 = 0.5.
                        p.p[3].x = -0.9 + 0.05 * (k % 7);
                        p.p[4].x =  0.6 - 0.04 * (k % 5);
                        p.p[3].bend = 0.4 + 0.1 * (k % 9);
                        p.p[4].bend = 1.6 - 0.12 * (k % 6);
                        p.p[5].x =  0.5;
                        p.p[6].x = -0.6;
                        p.p[5].bend = 0.3 + 0.08 * (k % 8);
                        p.p[6].bend = 1.2 - 0.1 * (k % 4);
                        return p;
                    }
                });
            } else {
                boolean holdR = !a.method_6047().method_7960();
                var sim = new GaitBend.Sim(holdR, 0, -40);
                // The warm-up length is 40 + 3k steps (k = 0 → 40, k = 47 → 181), so the dummies
                // start at different gait phases.
                for (int w = 0; w < 40 + k * 3; w++)   // 預熱每隻落在步態相位的不同點
                    sim.next(new GaitBend.Input(0.281, true, false, false, 0, 0, false));
                Locomotion.DEV_FORCE.put(a, new Locomotion.Force() {

                    @Override public GaitBend.State next() {
                        // Each call advances the same Sim with the constant input used during
                        // warm-up.
                        return sim.next(new GaitBend.Input(0.281, true, false, false, 0, 0, false));
                    }
                });
            }
        }
    }

    private static void begin() {
        fps.clear();
        long[] gc = gc();
        gcCount0 = gc[0];
        gcTime0 = gc[1];
        emitN0 = emitNanos;
        emitC0 = emitCalls;
        frames0 = frames;
        // The Locomotion perf counters are reset here rather than diffed, so perfReport covers
        // only this phase.
        Locomotion.perfMaxNanos = 0;
        Locomotion.perfCount = 0;
        Locomotion.perfNanos = 0;
    }

    private static void end(String name) {
        long[] gc = gc();
        // The clamp to 1 avoids dividing by zero when no render event fired in the phase.
        long fr = Math.max(1, frames - frames0);
        // An empty sample list averages to 0.
        double avg = fps.stream().mapToInt(Integer::intValue).average().orElse(0);
        FpMapClient.LOG.info(String.format(Locale.ROOT,
            "[animbench] %s：平均 %.1f FPS %s（降幀原因 "
                + class_310.method_1551().method_61964()
                    .method_66514() + "）；GC %d 次 %d ms；"
                + "BendMesh 每幀 %.3f ms（%d 次呼叫／幀）；%s",
            name, avg, fps, gc[0] - gcCount0, gc[1] - gcTime0,
            (emitNanos - emitN0) / 1e6 / fr, (emitCalls - emitC0) / fr,
            Locomotion.perfReport()));
    }

    private static long[] gc() {
        long c = 0, t = 0;
        for (GarbageCollectorMXBean b
                : ManagementFactory.getGarbageCollectorMXBeans()) {
            // A bean reports -1 when the value is undefined; clamping keeps it from lowering the
            // sum.
            c += Math.max(0, b.getCollectionCount());
            t += Math.max(0, b.getCollectionTime());
        }
        return new long[] {c, t};
    }

    private static void shot(class_310 mc, String name) {
        class_318.method_1663(
            mc.method_1522(), img -> {
                try {
                    // Writes to screenshots/<name>.png under the game directory, creating the
                    // folder if needed.
                    Path dir = mc.field_1697.toPath().resolve("screenshots");
                    Files.createDirectories(dir);
                    img.method_4314(dir.resolve(name + ".png"));
                    FpMapClient.LOG.info("[animbench] 截圖 {}", name);
                } catch (Exception e) {
                    FpMapClient.LOG.warn("[animbench] 截圖失敗", e);
                } finally {
                    // Closing in finally releases the image whether saving succeeded or failed.
                    img.close();
                }
            });
    }
}
