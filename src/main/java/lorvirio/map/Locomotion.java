package lorvirio.map;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_11890;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

/** Procedural locomotion layer: gait pose for the whole body, blended with held-weapon and skill layers. */
final class Locomotion implements IAnimation {

    /**
     * Layer id; tick() also uses other layers' ids with playing() to check what else is running on
     * the same avatar.
     */
    static final class_2960 LAYER = class_2960.method_60655("lorvirio", "locomotion");
    private static final int PRIORITY = 900;

    /** dev: replaces the sampled movement state of an avatar. */
    interface Force {
        /** State to pose this tick; null shows {@link #probe()} instead. */
        GaitBend.State next();

        /** dev: fixed pose shown when {@link #next()} returns null. */
        default GaitBend.Pose probe() { return null; }
    }
    /** dev: per-avatar forced states. */
    static final Map<class_11890, Force> DEV_FORCE =
            new WeakHashMap<>();
    /** dev: modPose timing, see {@link #perfReport()}. */
    static long perfNanos; static long perfCount; static long perfMaxNanos;

    private final class_11890 avatar;

    private final GaitBend.Mem mem = new GaitBend.Mem();
    private GaitBend.Pose pose, poseO;   // current pose / previous pose
    private int since;                   // ticks since last sample
    private int span = 1;                // ticks between poseO and pose
    private boolean stale;               // pose is outdated after the layer was fully off
    private double lastVs;
    private boolean lastAir;
    private float mw, mwO;               // smoothed weight of moving (1 in the air)
    private float partial = 1f;
    private boolean firstPerson;         // first-person pass: bones are left untouched
    private float enable, enableO, skill, skillO; // 0..1 faded weights of the gait and of the skill layer
    private double dist;
    private double land, yr, yrV, lastAirVy, strafe = 0, lastMoveYaw = Double.NaN;
    private boolean wasAir, back;
    private int airT, offGround;
    /** dev: counts mixRot calls that fell back to slerp. */
    static int devMixSlerp = 0;

    /**
     * One instance per avatar, built by the factory registered below; all state is therefore per
     * avatar.
     */
    private Locomotion(class_11890 a) { this.avatar = a; }
    static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, PRIORITY, Locomotion::new);
    }

    /** Samples movement each tick and rebuilds the gait pose, less often for distant players;
     *  rendering interpolates between the last two poses. */
    public void tick(AnimationData d) {
        enableO = enable; skillO = skill;
        // WeakHashMap entries vanish once the avatar object is collected.
        Force force = DEV_FORCE.get(avatar);
        boolean emote = playing(Emotes.LAYER);
        // A dev force bypasses every blocking condition, so a forced avatar is always posed.
        boolean blocked = (force == null) && (
                avatar.method_5765() || avatar.method_6128() || avatar.method_5681()
                || avatar.method_20232() || avatar.method_6113() || avatar.method_6101() || avatar.method_6123()
                || avatar.method_7325() || (avatar instanceof class_1657 p && p.method_31549().field_7479)
                || emote || SpaCompat.yieldGait() || (!FpMapClient.config().smoothMovement && !handheldWanted()));
        // Exponential fade toward 1 or 0: from 1 with the block set, enable goes 0.7, 0.49, … and
        // drops under 0.005 after 15 ticks (8 ticks at the faster 0.5 rate while an emote plays).
        enable += (((blocked ? 0f : 1f) - enable) * (emote ? 0.5f : 0.3f));
        skill += (((playing(SkillAnimations.LAYER) ? 1f : 0f) - skill) * 0.5f);

        GaitBend.Pose probePose = null; // dev force without a state: fixed pose from probe()
        GaitBend.State s;
        if (force != null) {
            s = force.next();
            if (s == null) probePose = force.probe();
        } else {
            s = sample();
            GaitBend.gaitStep(mem, s);
            // brT of exactly 0.0 after gaitStep is taken as the tick a sudden stop fires.
            if (DevFrost.DEV && s.brT == 0.0) {
                FpMapClient.LOG.info("[devgait] 急停觸發：{} v={} brK={}", avatar.method_5477().getString(),
                        String.format("%.3f", s.v), String.format("%.2f", s.brK));
            }
        }
        // Fixed probe pose: both poses equal and span 1, so rendering shows it unblended; returns
        // before mw and since are touched.
        if (probePose != null) {
            pose = probePose; poseO = probePose; since = 0; span = 1; return;
        }
        lastVs = s.vs; lastAir = s.air;
        mwO = mw;
        // Smooths the moving weight by 40% per tick toward its target: 0 -> 0.4 -> 0.64 -> 0.784.
        mw += ((lastAir ? 1f : (float) GaitBend.smooth(0.015, 0.06, lastVs)) - mw) * 0.4f;
        FrostHand.St fh = FrostHand.active(avatar);
        // Uses the pose from earlier ticks, so locoActive stays false until a first pose exists.
        if (fh != null) fh.locoActive = FpMapClient.config().weaponHandheld && !blocked && enable > 0.5f && pose != null;
        since++;
        // Keeps since counting and the old pose, but marks it stale so the next rebuild does not
        // interpolate from it.
        if (blocked && enable < 0.005f) { stale = true; return; }   // fully faded out: skip pose building

        // Forced states rebuild every tick; otherwise distant avatars rebuild every 2 or 4 ticks.
        int every = (force != null) ? 1 : lodInterval();
        if (pose != null && since < every) return;
        long t0 = System.nanoTime();
        GaitBend.Pose newPose = GaitBend.modPose(s);
        long dt = System.nanoTime() - t0;
        perfNanos += dt; perfCount++; if (dt > perfMaxNanos) perfMaxNanos = dt;
        // On the first build or after a stale period, poseO equals the new pose, so no blend
        // starts from an outdated pose.
        poseO = (pose == null || stale) ? newPose : pose;
        // span records how many ticks this rebuild covers; with every = 4, rendering spreads the
        // blend over 4 ticks.
        stale = false; pose = newPose; span = Math.max(1, since); since = 0;
    }

    /** Ticks between pose updates by distance to the camera: 4 beyond 48 blocks, 2 beyond 24, else 1. */
    private int lodInterval() {
        class_4184 cam = class_310.method_1551().field_1773.method_19418();
        // Thresholds below are squared lengths (48*48 = 2304), so distSq is compared as a squared
        // distance; with no camera it is 0 and the avatar updates every tick.
        double distSq = (cam == null ? 0.0 : cam.method_71156().method_1025(avatar.method_73189()));
        return distSq > 48 * 48 ? 4 : distSq > 24 * 24 ? 2 : 1;
    }

    private GaitBend.State sample() {
        double x = avatar.method_23317(), z = avatar.method_23321(), y = avatar.method_23318();
        double dx = x - avatar.field_6014, dz = z - avatar.field_5969, dy = y - avatar.field_6036;
        double v = Math.sqrt(dx * dx + dz * dz);
        // A jump over 2 blocks in one tick counts as standing; any other speed is capped at 0.45.
        if (v > 2.0) v = 0.0;                       // implausible per-tick distance: treat as standing
        v = Math.min(v, 0.45);
        offGround = avatar.method_24828() ? 0 : offGround + 1;
        // Airborne after 2 ticks off the ground, or after 1 tick when rising more than 0.1, so a
        // single tick off the ground without rising does not count.
        boolean air = offGround >= 2 || (offGround >= 1 && dy > 0.1);
        GaitBend.State s = new GaitBend.State();
        if (air) {
            airT = wasAir ? airT + 1 : 1;
            double vy = (dy - 0.08) * 0.98; // Minecraft airborne vertical velocity model
            lastAirVy = vy;
            s.air = true;
            // airK runs 0 -> 0.5 while rising and 0.5 -> 1 while falling: vy = 0.1 gives 0.25, vy
            // = -0.15 gives 0.75.
            s.airK = vy >= 0 ? 0.5 * (1 - GaitBend.clamp(vy / 0.2, 0, 1)) : 0.5 + 0.5 * GaitBend.clamp(-vy / 0.3, 0, 1);
            s.airLong = airT > 12 && vy < 0;
        } else {
            if (wasAir) { // landing: impact strength from the last airborne fall speed
                // Applies the velocity model once more to the last airborne vy: lastAirVy = -0.6
                // gives vl = -0.666 and land = 0.69. max keeps the stronger impact; on the ground
                // it decays by 0.7 per tick.
                double vl = (lastAirVy - 0.08) * 0.98;
                land = Math.max(land, GaitBend.clamp((-vl - 0.25) / 0.6, 0, 1));
            } else land *= 0.7;
        }
        wasAir = air;
        float turn = class_3532.method_15393(avatar.field_6283 - avatar.field_6220);
        // Damped spring: yr follows the body-yaw change with stiffness 0.25 and damping 0.65
        // instead of jumping to it.
        yrV = (yrV + (turn - yr) * 0.25) * 0.65;
        yr += yrV;
        dist += v;
        // Below 0.02, back and strafe keep their last values, and the division by v never uses a
        // near-zero speed.
        if (v > 0.02) {
            double yaw = Math.toRadians(avatar.field_6283);
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            double rx = -Math.cos(yaw), rz = -Math.sin(yaw); // player's right
            // Divided by v, f and r are unit components of the motion along facing and right; f <
            // -0.25 marks moving backward.
            double f = (dx * fx + dz * fz) / v, r = (dx * rx + dz * rz) / v;
            back = f < -0.25;
            strafe = GaitBend.clamp(r, -1, 1);
        }
        s.v = v;
        s.dist = dist;
        s.age = avatar.field_6012;
        s.land = land;
        s.yawRate = yr;
        s.bodyYawRate = turn;
        // NaN while nearly still; curv is then 0 until two consecutive moving ticks exist.
        double moveYaw = v > 0.05 ? Math.toDegrees(Math.atan2(-dx, dz)) : Double.NaN;
        // change of move direction per tick in degrees, zero in the air
        s.curv = !Double.isNaN(moveYaw) && !Double.isNaN(lastMoveYaw) && !air
                ? GaitBend.clamp(class_3532.method_15338(moveYaw - lastMoveYaw), -30, 30) : 0;
        lastMoveYaw = moveYaw;
        s.sprint = avatar.method_5624();
        s.crouch = avatar.method_18276();
        s.holdR = !avatar.method_61420(class_1306.field_6183).method_7960();
        s.strafe = strafe;
        s.back = back;
        s.rigidLegs = BendMesh.shaderArmor(avatar.method_6118(class_1304.field_6172))
                || BendMesh.shaderArmor(avatar.method_6118(class_1304.field_6166));
        return s;
    }

    private boolean playing(class_2960 layer) {
        IAnimation a = PlayerAnimationAccess.getPlayerAnimationLayer(avatar, layer);
        return a instanceof PlayerAnimationController c && c.isActive();
    }

    @Override public void setupAnim(AnimationData d) { partial = d.getPartialTick();
        firstPerson = d.isFirstPersonPass(); }

    /**
     * Active only once a pose exists and the fade weight is above 0.01, or while forced.
     */
    @Override public boolean isActive() { return pose != null && (DEV_FORCE.containsKey(avatar) || enable > 0.01f); }

    private static float lerp(double t, double a, double b) { return (float) (a + (b - a) * t); }

    /** Lerps Euler rotations; falls back to slerp when an axis differs by more than pi. */
    static void mixRot(float[] a, float[] b, float w, float[] out) {
        float dx = class_3532.method_16439(w, a[0], b[0]);
        float dy = class_3532.method_16439(w, a[1], b[1]);
        float dz = class_3532.method_16439(w, a[2], b[2]);
        // The slerp fallback is taken only for weights strictly between 0 and 1; at the endpoints
        // the plain lerp is already exact.
        if (w > 0f && w < 1f && (Math.abs(a[0] - b[0]) > Math.PI || Math.abs(a[1] - b[1]) > Math.PI
                || Math.abs(a[2] - b[2]) > Math.PI)) {
            float[] s = new float[3]; devMixSlerp++; FrostHand.slerpEuler(a, 0, b, 0, w, s, 0); dx = s[0]; dy = s[1]; dz = s[2];
        }
        out[0] = dx; out[1] = dy; out[2] = dz;
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        // First-person pass and no pose yet: bones pass through unchanged.
        if (firstPerson || pose == null) return bone;
        int ix = switch (bone.getName()) {
            case "body" -> 0; case "head" -> 1; case "torso" -> 2;
            case "right_arm" -> 3; case "left_arm" -> 4; case "right_leg" -> 5; case "left_leg" -> 6;
            default -> -1;
        };
        if (ix < 0) return bone; // other bones are left as they are

        // Blend factor over the rebuild span: since = 1, partial = 0.5, span = 4 gives t = 0.375;
        // clamped so late frames never overshoot.
        double t = class_3532.method_15363((since + partial) / span, 0, 1);
        GaitBend.Part a = poseO.p[ix], b = pose.p[ix];
        float x = lerp(t, a.x, b.x), y = lerp(t, a.y, b.y), z = lerp(t, a.z, b.z),
              px = lerp(t, a.px, b.px), py = lerp(t, a.py, b.py), pz = lerp(t, a.pz, b.pz),
              bend = lerp(t, a.bend, b.bend), ank = lerp(t, a.ank, b.ank);
        boolean forced = DEV_FORCE.containsKey(avatar);
        // gait disabled (layer kept only for the held weapon): start from the current bone values
        boolean gaitOff = !forced && !FpMapClient.config().smoothMovement;
        // The head rotation starts from 0 because the head is applied additively below; starting
        // from the bone value would add it twice.
        if (gaitOff) {
            boolean head = ix == 1;
            float hx = head ? 0 : bone.rotX, hy = head ? 0 : bone.rotY, hz = head ? 0 : bone.rotZ;
            x = hx; y = hy; z = hz; px = bone.positionX; py = bone.positionY; pz = bone.positionZ; bend = bone.bend; ank = 0;
        }
        // Forced avatars get full weight and ignore the skill layer.
        float en = forced ? 1f : class_3532.method_16439(partial, enableO, enable);
        float sk = forced ? 0f : class_3532.method_16439(partial, skillO, skill);
        // wB: weight of lower body, wU: upper body (yields to the skill layer); attacking and using items reduce the arms
        float wB = en, wU = en * (1 - sk), atk = forced ? 1f : 1 - Math.min(1f, avatar.method_6055(partial) * 3), use = (!forced && avatar.method_6115()) ? 0f : 1f;
        FrostHand.St fh = FrostHand.sample(avatar, partial);
        if (fh != null && (fh.holding || fh.action != null)) {
            // A held or acting weapon cancels both the attack and the use reductions.
            atk = 1f; use = 1f;
            if (fh.fullW > 0f) {
                float[] f = fh.cur;
                float[] m = fh.curMv;
                // lean is added to the body pitch and subtracted from the head and legs, so those
                // parts counter the body tilt.
                float lean = m[17];
                float mw = class_3532.method_16439(partial, mwO, this.mw); fh.mwRender = mw;
                float[] st = new float[7]; // standing pose [rot3, pos3, bend]
                float[] mg = new float[]{x, y, z, px, py, pz, bend};   // moving pose
                switch (ix) {
                    case 0 -> { st = new float[]{f[0], f[1], f[2], f[3], f[4], f[5], 0}; mg[0] += lean; mg[1] += fh.curMby; }
                    case 1 -> { st = new float[]{f[9], f[10], f[11], 0, 0, 0, 0}; mg[0] -= lean; }
                    case 2 -> { st = new float[]{f[6], f[7], f[8], 0, 0, 0, 0}; mg = new float[]{m[0], m[1], m[2], 0, 0, 0, 0}; }
                    case 3, 4 -> {
                        int o = ix == 3 ? 12 : 19, q = ix == 3 ? 3 : 10;
                        // Weapon arrays keep 7 entries per arm (rot3, bend, pos3), starting at 12
                        // and 19 in cur and at 3 and 10 in curMv; reordered here to rot3, pos3,
                        // bend.
                        st = new float[]{f[o], f[o+1], f[o+2], f[o+4], f[o+5], f[o+6], f[o+3]};
                        mg = new float[]{m[q], m[q+1], m[q+2], m[q+4], m[q+5], m[q+6], m[q+3]};
                        FrostHand.Anim ca = fh.curAn;
                        // left arm keeps the plain gait while moving
                        if (ix == 4 && ca != null && ca.mvLeftGait && fh.w != null && fh.w.leftGait) { mg = new float[]{x, y, z, px, py, pz, bend}; break; }
                        if (ca != null && fh.w != null && fh.w.wornIdle && "idle".equals(ca.name)) {
                            // idle: arm swings with the leg on the same side, limited to walkSwingDeg
                            int leg = ix == 3 ? 5 : 6; float legX = lerp(t, poseO.p[leg].x, pose.p[leg].x);
                            // walkSwingDeg is in degrees; the swing is clamped in radians.
                            float lim = fh.w.walkSwingDeg * (float) (Math.PI / 180.0);
                            mg[0] = class_3532.method_15363(fh.w.walkSwingGain * legX, -lim, lim);
                        }
                    }
                    default -> {
                        // Legs keep 4 entries (rot3, bend), starting at 26 (right) and 30 (left).
                        int o = ix == 5 ? 26 : 30;
                        st = new float[]{f[o], f[o+1], f[o+2], 0, 0, 0, f[o+3]};
                        mg[0] -= lean;
                    }
                }
                float w = fh.fullW;
                float[] gait = {x, y, z, px, py, pz, bend}, r = new float[7], sm = new float[7];
                // mixRot overwrites entries 0–2 of sm; the loop is still needed for the positions
                // and bend.
                for (int k = 0; k < 7; k++) sm[k] = class_3532.method_16439(mw, st[k], mg[k]);  // standing -> moving
                mixRot(st, mg, mw, sm);
                for (int k = 0; k < 7; k++) r[k] = class_3532.method_16439(w, gait[k], sm[k]);  // gait -> weapon pose
                mixRot(gait, sm, w, r);
                x = r[0]; y = r[1]; z = r[2]; px = r[3]; py = r[4]; pz = r[5]; bend = r[6];
                // Ankle motion fades toward 0 when the weapon weight is full and the avatar
                // stands: w = 1, mw = 0 gives 0; mw = 1 leaves it unchanged.
                ank *= 1 - w * (1 - mw);
                // While a weapon pose applies, the skill layer no longer reduces the upper body.
                wU = wB;
            }
        }
        switch (ix) {
            case 0 -> { // body: height follows the lower-body weight
                bone.rotX = class_3532.method_16439(wU, bone.rotX, x);
                bone.rotY = class_3532.method_16439(wU, bone.rotY, y);
                bone.rotZ = class_3532.method_16439(wU, bone.rotZ, z);
                bone.positionX = class_3532.method_16439(wU, bone.positionX, px);
                bone.positionY = class_3532.method_16439(wB, bone.positionY, py);
                bone.positionZ = class_3532.method_16439(wU, bone.positionZ, pz);
            }
            case 1 -> { // head: additive rotation
                // Head rotation adds onto what earlier layers set, instead of replacing it.
                bone.rotX += x * wU; bone.rotY += y * wU; bone.rotZ += z * wU;
                float w = wU * atk;
                bone.positionX = class_3532.method_16439(w, bone.positionX, px);
                bone.positionY = class_3532.method_16439(w, bone.positionY, py);
                bone.positionZ = class_3532.method_16439(w, bone.positionZ, pz);
            }
            case 2 -> { // torso
                float w = wU * atk;
                bone.rotX = class_3532.method_16439(w, bone.rotX, x);
                bone.rotY = class_3532.method_16439(w, bone.rotY, y);
                bone.rotZ = class_3532.method_16439(w, bone.rotZ, z);
                bone.positionX = class_3532.method_16439(w, bone.positionX, px);
                bone.positionY = class_3532.method_16439(w, bone.positionY, py);
                bone.positionZ = class_3532.method_16439(w, bone.positionZ, pz);
            }
            case 3, 4 -> { // arms: rotation and bend also drop while using an item
                float wr = wU * atk * use;
                float wp = wU * atk;
                float[] ro = new float[3];
                mixRot(new float[]{bone.rotX, bone.rotY, bone.rotZ}, new float[]{x, y, z}, wr, ro);
                bone.rotX = ro[0]; bone.rotY = ro[1]; bone.rotZ = ro[2];
                bone.positionX = class_3532.method_16439(wp, bone.positionX, px);
                bone.positionY = class_3532.method_16439(wp, bone.positionY, py);
                bone.positionZ = class_3532.method_16439(wp, bone.positionZ, pz);
                bone.bend = class_3532.method_16439(wr, bone.bend, bend);
            }
            default -> { // legs: add back the body tilt the upper-body weight left out
                GaitBend.Part ba = poseO.p[0], bb = pose.p[0];
                float bx = gaitOff ? 0 : lerp(t, ba.x, bb.x), bz = gaitOff ? 0 : lerp(t, ba.z, bb.z);
                // wB - wU is the part of the body tilt the upper-body weight left out; it is 0
                // when no skill layer is playing.
                bone.rotX = class_3532.method_16439(wB, bone.rotX, x) + bx * (wB - wU);
                bone.rotY = class_3532.method_16439(wB, bone.rotY, y);
                bone.rotZ = class_3532.method_16439(wB, bone.rotZ, z) + bz * (wB - wU);
                bone.positionX = class_3532.method_16439(wB, bone.positionX, px);
                bone.positionY = class_3532.method_16439(wB, bone.positionY, py);
                bone.positionZ = class_3532.method_16439(wB, bone.positionZ, pz);
                bone.bend = class_3532.method_16439(wB, bone.bend, bend);
                // Ankle slot 0 is the right leg and slot 1 the left, scaled by the lower-body
                // weight.
                BendMesh.ankSet(ix == 5 ? 0 : 1, ank * wB, bone.bend); // ankle angle
            }
        }
        return bone;
    }

    /** Whether the layer is still needed for a held weapon. */
    private boolean handheldWanted() { return FpMapClient.config().weaponHandheld && FrostHand.active(avatar) != null; }

    /** dev: summary of modPose timings. */
    static String perfReport() {
        // Guards the averages below against division by zero.
        if (perfCount == 0) return "沒有樣本";
        return String.format("modPose %d 次，平均 %.3f ms，最大 %.3f ms",
                perfCount, perfNanos / 1.0e6 / perfCount, perfMaxNanos / 1.0e6);
    }
}
