/*
 * Registers client hooks that draw a held weapon on player models, trail sprite frames and ribbon
 * effects built from geometry. register() wires two end-of-tick handlers, a feature layer for
 * renderers matching class_1007, a world pass after entities and a HUD element after the
 * crosshair. SwordLayer samples per-avatar state from FrostHand each frame and picks one of three
 * pose paths before submitting the mesh. drawTrails walks the world's entities, calling drawFx for
 * ribbons and frameAt for trail frames. The ribbon helpers share the quadC and cv vertex path, and
 * the static buffers, caches and Probe tallies are unsynchronized, so all calls assume one thread.
 */
package lorvirio.map;

import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_2960;
import net.minecraft.class_4587;

/**
 * Client rendering for held weapons: the sword layer on the player model, weapon trails and the
 * effect ribbons (fist band, arc, pierce band).
 */
final class FrostRender {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private FrostRender() {}

    /**
     * Meant to run once at client start: each register call adds another listener, so a second
     * call would draw and tick everything twice.
     */
    static void register() {
        // Resolve a render state to its animation avatar.
        FrostHand.avatarOfState = s -> s instanceof IAvatarAnimationState st
                && st.playerAnimLib$getAnimManager() != null ? st.playerAnimLib$getAnimManager().getAvatar() : null;
        // FrostHand.tick is registered before FrostFp.tick on the same end-of-tick event, and
        // Fabric runs listeners of one event in registration order.
        ClientTickEvents.END_CLIENT_TICK.register(FrostHand::tick);
        // Attach the sword layer to player renderers.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, ctx) -> {
            // Only renderers matching class_1007 receive the layer. Every time such a renderer is
            // built, FrostFpArms.equipment is overwritten from ctx, so it holds the value from the
            // latest one.
            if (renderer instanceof net.minecraft.class_1007<?> ar) {
                FrostFpArms.equipment = ctx.method_64071();
                // The double cast through Object is unchecked. It lets the wildcard-typed renderer
                // serve as the parent context that SwordLayer's constructor expects.
                net.minecraft.class_3883<net.minecraft.class_10055, net.minecraft.class_591> parent = (net.minecraft.class_3883<net.minecraft.class_10055, net.minecraft.class_591>) (Object) ar;
                helper.register(new SwordLayer(parent));
            }
        });
        // Trails and effect ribbons, drawn after entities.
        WorldRenderEvents.AFTER_ENTITIES.register(FrostRender::drawTrails);
        ClientTickEvents.END_CLIENT_TICK.register(FrostFp::tick);
        // First-person weapon HUD, after the crosshair.
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR,
                class_2960.method_60655("lorvirio", "frost_fp_hud"), FrostFp::drawHud);
    }

    /**
     * Draws the held weapon on the player model, posed from the sampled FrostHand state.
     */
    static final class SwordLayer extends net.minecraft.class_3887<net.minecraft.class_10055, net.minecraft.class_591> {
        SwordLayer(net.minecraft.class_3883<net.minecraft.class_10055, net.minecraft.class_591> parent) {
            super(parent);
        }

        /**
         * Runs for each model render. Every path either returns before pushing ps or pops its one
         * push before leaving, so the caller gets ps back at the depth it passed in.
         */
        @Override
        public void method_4199(class_4587 ps, net.minecraft.class_11659 collector, int light,
                net.minecraft.class_10055 state, float yRot, float xRot) {
            // The first-person pass is not drawn by this layer.
            if (state instanceof IAvatarAnimationState st && st.playerAnimLib$isFirstPersonPass()) return;
            // Avatars that FrostHand cannot resolve get nothing drawn by this layer.
            net.minecraft.class_11890 a = FrostHand.avatarOf(state);
            if (a == null) return;
            if (DevFrost.DEV && !FrostHand.drawn(a))
                FrostHand.devSwapLog(a, null, net.minecraft.class_310.method_1551().method_61966().method_60637(false));
            if (!FrostHand.drawn(a)) {
                // Sword not drawn: only the swap gloves may show.
                FrostHand.St ms = FrostHand.active(a);
                // devK is reset to 0, so the DEV readout shows no shrink unless drawGloves
                // overwrites it further down this branch.
                if (DevFrost.DEV) devK = 0f;
                // Gloves show only when all of these hold: meg mode, active locomotion, a weapon
                // present, megRest false, and either a second blade or megSwap set.
                if (ms != null && ms.megMode && ms.locoActive && ms.w != null && !ms.w.megRest
                        && (ms.w.sword2 != null || ms.w.megSwap)) {
                    // gloveSwap receives a fractional time, the avatar's field_6012 plus the frame
                    // timer's partial, built the same way drawTrails builds its times.
                    float k = FrostHand.gloveSwap(ms, a.field_6012 + net.minecraft.class_310.method_1551().method_61966().method_60637(false));
                    // When k is zero or below, the push is skipped entirely. drawGloves would also
                    // return early for any k up to 0.001.
                    if (k > 0f) {
                        ps.method_22903();
                        // The gloves use the same root transform as the drawn path below, so they
                        // line up with the sword when the weapon is drawn.
                        method_17165().method_63512().method_22703(ps);
                        drawGloves(ps, collector, light, method_17165(), ms, ms.w, k);
                        ps.method_22909();
                    }
                }
                // An undrawn sword never reaches the sampling and pose code below.
                return;
            }
            // The animation manager's own tick delta is preferred when the state carries one, so
            // the sword samples at the same time as the animated body. Otherwise the frame timer's
            // partial is used.
            float partial = state instanceof IAvatarAnimationState st &&
                    st.playerAnimLib$getAnimManager() != null ? st.playerAnimLib$getAnimManager().getTickDelta()
                    : net.minecraft.class_310.method_1551().method_61966().method_60637(false);
            // sample can return null, which the next check handles. The returned s supplies every
            // pose value read below.
            FrostHand.St s = FrostHand.sample(a, partial);
            if (DevFrost.DEV) FrostHand.devSwapLog(a, s, partial);
            if (s == null || s.w == null) return; // no state or no weapon: nothing to draw
            HandWeapon w = s.w;
            net.minecraft.class_591 model = method_17165();
            ps.method_22903();
            model.method_63512().method_22703(ps); // entity root transform
            // With a second blade, both meshes go through drawGloves. It poses each mesh from its
            // own arm and applies the swap shrink itself, so none of the pose branches below run
            // for two blades.
            if (w.sword2 != null) {
                // Two blades: both are drawn from the arms.
                drawGloves(ps, collector, light, model, s, w, FrostHand.gloveSwap(s, s.sampleT));
                ps.method_22909();
                return;
            }
            // rigidNoData is true when sampling is rigid but the current animation has no aRigid
            // data.
            boolean rigidNoData = s.rigid && s.curAn != null && s.curAn.aRigid == null;
            // There are three pose paths. The arm path needs cur[34] ≥ 0.5 plus LEGACY or
            // rigidNoData. The body-part path needs cur[34] below 0.5 and either no action or
            // fullW not above 0.5. Everything else goes to body space. Example: cur[34]=1 with
            // LEGACY and rigidNoData false takes the third path, and so does cur[34]=0 with an
            // action at fullW 0.8. A NaN counts as below both thresholds.
            if (s.cur[34] >= 0.5f && (FrostHand.LEGACY || rigidNoData)) {
                // Posed from the right arm, through the forearm bend.
                model.field_3401.method_22703(ps);
                // forearm with 4f and the arm's bend alpha moves ps onto the bent forearm.
                // drawGloves and Probe.fist make the same call, so all three agree on where the
                // forearm is.
                BendMesh.forearm(ps, 4f, BendPart.alpha(model.field_3401));
                FrostHand.applySwordLocal(ps, s.cur, w);
            } else if (!(s.cur[34] >= 0.5f) && (s.action == null || !(s.fullW > 0.5f))) {
                // Posed from the body part.
                model.field_3391.method_22703(ps);
                FrostHand.applySwordLocal(ps, s.cur, w);
            } else {
                // Ghosts are drawn before the yaw rotation below, because drawGhosts applies its
                // own yaw for each lagged frame inside its own push.
                if (w.ghostLags != null && s.cur[34] >= 0.5f) drawGhosts(ps, collector, s, w);
                // The yaw about Y is (cur[1] + curMby) scaled by mwRender and fullW, so zero
                // weight leaves the body-space pose unturned. Example: a sum of 0.6 rad with
                // mwRender 1 and fullW 0.5 turns 0.3 rad.
                ps.method_22907(new org.joml.Quaternionf().rotationY(
                        (s.cur[1] + s.curMby) * s.mwRender * s.fullW));
                // Probe.fist must run before applySwordBody and Probe.grip after it. grip compares
                // the fully transformed sword origin with the fist point taken from the pose
                // before the sword transform.
                if (DevFrost.DEV && s.cur[34] >= 0.5f) Probe.fist(ps, model, s);
                FrostHand.applySwordBody(ps, s.cur, w); // body-space pose
                if (DevFrost.DEV && s.cur[34] >= 0.5f) Probe.grip(ps, s);
            }
            if (DevFrost.DEV) Probe.frame(a, s, ps, model);
            // Shrink the whole sword toward its center while swapping.
            if (w.megSwap) {
                // Under megSwap, a k of 0.001 or less draws nothing, not even the bow effect, and
                // the pop before returning keeps ps balanced.
                float k = FrostHand.gloveSwap(s, s.sampleT);
                if (DevFrost.DEV) devK = k;
                if (k <= 0.001f) {
                    ps.method_22909();
                    return;
                }
                if (k < 1f) { // scale about the mesh center: translate(c)·scale·translate(-c)
                    // meshCenter caches its result per array, so the bounding-box scan runs only
                    // once per mesh.
                    float[] c = meshCenter(w.swordQuads);
                    ps.method_46416(c[0], c[1], c[2]);
                    ps.method_22905(k, k, k);
                    ps.method_46416(-c[0], -c[1], -c[2]);
                }
            }
            // The sword is submitted only after every transform. BowFx is then drawn with the same
            // matrix, so the swap shrink scales it too.
            FrostHand.submitSword(ps, collector, light, w);
            if (s.curAn != null && s.curAn.bow != null) BowFx.submit(ps, collector, light, s.curAn, s.curLt);
            ps.method_22909();
        }
    }

    /** Scratch buffers for sampling ghost frames. */
    private static final float[] GHOST = new float[90];
    /**
     * These buffers are reused for every ghost of every avatar. FrostHand.frame refills them
     * before each read, so nothing carries over between iterations, but calls must not overlap.
     */
    private static final float[] GHOST_MV = new float[18];

    /** Draws afterimages of the sword at lagged frames of the current action. */
    static void drawGhosts(class_4587 ps, net.minecraft.class_11659 collector, FrostHand.St s, HandWeapon w) {
        // Drawing stops when there is no action, no ghost window for it, or no animation for it;
        // the checks run in that order.
        if (s.action == null) return;
        float[] win = w.ghostWin(s.action);
        if (win == null) return;
        FrostHand.Anim an = w.anims.get(s.action);
        if (an == null) return;
        // t is sampleT minus actionStart. Each ghost is sampled at (t − lag) × 0.05. Example: t=12
        // and lag=3 give 0.45.
        float t = (float) (s.sampleT - s.actionStart);
        // The loop stops at the shorter of ghostLags and ghostAlpha, so a lag without an alpha is
        // dropped rather than failing.
        for (int k = 0; k < w.ghostLags.length && k < w.ghostAlpha.length; k++) {
            int lag = w.ghostLags[k];
            if (!FrostHand.ghostOn(win, t, lag)) continue;
            FrostHand.frame(an, (t - lag) * 0.05, GHOST, GHOST_MV, s.rigid);
            // A lagged frame is skipped when GHOST[34] is below 0.5, the same test the caller
            // applied to cur[34].
            if (GHOST[34] < 0.5f) continue;
            ps.method_22903();
            // The yaw uses the ghost's own index 1 but the live curMby, mwRender and fullW.
            ps.method_22907(new org.joml.Quaternionf().rotationY(
                    (GHOST[1] + s.curMby) * s.mwRender * s.fullW));
            FrostHand.applySwordBody(ps, GHOST, w);
            // The color is ghostAlpha[k] scaled to 0..255, clamped, moved into the top byte and
            // or-ed with ghostRgb. Example: alpha 0.5 gives 127, so the color is 0x7F000000 |
            // ghostRgb.
            FrostHand.submitGhost(ps, collector, w,
                    net.minecraft.class_3532.method_15340((int) (w.ghostAlpha[k] * 255f), 0, 255) << 24 | w.ghostRgb);
            ps.method_22909();
        }
    }

    /** Bounding-box centers of meshes, cached by array identity. */
    private static final java.util.Map<float[][][], float[]> CENTERS = new java.util.IdentityHashMap<>();

    /**
     * Centers are keyed by array identity and never removed. An array edited in place keeps its
     * old center, and a different array with equal contents is scanned again.
     */
    static float[] meshCenter(float[][][] quads) {
        return CENTERS.computeIfAbsent(quads, qs -> {
            float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            // Each quad row holds four corners at a stride of 5, and only offsets 0–2 of each
            // corner (x, y, z) enter the box.
            for (float[][] g : qs) for (float[] q : g) for (int c = 0; c < 4; c++) for (int i = 0; i < 3; i++) {
                lo[i] = Math.min(lo[i], q[c * 5 + i]);
                hi[i] = Math.max(hi[i], q[c * 5 + i]);
            }
            // With no quads at all, lo stays above hi and the center is the origin.
            return lo[0] > hi[0] ? new float[3]
                    : new float[]{(lo[0] + hi[0]) / 2f, (lo[1] + hi[1]) / 2f, (lo[2] + hi[2]) / 2f};
        });
    }

    /** Last swap scale k (0..1, see FrostHand.gloveSwap), kept for DEV observation. */
    static float devK = -1f;
    private static final float TICK = 0.05f;

    /**
     * The caller must already have applied the entity root transform. Each side gets its own push
     * for the arm part, forearm bend, local sword transform and shrink. The right side uses
     * swordQuads with submitSword; the left uses sword2 with submitMesh.
     */
    static void drawGloves(class_4587 ps, net.minecraft.class_11659 collector, int light,
                                  net.minecraft.class_591 model, FrostHand.St s, HandWeapon w, float k) {
        // Each mesh is shrunk toward its own center by k.
        if (DevFrost.DEV) devK = k;
        if (k <= 0.001f) return; // fully shrunk: nothing to draw
        for (int side = 0; side < 2; side++) {
            boolean left = (side == 1);
            if (left && w.sword2 == null) continue; // single blade: no left mesh
            // A side is skipped when its cur entry is below 0.5: index 64 for the left, index 34
            // for the right.
            if (left ? s.cur[64] < 0.5f : s.cur[34] < 0.5f) continue;
            ps.method_22903();
            net.minecraft.class_630 arm = left ? model.field_27433 : model.field_3401;
            arm.method_22703(ps);
            BendMesh.forearm(ps, 4f, BendPart.alpha(arm));
            if (left) FrostHand.applyLeftLocal(ps, s.cur, w);
            else FrostHand.applySwordLocal(ps, s.cur, w);
            // Scaling happens about c as translate(c)·scale(k)·translate(−c). A vertex at c stays
            // put and one at c+v lands at c+k·v; k=0.5 halves each mesh toward its center.
            if (k < 1f) {
                float[] c = meshCenter(left ? w.sword2.quads : w.swordQuads);
                ps.method_46416(c[0], c[1], c[2]);
                ps.method_22905(k, k, k);
                ps.method_46416(-c[0], -c[1], -c[2]);
            }
            if (left) FrostHand.submitMesh(ps, collector, light, w.sword2);
            else FrostHand.submitSword(ps, collector, light, w);
            ps.method_22909();
        }
    }

    /**
     * DEV measurements per action: peak angular speed of the sword and the right arm between
     * consecutive frames, and the distance from the right fist to the sword grip.
     */
    static final class Probe {
        /**
         * Weak keys let the last samples of discarded avatars be collected without explicit
         * removal.
         */
        private static final java.util.Map<net.minecraft.class_11890, float[]> LAST = new java.util.WeakHashMap<>();
        /**
         * A TreeMap keeps report's per-action lines in sorted key order. Each array holds: 0–1
         * peak sword and arm speeds, 2–3 counts above 180°/tick, 4 measured frames, 5–7 the grip
         * distance max, sum and count.
         */
        private static final java.util.Map<String, float[]> STAT = new java.util.TreeMap<>();
        private static final org.joml.Quaternionf A = new org.joml.Quaternionf(), B = new org.joml.Quaternionf();
        static int CALLS, DBG; // CALLS: repeated submissions of the same frame

        /**
         * cur packs the current matrix rotation (A), the right arm's rotation built in Z, Y, X
         * order (B), actionSeq and sampleT. Speeds are only taken between frames of the same
         * actionSeq, so switching actions never records a jump.
         */
        static void frame(net.minecraft.class_11890 a, FrostHand.St s, class_4587 ps, net.minecraft.class_591 model) {
            if (s.action == null) return;
            // Normalizing the unnormalized rotation strips scale from the matrix, leaving A a unit
            // rotation that angle can compare.
            ps.method_23760().method_23761().getUnnormalizedRotation(A).normalize();
            B.rotationZYX(model.field_3401.field_3674, model.field_3401.field_3675, model.field_3401.field_3654);
            float[] last = LAST.get(a), cur = {A.x, A.y, A.z, A.w, B.x, B.y, B.z, B.w, s.actionSeq, (float) s.sampleT};
            // An equal sampleT means the same frame was submitted again; it is counted in CALLS
            // and not measured.
            if (last != null && last[9] == cur[9]) { CALLS++; return; } // same frame rendered again
            if (last != null && last[8] == s.actionSeq) {
                // dtk is floored at 0.001 so a zero or negative step cannot divide by zero.
                // Example: a 30° turn over 0.5 gives 60°/tick.
                float dtk = Math.max(0.001f, cur[9] - last[9]);
                float ds = angle(last, 0, cur, 0) / dtk, da = angle(last, 4, cur, 4) / dtk; // °/tick
                float[] st = STAT.computeIfAbsent(s.action, k -> new float[8]);
                st[0] = Math.max(st[0], ds);
                st[1] = Math.max(st[1], da);
                if (ds > 180f) st[2]++;
                if (da > 180f) st[3]++;
                st[4]++;
            }
            LAST.put(a, cur);
        }

        /**
         * Returns the angle between the quaternions at offsets i and j as 2·acos(|dot|). The abs
         * picks the shorter way, since q and −q are the same rotation. min(1, …) keeps acos
         * defined when rounding pushes the dot past 1. Example: dot 1 gives 0°, dot 0.7071 gives
         * about 90°.
         */
        private static float angle(float[] p, int i, float[] q, int j) {
            double d = Math.abs(p[i] * q[j] + p[i + 1] * q[j + 1] + p[i + 2] * q[j + 2] + p[i + 3] * q[j + 3]);
            return (float) Math.toDegrees(2.0 * Math.acos(Math.min(1.0, d)));
        }

        /** Right fist position, taken by fist() and consumed by grip(). */
        private static final org.joml.Vector3f FIST = new org.joml.Vector3f();
        /**
         * fistOk pairs one fist() with one grip(). grip clears it, so a grip without a fresh fist
         * in the same frame is ignored.
         */
        private static boolean fistOk;

        /**
         * Works on a new stack whose matrix is copied from ps, so the arm and forearm transforms
         * never touch the caller's stack. Only the position matrix is copied.
         */
        static void fist(class_4587 ps, net.minecraft.class_591 model,
                                 FrostHand.St s) {
            // Apply the forearm on a copy of the current pose.
            class_4587 t = new class_4587();
            t.method_23760().method_23761().set(ps.method_23760().method_23761());
            model.field_3401.method_22703(t);
            BendMesh.forearm(t, 4f, BendPart.alpha(model.field_3401));
            // The fixed forearm-space point is transformed by the copied matrix and written into
            // FIST.
            t.method_23760().method_23761().transformPosition(-0.0625f, 0.5625f, 0f, FIST);
            fistOk = true;
        }

        static void grip(class_4587 ps, FrostHand.St s) {
            // Measurement needs a fresh fist, an action, fullW of at least 0.99, mwRender of at
            // most 0.01, and sampleT at least fadeLen past fadeStart.
            if (!fistOk || s.action == null || s.fullW < 0.99f || s.mwRender > 0.01f
                    || s.sampleT - s.fadeStart < s.fadeLen) return; // only measured at full weight, outside the fade
            org.joml.Vector3f g = ps.method_23760().method_23761().transformPosition(0, 0, 0, new org.joml.Vector3f());
            // The distance is scaled by 16 / 0.9375. Example: a distance of 0.0586 reads as about
            // 1.0 px.
            float px = g.distance(FIST) * 16f / 0.9375f; // fist to sword-space origin, in pixels
            float[] st = STAT.computeIfAbsent(s.action, k -> new float[8]);
            st[5] = Math.max(st[5], px);
            st[6] += px;
            st[7]++;
            fistOk = false;
        }

        /**
         * Logs CALLS, then speed stats for every action, then the grip max and mean (sum over
         * count) for actions that have grip samples. Neither STAT nor CALLS is reset here, so
         * totals keep accumulating.
         */
        static void report() {
            FpMapClient.LOG.info("[devfrost] 量測：同一幀重複送出 {} 次（已略過）", CALLS);
            STAT.forEach((k, v) -> FpMapClient.LOG.info(
                    "[devfrost] 量測 {}{}：劍最快 {}°/tick、右臂最快 {}°/tick、劍>180°/tick {} 幀、右臂>180°/tick {} 幀（共 {} 幀）",
                    FrostHand.LEGACY ? "（舊做法）" : "", k,
                    String.format("%.1f", v[0]), String.format("%.1f", v[1]),
                    (int) v[2], (int) v[3], (int) v[4]));
            STAT.forEach((k, v) -> { if (v[7] > 0) FpMapClient.LOG.info(
                    "[devfrost] 量測 {}：右拳離握點 最大 {} px、平均 {} px（{} 幀）",
                    k, String.format("%.2f", v[5]), String.format("%.2f", v[6] / v[7]), (int) v[7]); });
        }
    }

    /** Index of the trail frame shown at time lt (each frame starts 0.025 s early), or -1. */
    static int frameAt(FrostHand.Trail tr, double lt) {
        // k ends as the highest index whose start, times[i] − 0.025 with 1e-9 slack, is at or
        // before lt. The frame lasts until the next frame's start, or until 0.025 past its own
        // time for the last frame. Example: with times {0, 0.1}, lt 0.08 picks 1 (start 0.075, end
        // 0.125) and lt 0.05 picks 0 (end 0.075). Empty times or lt past tr.length give −1.
        int k = -1;
        for (int i = 0; i < tr.times.length; i++) if (lt >= tr.times[i] - 0.025f - 1e-9) k = i;
        if (k < 0 || lt > tr.length) return -1;
        double off = k + 1 < tr.times.length ? (double) (tr.times[k + 1] - 0.025f) : tr.times[k] + 0.025f;
        return lt < off ? k : -1;
    }

    /**
     * Draws weapon trails and effect ribbons for every active avatar, in body space (turned by
     * body yaw, scaled to 1/16 block).
     */
    private static void drawTrails(net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext ctx) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Nothing is drawn before a world exists or before FrostHand.ready().
        if (mc.field_1687 == null || !FrostHand.ready()) return;
        float partial = mc.method_61966().method_60637(false);
        // Everything below is positioned relative to this camera position, not in absolute world
        // coordinates.
        net.minecraft.class_243 cam = mc.field_1773.method_19418().method_71156();
        class_4587 ps = ctx.matrices();
        net.minecraft.class_4597 buffers = ctx.consumers();
        if (ps == null || buffers == null) return;
        // First-person world drawing runs before the entity loop and does not depend on any
        // per-entity skip.
        FrostFp.drawWorld(ps, buffers, cam, partial);
        boolean fp = mc.field_1690.method_31044().method_31034();
        // The local player is skipped in first person.
        for (net.minecraft.class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof net.minecraft.class_11890 a)) continue;
            FrostHand.St s = FrostHand.active(a);
            // Avatars with no state or inactive locomotion draw neither effects nor trails. In
            // first person, only the local player is skipped.
            if (s == null || !s.locoActive || fp && a == mc.field_1724) continue;
            // Ribbons are drawn only outside meg mode, while trails draw in both modes.
            if (!s.megMode) drawFx(ps, buffers, cam, a, s, partial);
            if (s.trail == null) continue;
            FrostHand.Trail tr = s.w == null ? null : s.w.trails.get(s.trail);
            // An unknown trail name, or no weapon, clears s.trail so the lookup is not repeated on
            // later frames.
            if (tr == null) { s.trail = null; continue; }
            // lt is the ticks since trailStart times 0.05. Example: 30.5 ticks after trailStart
            // gives 1.525.
            double lt = (a.field_6012 + partial - s.trailStart) * 0.05;
            int k = frameAt(tr, lt);
            if (k < 0) { if (lt > tr.length) s.trail = null; continue; } // no visible frame; clear once past the end
            net.minecraft.class_243 pos = a.method_30950(partial);
            float yaw = net.minecraft.class_3532.method_17821(partial, a.field_6220, a.field_6283);
            ps.method_22903();
            // The origin moves to the entity, turns by 180 − yaw degrees about Y and scales by
            // 1/16, so trail and ribbon data are in sixteenths of a block.
            ps.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351, pos.field_1350 - cam.field_1350);
            ps.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(180f - yaw));
            ps.method_22905(1 / 16f, 1 / 16f, 1 / 16f);
            // A separate consumer is fetched for each entity using that trail's texture.
            net.minecraft.class_4588 vc = buffers.method_73477(net.minecraft.class_12249.method_75988(tr.texture, true));
            class_4587.class_4665 pose = ps.method_23760();
            int[] cells = tr.cells[k];
            // Each entry of cells[k] indexes a tr.cols × tr.rows sprite grid. A negative entry
            // leaves that layer empty; layer li is placed at tr.offs[li] along tr.n.
            for (int li = 0; li < cells.length; li++) {
                int cell = cells[li];
                if (cell < 0) continue;
                float du = 1f / tr.cols, dv = 1f / tr.rows;
                // Example: cell 7 with cols 4 and rows 2 gives u0 0.75, v0 0.5, du 0.25 and dv
                // 0.5.
                float u0 = (cell % tr.cols) * du, v0 = (cell / tr.cols) * dv;
                float off = tr.offs[li];
                float[][] lc = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}}; // quad corners in units of H
                float[][] uv = {{u0, v0}, {u0, v0 + dv}, {u0 + du, v0 + dv}, {u0 + du, v0}};
                float[][] p = new float[4][3];
                // Corner = tr.c + tr.X·x·tr.H + tr.Z·z·tr.H + tr.n·off, where (x, z) are the ±1
                // pairs in lc.
                for (int c = 0; c < 4; c++) for (int i = 0; i < 3; i++)
                    p[c][i] = tr.c[i] + tr.X[i] * lc[c][0] * tr.H + tr.n[i] * off + tr.Z[i] * lc[c][1] * tr.H;
                // front face in white, back face (reversed winding) darker
                for (int c = 0; c < 4; c++) vert(vc, pose, p[c], uv[c], 0xFFFFFFFF, tr.n);
                for (int c = 3; c >= 0; c--) vert(vc, pose, p[c], uv[c], 0xFF808080, tr.n);
            }
            ps.method_22909();
        }
    }

    /** Effect ribbons of the current action: fist band, arc and pierce band. */
    private static void drawFx(class_4587 ps, net.minecraft.class_4597 buffers,
                                      net.minecraft.class_243 cam, net.minecraft.class_11890 a,
                                      FrostHand.St s, float partial) {
        // Without an action, a weapon or the action's animation there is nothing to draw. Each of
        // the three effects then needs its own data present.
        if (s.action == null || s.w == null) return;
        FrostHand.Anim an = s.w.anims.get(s.action);
        if (an == null) return;
        boolean fist = an.fistPath != null && !Float.isNaN(an.hit);
        boolean arc = !Float.isNaN(an.arcT) && an.arcKnuckle != null && s.w.arcLife > 0f;
        boolean pierce = an.piercePts != null && an.pierce != null;
        if (!fist && !arc && !pierce) return;
        // lt is the time since actionStart, built the same way as the trail time, so it matches
        // the key times in the animation's paths.
        float lt = (float) ((a.field_6012 + partial - s.actionStart) * 0.05);
        net.minecraft.class_243 pos = a.method_30950(partial);

        float yaw = net.minecraft.class_3532.method_17821(partial, a.field_6220, a.field_6283);
        ps.method_22903();
        ps.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351, pos.field_1350 - cam.field_1350);
        ps.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(180f - yaw));
        ps.method_22905(1 / 16f, 1 / 16f, 1 / 16f);
        // All three effects write into one consumer on FrostFp.WHITE and get their look from
        // vertex colors alone.
        net.minecraft.class_4588 vc = buffers.method_73477(net.minecraft.class_12249.method_75988(FrostFp.WHITE, true));
        class_4587.class_4665 pose = ps.method_23760();
        float[][] ramp = s.w.rampStops != null ? s.w.rampStops : SILVER; // default: silver
        // The half-width is trailWidthPx × 0.9375 / 2. Example: 8 gives 3.75.
        if (fist) fistBand(vc, pose, an, lt, s.w.trailWidthPx * 0.9375f / 2f, ramp);
        if (arc) hugArc(vc, pose, an, s.w, lt);
        if (pierce) pierceBand(vc, pose, an, lt, ramp);
        ps.method_22909();
    }

    // Default color ramp: {position, r, g, b}.
    static final float[][] SILVER = {{0f, 58, 62, 70}, {.3f, 96, 100, 110}, {.5f, 140, 144, 152},
            {.68f, 184, 187, 194}, {.82f, 214, 217, 222}, {.92f, 236, 238, 241}, {1f, 252, 252, 255}};

    /** Linear interpolation of a keyed path at time t (column 0 is time), clamped at both ends. */
    private static float[] fistAt(float[][] P, float t) {
        // Row values past column 0 are blended linearly. Before the first key or after the last,
        // the stored row itself is returned, not a copy, so callers must not modify it. Example:
        // keys (0, x=0) and (0.2, x=4) at t=0.05 give u=0.25 and x=1. The 1e-6 floor guards
        // against equal key times.
        if (t <= P[0][0]) return P[0];
        for (int i = 0; i + 1 < P.length; i++) if (t <= P[i + 1][0]) {
            float u = (t - P[i][0]) / Math.max(1e-6f, P[i + 1][0] - P[i][0]);
            float[] o = new float[P[i].length];
            for (int k = 0; k < o.length; k++) o[k] = P[i][k] + (P[i + 1][k] - P[i][k]) * u;
            return o;
        }
        return P[P.length - 1];
    }

    /** Band of half-width hw along the fist path, up to 0.05 s after the hit. */
    private static void fistBand(net.minecraft.class_4588 vc, class_4587.class_4665 pose,
                                 FrostHand.Anim an, float lt, float hw, float[][] ramp) {
        float[][] P = an.fistPath;
        // The window runs from the first key time to hit + 0.05. The band appears 0.0125 after the
        // window opens and lingers 0.1 after it closes.
        float win0 = P[0][0], w1 = an.hit + 0.05f;
        if (lt < win0 + 0.0125f || lt > w1 + 0.1f) return;
        float end = Math.min(lt, w1);
        // After the window closes, the tail catches up with the head over 0.1 s.
        float fade = lt > w1 ? (lt - w1) / 0.1f : 0f;
        // The band spans at most the last 0.15, and from moves toward end as fade goes from 0 to
        // 1. Example: win0 0, hit 0.3, lt 0.4 gives w1 0.35, end 0.35, fade 0.5, st0 0.2 and from
        // 0.275.
        float st0 = Math.max(win0, end - 0.15f), from = st0 + (end - st0) * fade;
        int N = 20;
        float[][][] pairs = new float[N + 1][][];
        // There are 21 samples. Columns 1–3 give the point and columns 4–6 the direction target.
        // Each pair is the point ±hw along the unit direction. A zero direction keeps l at 1, so
        // both edges fall on the point.
        for (int k = 0; k <= N; k++) {
            float[] p = fistAt(P, from + (end - from) * k / (float) N);
            float[] kn = {p[1], p[2], p[3]}, u = {p[4] - p[1], p[5] - p[2], p[6] - p[3]};
            float l = (float) Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
            if (l < 1e-6f) l = 1;
            for (int i = 0; i < 3; i++) u[i] = u[i] / l * hw;
            pairs[k] = new float[][]{{kn[0] + u[0], kn[1] + u[1], kn[2] + u[2]}, {kn[0] - u[0], kn[1] - u[1], kn[2] - u[2]}};
        }
        // With line false, both alpha and ramp position grow from the oldest sample toward the
        // newest, so the head of the band is brightest.
        ribbon(vc, pose, pairs, ramp, false);
    }

    /** Arc around the knuckle over arcLife; shrinks and fades as it ages. */
    private static void hugArc(net.minecraft.class_4588 vc, class_4587.class_4665 pose,
                               FrostHand.Anim an, HandWeapon w, float lt) {
        // u above 1 or below 0 draws nothing. keep shrinks from the full span down to 0.02 rad,
        // and life = 1 − u² fades slowly at first. Example: u 0.5 with arcAngle 90 gives span
        // 1.571, keep 0.785, life 0.75 and push 1.
        float u = (lt - an.arcT) / w.arcLife; // arc progress 0..1
        if (u < 0f || u > 1f) return;
        float[] kn = an.arcKnuckle;
        float eyeY = 32f - 7.625f;
        float push = Math.min(1f, u * 2f);

        float span = (float) Math.toRadians(w.arcAngle);
        float keep = Math.max(0.02f, span * (1 - u)); // remaining arc length
        float life = 1 - u * u;
        float after = w.arcOpacity * life;

        if (!w.arcHug) {
            // Free arc: a ring expanding from the knuckle distance toward arcRange.
            float r0 = Math.max(4f, (float) Math.sqrt(kn[0] * kn[0] + (kn[1] - eyeY) * (kn[1] - eyeY) + kn[2] * kn[2]));
            // r0 is the knuckle's distance from (0, eyeY, 0), at least 4. outer reaches rMax by u
            // = 1/3, and inner trails it by at most 9 without dropping below r0. Alpha falls
            // linearly here, unlike the quadratic life used by the hugging arc.
            float rMax = (w.arcRange * 16f) * 0.9375f;
            float outer = r0 + (rMax - r0) * Math.min(1f, u * 3f);
            float inner = Math.max(r0, outer - 9f);
            ring(vc, pose, an, kn, eyeY, inner, outer, span, keep, w.arcOpacity * (1 - u), false);
            return;
        }

        // Hugging arc: start angle depends on the arc plane.
        float r0, th0;
        // In the vertical plane, the end angle is the larger of the knuckle angle and
        // asin(top/outer) clamped to ±1. The arc ends there and loses length from its start as
        // keep falls.
        if (an.arcPlane == 'v') {
            r0 = Math.max(4f, (float) Math.sqrt((kn[1] - eyeY) * (kn[1] - eyeY) + kn[2] * kn[2]));
            float thK = (float) Math.atan2(kn[1] - eyeY, -kn[2]); // knuckle angle
            float top = (32f + w.arcVTop) * 0.9375f - eyeY;
            float outer = r0 + 2f + 4f * push;
            float thMax = Math.max(thK, (float) Math.asin(net.minecraft.class_3532.method_15363(top / outer, -1f, 1f)));
            th0 = thMax - keep;
        } else {
            // In the horizontal plane, arcFrom 'L' starts at the knuckle angle and extends by
            // keep; any other value ends at it.
            r0 = Math.max(4f, (float) Math.sqrt(kn[0] * kn[0] + kn[2] * kn[2])); // horizontal radius
            float thK = (float) Math.atan2(-kn[2], kn[0]); // knuckle angle
            th0 = an.arcFrom == 'L' ? thK : thK - keep;
        }
        // The inner edge sits 1 inside r0 but never below 2.
        float inner = Math.max(2f, r0 - 1f);
        float outer = r0 + 2f + 4f * push;
        ringAt(vc, pose, an.arcPlane == 'v', kn, eyeY, inner, outer, th0, keep, after);
    }

    /** Ring segment centered on the forward direction; start angle from arc plane and side. */
    private static void ring(net.minecraft.class_4588 vc, class_4587.class_4665 pose,
                             FrostHand.Anim an, float[] kn, float eyeY,
                             float inner, float outer, float span, float keep, float alpha, boolean unused) {
        // Vertical: th0 = −span/2 + (span − keep), so the end stays at +span/2. Horizontal,
        // centered on π/2: 'L' starts at the left edge, otherwise the segment ends at the right
        // edge. Example: span 1.2 and keep 0.4 vertically give th0 0.2, ending at 0.6.
        float th0, mid;
        if (an.arcPlane == 'v') { th0 = -span / 2f + (span - keep); }
        else { mid = (float) (Math.PI / 2f); th0 = an.arcFrom == 'L' ? mid - span / 2f : mid + span / 2f - keep; }
        ringAt(vc, pose, an.arcPlane == 'v', kn, eyeY, inner, outer, th0, keep, alpha);
    }

    /** Flat ring band from th0 over len radians, in the vertical (y,z) or horizontal (x,z) plane, 24 segments. */
    private static void ringAt(net.minecraft.class_4588 vc, class_4587.class_4665 pose,
                               boolean vert, float[] kn, float eyeY,
                               float inner, float outer, float th0, float len, float alpha) {
        // Alpha at or below 0.003 draws nothing; otherwise it becomes the top byte over the fixed
        // RGB.
        if (alpha <= 0.003f) return; // invisible
        int col = net.minecraft.class_3532.method_15340((int) (alpha * 255f), 0, 255) << 24 | 0xC8CCD4;
        int n = 24;
        float[] pi = null, po = null;
        // 25 angle samples give 24 quads. Vertical rings center on (kn[0], eyeY, 0), horizontal
        // rings on the y axis at height kn[1]; angle 0 points along −z vertically and along +x
        // horizontally.
        for (int i = 0; i <= n; i++) {
            float th = th0 + len * i / n, c = net.minecraft.class_3532.method_15362(th), sn = net.minecraft.class_3532.method_15374(th);
            float[] qi = vert ? new float[]{kn[0], eyeY + inner * sn, -inner * c} : new float[]{inner * c, kn[1], -inner * sn};
            float[] qo = vert ? new float[]{kn[0], eyeY + outer * sn, -outer * c} : new float[]{outer * c, kn[1], -outer * sn};
            // The first sample only stores its points; each later one closes a quad with the
            // previous pair.
            if (pi != null) quad2(vc, pose, pi, po, qo, qi, col, col);
            pi = qi; po = qo;
        }
    }

    /** Vertical band along the pierce direction, fading from its tail after the pierce ends. */
    private static void pierceBand(net.minecraft.class_4588 vc, class_4587.class_4665 pose,
                                   FrostHand.Anim an, float lt, float[][] ramp) {
        float[][] P = an.piercePts;
        // The band shows from pierceT0 until 0.1 after pierce[1], but stops early once fade passes
        // 0.85, that is 0.085 after pierce[1].
        float t1 = an.pierce[1] + 0.1f;
        float fade = lt > an.pierce[1] ? (lt - an.pierce[1]) / 0.1f : 0f;
        if (lt < an.pierceT0 || lt > t1 || fade > 0.85f) return;
        // After pierce[1], the path is held at its final point while the band fades.
        float[] p = fistAt(P, Math.min(lt, an.pierce[1]));
        float[] b = {p[1], p[2], p[3]}, g = {p[4], p[5], p[6]};
        float[] d = {b[0] - g[0], b[1] - g[1], b[2] - g[2]};
        float bl = (float) Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        if (bl < 1e-6f) bl = 1f;
        for (int i = 0; i < 3; i++) d[i] /= bl; // unit direction from g to b
        float[] c = an.pierceC;
        // along projects b − pierceC onto d. The tail a0 sits the larger of that and 1.3·bl behind
        // b; the head bf sits 0.6·bl past b.
        float along = (b[0] - c[0]) * d[0] + (b[1] - c[1]) * d[1] + (b[2] - c[2]) * d[2];
        float len = Math.max(along, bl * 1.3f);
        float w = an.pierceW;
        float[] a0 = {b[0] - d[0] * len, b[1] - d[1] * len, b[2] - d[2] * len};
        float[] bf = {b[0] + d[0] * bl * 0.6f, b[1] + d[1] * bl * 0.6f, b[2] + d[2] * bl * 0.6f};
        int N = 16;
        float[][][] pairs = new float[N + 1][][];
        for (int k = 0; k <= N; k++) {
            // u runs from fade to 1, so fading eats the band from its tail while the head stays.
            // Each pair is q ± w/2 in y. Example: fade 0.5 puts k=0 at u 0.5 and k=8 at 0.75.
            float u = fade + (1 - fade) * k / N;
            float[] q = {a0[0] + (bf[0] - a0[0]) * u, a0[1] + (bf[1] - a0[1]) * u, a0[2] + (bf[2] - a0[2]) * u};
            pairs[k] = new float[][]{{q[0], q[1] + w / 2, q[2]}, {q[0], q[1] - w / 2, q[2]}};
        }
        ribbon(vc, pose, pairs, ramp, false);
    }

    /**
     * Two-sided strip through point pairs (outer, inner). Alpha and ramp position grow from the
     * first pair to the last; with line=true both edges share the outer color.
     */
    static void ribbon(net.minecraft.class_4588 vc, class_4587.class_4665 pose,
                              float[][][] pairs, float[][] ramp, boolean line) {
        int n = pairs.length;
        int[] co = new int[n], ci = new int[n];
        for (int i = 0; i < n; i++) {
            // Example with line false at u 0.5: outer alpha 0.92·0.5^1.3 ≈ 0.374 (byte 95), inner
            // ≈ 0.089 (byte 22), and both sample the ramp at 0.7.
            float u = (float) i / (n - 1);
            float ao = line ? Math.min(1f, 1.38f * (float) Math.pow(u, 0.9)) : 0.92f * (float) Math.pow(u, 1.3);
            float ai = line ? ao : 0.22f * (float) Math.pow(u, 1.3);
            co[i] = rampArgb(ramp, 0.4f + 0.6f * u, ao);
            ci[i] = rampArgb(ramp, line ? 0.4f + 0.6f * u : 0.5f + 0.4f * u, ai);
        }
        // Each segment is one quad with corners outer0, inner0, inner1, outer1, colored per
        // corner.
        for (int i = 0; i + 1 < n; i++) {
            float[] o0 = pairs[i][0], i0 = pairs[i][1], o1 = pairs[i + 1][0], i1 = pairs[i + 1][1];
            quadC(vc, pose, o0, i0, i1, o1, co[i], ci[i], ci[i + 1], co[i + 1]);
        }
    }

    /** Samples the color ramp at l (0..1) and returns it as ARGB with the given alpha. */
    static int rampArgb(float[][] ramp, float l, float alpha) {
        // Stops are {position, r, g, b}, and the first stop at or above l bounds the blend.
        // Example on SILVER at l 0.7: between 0.68 and 0.82, f ≈ 0.143 gives 188, 191, 198.
        // Channels are truncated to int and clamped. An l below the first stop gives the first
        // color; a one-stop ramp returns its only color.
        float[] c = {ramp[ramp.length - 1][1], ramp[ramp.length - 1][2], ramp[ramp.length - 1][3]}; // past the last stop: last color
        for (int j = 0; j < ramp.length - 1; j++) if (l <= ramp[j + 1][0]) {
            float f = net.minecraft.class_3532.method_15363((l - ramp[j][0]) / Math.max(1e-6f, ramp[j + 1][0] - ramp[j][0]), 0f, 1f);
            for (int k = 0; k < 3; k++) c[k] = ramp[j][k + 1] + (ramp[j + 1][k + 1] - ramp[j][k + 1]) * f;
            break;
        }
        int a = net.minecraft.class_3532.method_15340((int) (alpha * 255f), 0, 255);
        return a << 24 | net.minecraft.class_3532.method_15340((int) c[0], 0, 255) << 16
                | net.minecraft.class_3532.method_15340((int) c[1], 0, 255) << 8 | net.minecraft.class_3532.method_15340((int) c[2], 0, 255);
    }

    /** Two-sided quad: a, b colored c0; c, d colored c1. */
    private static void quad2(net.minecraft.class_4588 vc, class_4587.class_4665 pose,
                              float[] a, float[] b, float[] c, float[] d, int c0, int c1) {
        quadC(vc, pose, a, b, c, d, c0, c0, c1, c1);
    }
    /**
     * a, b, c, d are emitted front then reversed, so the quad shows from both sides. Both faces
     * share the fixed up normal from cv.
     */
    private static void quadC(net.minecraft.class_4588 vc, class_4587.class_4665 pose,
                              float[] a, float[] b, float[] c, float[] d, int ca, int cb, int cc, int cd) {
        if ((ca | cb | cc | cd) >>> 24 == 0) return; // all four corners fully transparent
        float[][] p = {a, b, c, d};
        int[] col = {ca, cb, cc, cd};
        for (int k = 0; k < 4; k++) cv(vc, pose, p[k], col[k]); // (u,v) fixed at 0.5
        for (int k = 3; k >= 0; k--) cv(vc, pose, p[k], col[k]); // reversed winding for the back face
    }
    /**
     * Every ribbon vertex gets UV 0.5, 0.5, the same overlay constant and light value as vert, and
     * normal (0, 1, 0) whatever the quad's facing.
     */
    private static void cv(net.minecraft.class_4588 vc, class_4587.class_4665 pose, float[] p, int col) {
        vc.method_56824(pose, p[0], p[1], p[2]).method_39415(col).method_22913(0.5f, 0.5f)
                .method_22922(net.minecraft.class_4608.field_21444).method_60803(0xF000F0)
                .method_60831(pose, 0f, 1f, 0f);
    }

    /** One full-bright textured vertex with the given color and normal. */
    private static void vert(net.minecraft.class_4588 vc, class_4587.class_4665 pose, float[] p,
                                    float[] uv, int color, float[] n) {
        // Trails pass tr.n as the normal for both the front face and the reversed back face.
        vc.method_56824(pose, p[0], p[1], p[2])
                .method_39415(color)
                .method_22913(uv[0], uv[1])
                .method_22922(net.minecraft.class_4608.field_21444)
                .method_60803(0xF000F0)
                .method_60831(pose, n[0], n[1], n[2]);
    }
}
