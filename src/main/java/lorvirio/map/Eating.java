package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10124;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_746;
import net.minecraft.class_811;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Handheld eat styles and the immersive first-person eating render.
 *
 * <p>A stack's style is read from its custom data under
 * {@code PublicBukkitValues."esplayerdata:eat_style"}.
 */
public final class Eating {
    private Eating() {}

    /** A slot's handheld eat posture. */
    public enum Style { HAND, BOWL, PLATE }

    /** Resolved eat style, or {@code null} when the stack has none. */
    public static Style style(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        class_9279 custom = stack.method_58694(class_9334.field_49628);
        if (custom == null || custom.method_57458()) return null;
        String style = custom.method_57461()
            .method_68568("PublicBukkitValues").method_68564("esplayerdata:eat_style", "");
        return switch (style) {
            case "hand" -> Style.HAND;
            case "bowl" -> Style.BOWL;
            case "plate" -> Style.PLATE;
            default -> null;
        };
    }

    /** Eating style of the entity's active stack, or {@code null}. */
    public static Style eating(class_1309 entity) {
        return entity == null || !entity.method_6115() ? null
            : style(entity.method_6030());
    }

    /** Eat progress in [0,1] from the active use ticks and the stack's consume duration. */
    public static float progress(class_1309 entity, float tickDelta) {
        class_10124 consume = entity.method_6030().method_58694(class_9334.field_53964);
        // Without a consume component the duration is 32 ticks. The max keeps a zero duration from
        // dividing by zero. For example, 16 of 32 ticks gives 0.5.
        int total = consume == null ? 32 : Math.max(1, consume.method_62841());
        return class_3532.method_15363(entity.method_75120(tickDelta) / total, 0f, 1f);
    }

    /** Bite count 0..3 from the progress quarters. */
    public static int bites(float progress) {
        // Progress 1 would give 4, so the count is capped at 3.
        return Math.min(3, (int) (progress * 4f));
    }

    /**
     * Mouth-to-food approach 0..1 within each progress quarter: eases back from the mouth
     * at the start of every quarter after the first, waits, then eases in again.
     */
    public static float mouth(float progress) {
        float phase = progress * 4f;
        int segment = (int) phase;
        float segProg = phase - segment; // 0..1 inside the current quarter
        if (segment >= 4) return 1f;
        // After the first quarter, the food first backs away from the mouth over 0.3 of the
        // quarter, rests until 0.35, then eases in by 0.9 and holds. For example, progress 0.3 is
        // phase 1.2 and segProg 0.2, giving 1 − smooth(0.667) ≈ 0.26.
        if (segment >= 1 && segProg < 0.3f) {
            return 1f - smooth(segProg / 0.3f);
        }
        if (segProg > 0.35f) {
            return smooth(Math.min(1f, (segProg - 0.35f) / 0.55f));
        }
        return 0f;
    }

    /** Nod 0..1 peaking at each quarter boundary after the first. */
    public static float nod(float progress) {
        float phase = progress * 4f;
        float dist = phase - Math.round(phase);
        // round(phase) < 1 means phase < 0.5, so there is no nod at the start. The peak is 0.12
        // phase wide on each side, so phase 2.06 gives 0.5.
        if (Math.round(phase) < 1) return 0f;
        return Math.max(0f, 1f - Math.abs(dist) / 0.12f);
    }

    /** Smoothstep of {@code t} clamped to [0,1]. */
    static float smooth(float t) {
        t = class_3532.method_15363(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Deterministic per-bite jitter in [-1,1] from the bite index and a salt. */
    static float jitter(int bite, int salt) {
        int h = bite * 73856093 ^ salt * 19349663;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        // The low 16 bits (0 to 65535) divided by 32767.5 give 0 to 2, then shift to −1 to 1. Int
        // overflow in the mixing wraps and is part of the hash.
        return ((h & 0xFFFF) / 32767.5f) - 1f;
    }

    /** Ticks the render keeps going after eating stops. */
    private static final int RELEASE_TICKS = 4;

    /** Style latched for up to {@link #RELEASE_TICKS} ticks after eating stops. */
    private static Style lastStyle;
    private static class_1799 lastStack = class_1799.field_8037;
    /** Last live mouth value, eased out during the release. */
    private static float lastMouth;
    /**
     * A value of −1 means no release is running.
     */
    private static int releaseStart = -1;

    private record Crumb(float x, float y, float z, float vx, float vy, float vz, int born) {}

    private static final List<Crumb> CRUMBS = new ArrayList<>();
    private static int lastBites;

    /**
     * Whether the immersive eating render should draw: gated by the config, then by the
     * latched style, which survives for a few ticks after eating stops.
     */
    public static boolean drawFirstPerson(class_746 me) {
        if (!FpMapClient.config().immersiveEating) return false;
        Style current = eating(me);
        if (current != null) {
            lastStyle = current;
            // Kept so the release can still draw the stack after use ends.
            lastStack = me.method_6030().method_7972();
            // Eating again during the release restarts the latch.
            releaseStart = -1;
            return true;
        }
        if (lastStyle == null) return false;
        // The first call after eating stops starts the release clock. Drawing continues while 0 to
        // RELEASE_TICKS ticks have passed.
        if (releaseStart < 0) releaseStart = me.field_6012;
        if (me.field_6012 - releaseStart > RELEASE_TICKS) {
            lastStyle = null;
            lastStack = class_1799.field_8037;
            return false;
        }
        return true;
    }

    /** Mouth and shoulder positions in the first-person frame. */
    private static final Vector3f MOUTH = new Vector3f(0.03f, -0.27f, -0.48f);
    private static final Vector3f SHOULDER_R = new Vector3f(0.4f, -0.8f, -0.3f);
    private static final Vector3f SHOULDER_L = new Vector3f(-0.4f, -0.8f, -0.3f);
    /**
     * At this scale the arm's 10-pixel reach is 0.28.
     */
    private static final float ARM_K = 0.028f; // shoulderK passed to EatArms

    /** Draws the held food, utensil, bent arms and crumbs in first person. */
    public static void renderHand(class_746 me, class_4587 stack, class_11659 collector, int light, float tickDelta) {
        Style style = lastStyle;
        if (style == null) return;
        boolean live = me.method_6115() && style(me.method_6030()) != null;
        float p = live ? progress(me, tickDelta) : 0f;
        // Release: eases from 0 to 1 over RELEASE_TICKS after eating stops.
        float release = live ? 0f : smooth((me.field_6012 - releaseStart + tickDelta) / RELEASE_TICKS);
        float m = live ? mouth(p) : lastMouth * (1f - release);
        if (live) lastMouth = m;
        float drop = live ? 0f : release * 0.35f;
        // Small per-bite offset and angle variation.
        int bite = Math.min(3, (int)(p * 4f + 0.65f));
        float jx = jitter(bite, 1) * 0.015f;
        float jy = jitter(bite, 2) * 0.015f;
        float ja = jitter(bite, 3) * 4f;
        class_1799 food = live ? me.method_6030() : lastStack;
        Vector3f mouth = new Vector3f(MOUTH).add(jx, jy, 0f);

        stack.method_22903();
        stack.method_46416(0f, -drop, 0f); // whole hold lowers during the release
        if (style == Style.HAND) {
            // One hand: the right hand brings the food to the mouth.
            Vector3f rest = new Vector3f(0.2f, -0.2f, -0.58f);
            Vector3f at = lerp(rest, mouth, m);
            Quaternionf q = new Quaternionf()
                .rotateY((float)Math.toRadians(class_3532.method_16439(m, -16f, -2f) + ja))
                .rotateX((float)Math.toRadians(class_3532.method_16439(m, -12f, -24f)))
                .rotateZ((float)Math.toRadians(class_3532.method_16439(m, 8f, -3f)));
            float sc = 0.30f;
            item(me, food, stack, collector, light, at, q, sc);
            // The grip offset is in the item's frame, scaled by sc in y, then rotated and moved
            // along with the item.
            Vector3f grip = new Vector3f(0.04f, -0.32f * sc, 0.03f);
            q.transform(grip).add(at);
            EatArms.arm(me, stack, collector, light, true, grip, SHOULDER_R, ARM_K);
        } else {
            boolean bowl = style == Style.BOWL;
            // Two hands: the left arm holds the dish, the right feeds with a utensil.
            float sc = bowl ? 0.40f : 0.42f;
            Vector3f dish = new Vector3f(-0.09f, (bowl ? -0.22f : -0.24f) + m * 0.012f, -0.62f);
            Quaternionf dq = new Quaternionf()
                .rotateX((float)Math.toRadians(bowl ? -14.0 : -22.0))
                .rotateY((float)Math.toRadians(10.0));
            item(me, food, stack, collector, light, dish, dq, sc);
            // Supporting hand under the dish.
            Vector3f under = new Vector3f(-0.18f, -0.34f * sc, 0.04f);
            dq.transform(under).add(dish);
            EatArms.arm(me, stack, collector, light, false, under, SHOULDER_L, ARM_K);
            // Scoop point: fixed for a bowl, moving across the plate with each bite.
            float cutX = bowl ? 0.05f : 0.22f - bites(p) * 0.09f;
            Vector3f scoop = new Vector3f(cutX, bowl ? 0.12f : 0.04f, 0.03f).mul(sc);
            dq.transform(scoop).add(dish);
            Vector3f tip = lerp(scoop, mouth, m);
            Quaternionf uq = new Quaternionf()
                .rotateZ((float)Math.toRadians(class_3532.method_16439(m, -138f, -158f) + ja))
                .rotateX((float)Math.toRadians(class_3532.method_16439(m, -25f, -10f)));
            Vector3f hand = utensil(stack, collector, light, tip, uq, bowl);
            EatArms.arm(me, stack, collector, light, true, hand, SHOULDER_R, ARM_K);
        }
        // This runs inside the pushed pose, so the crumbs also lower during the release.
        drawCrumbs(me, food, stack, collector, light, tickDelta);
        stack.method_22909();
    }

    /* ---------- falling crumbs ---------- */

    /** Whether the crumbs drawn here stand in for the vanilla eating particles of this stack. */
    public static boolean replacesCrumbs(class_1799 stack) {
        return FpMapClient.config().immersiveEating && style(stack) != null;
    }

    private static final class_10444 CRUMB = new class_10444();

    // Crumbs are small copies of the eaten item submitted through the same collector.
    private static void drawCrumbs(class_746 me, class_1799 stack, class_4587 poseStack, class_11659 collector, int light, float tickDelta) {
        if (CRUMBS.isEmpty() || stack.method_7960()) return;
        // One render state serves every crumb and is refreshed from the eaten stack each frame.
        class_310.method_1551().method_65386().method_65597(CRUMB, stack, class_811.field_4315, me);
        for (Crumb c : CRUMBS) {
            float age = me.field_6012 - c.born + tickDelta;
            poseStack.method_22903();
            // Crumbs move at constant velocity per tick plus a fall of 0.0025·age². The upward
            // starting vy of 0.004 to 0.012 makes each crumb rise briefly before dropping.
            poseStack.method_46416(c.x + c.vx * age, c.y + c.vy * age - 0.0025f * age * age, c.z + c.vz * age);
            // born offsets the spin so crumbs from different bites turn out of phase.
            poseStack.method_22907(new Quaternionf().rotateZ(age * 0.4f + c.born).rotateX(age * 0.3f));
            poseStack.method_22905(0.022f, 0.022f, 0.022f);
            CRUMB.method_65604(poseStack, collector, light, class_4608.field_21444, 0);
            poseStack.method_22909();
        }
    }

    /**
     * Per-tick crumb update: drops crumbs older than 12 ticks and spawns new ones at the
     * mouth whenever the bite count increases.
     */
    static void tick(class_310 mc) {
        class_746 me = mc.field_1724;
        if (me == null) {
            CRUMBS.clear();
            return;
        }
        // Crumbs live for 12 ticks.
        CRUMBS.removeIf(c -> me.field_6012 - c.born > 12);
        Style style = eating(me);
        // A tickDelta of 0 keeps the bite count on whole ticks.
        int cur = style == null ? 0 : bites(progress(me, 0f));
        // Crumbs spawn only when the count rises, at bites 1, 2 and 3. lastBites drops to 0
        // whenever the player is not eating, so the next meal starts counting from zero.
        if (style != null && cur > lastBites) {
            // Bowls drop 1-2 crumbs, other styles 3-5.
            int n = style == Style.BOWL ? 1 + me.method_59922().method_43048(2)
                : 3 + me.method_59922().method_43048(3);
            for (int i = 0; i < n; i++) {
                class_5819 r = me.method_59922();
                // Spawned slightly above the unjittered mouth point, scattered in x and z,
                // drifting toward −z.
                CRUMBS.add(new Crumb(MOUTH.x + (r.method_43057() - 0.5f) * 0.08f, MOUTH.y + 0.04f,
                    MOUTH.z + (r.method_43057() - 0.5f) * 0.04f,
                    (r.method_43057() - 0.5f) * 0.012f, 0.004f + r.method_43057() * 0.008f,
                    -0.002f - r.method_43057() * 0.004f, me.field_6012));
            }
        }
        lastBites = style == null ? 0 : cur;
    }

    private static Vector3f lerp(Vector3f a, Vector3f b, float t) {
        return new Vector3f(a).lerp(b, t);
    }

    /** Draws the stack at the given position, rotation and scale. */
    private static void item(class_746 me, class_1799 stack, class_4587 poseStack, class_11659 collector, int light, Vector3f at, Quaternionf q, float scale) {
        class_310 mc = class_310.method_1551();
        // One shared render state, updated for the current stack each call.
        mc.method_65386().method_65597(ITEM, stack, class_811.field_4315, me);
        poseStack.method_22903();
        poseStack.method_46416(at.x, at.y, at.z);
        poseStack.method_22907(q);
        poseStack.method_22905(scale, scale, scale);
        ITEM.method_65604(poseStack, collector, light, class_4608.field_21444, 0);
        poseStack.method_22909();
    }

    /**
     * Spoon or fork built from boxes, placed at {@code tip} with rotation {@code q}.
     * Returns the point where the hand holds the handle.
     */
    private static Vector3f utensil(class_4587 stack, class_11659 collector, int light, Vector3f tip, Quaternionf q, boolean spoon) {
        // One utensil pixel. The spoon runs 10 of these from tip to handle end, and the fork 9.
        float px = 0.02625f;
        stack.method_22903();
        stack.method_46416(tip.x, tip.y, tip.z);
        stack.method_22907(q);
        int metal = 0xFFCFC6B8, shade = 0xFF7D7071;
        collector.method_73483(stack, class_12249.method_75994(FrostFp.WHITE), (pose, consumer) -> {
            if (spoon) {
                box(consumer, pose, -px, 0f, -px *0.5f, px, px *3f, px *0.5f, metal, light);   // bowl surface
                box(consumer, pose, -px *0.5f, px *3f, -px *0.5f, px *0.5f, px *10f, px *0.5f, shade, light); // handle
            } else {
                // two tines, the bar joining them, and the handle
                box(consumer, pose, -px * 1.5f, 0f, -px * 0.5f, -px * 0.5f, px * 2f, px * 0.5f, metal, light);
                box(consumer, pose, px * 0.5f, 0f, -px * 0.5f, px * 1.5f, px * 2f, px * 0.5f, metal, light);
                box(consumer, pose, -px * 1.5f, px * 2f, -px * 0.5f, px * 1.5f, px * 3f, px * 0.5f, metal, light);
                box(consumer, pose, -px * 0.5f, px * 3f, -px * 0.5f, px * 0.5f, px * 9f, px * 0.5f, shade, light);
            }
        });
        stack.method_22909();
        // Hand sits just past the handle's end.
        Vector3f hand = new Vector3f(0f, px * (spoon ? 10.5f : 9.5f), 0f);
        q.transform(hand).add(tip);
        return hand;
    }

    private static final class_10444 ITEM = new class_10444();

    /** Six-face box from min/max corners. */
    static void box(class_4588 consumer, class_4587.class_4665 pose, float x0, float y0, float z0, float x1, float y1, float z1, int argb, int light) {
        // Each row lists four corners, then the face normal.
        float[][] f = {
            {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1},
            {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1},
            {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0},
            {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0},
            {x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0},
            {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0}
        };
        for (float[] q : f) {
            for (int i = 0; i < 4; i++) {
                // Every vertex samples texture point (0.5, 0.5), so each face takes its color from
                // argb.
                consumer.method_56824(pose, q[i * 3], q[i * 3 + 1], q[i * 3 + 2]).method_39415(
                    argb).method_22913(0.5f, 0.5f).method_22922(class_4608.field_21444).method_60803(
                    light).method_60831(pose, q[12], q[13], q[14]);
            }
        }
    }
}
