/*
 * Builds a two-arm first-person rig in model pixels, scaled by K to world units. Each arm is a
 * shoulder pivot, a rotation and an elbow bend, and the bend is applied as three equal turns about
 * pivots at y=3, 4 and 5. pose() finds the holding fist, which is the right one unless LEFT_HAND
 * is set, and places the sword grip from sifP/sifQ relative to it. It can also re-aim the left arm
 * so its fist reaches the hilt, then packs both arms and the sword into flat arrays. measure()
 * folds each frame into static statistics that report() formats.
 */
package lorvirio.map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class FrostFpSkel {
    private FrostFpSkel() {}

    /**
     * Every model point is multiplied by K on its way to world space, and reach targets are
     * divided by it, so changing K rescales the whole rig.
     */
    static float K = 0.0275f;
    /**
     * SWORD scales hilt offsets in leftGripPoint, and HAND_GAP is the farthest hilt offset in
     * those units.
     */
    static float SWORD = 0.022f;
    static float HAND_GAP = 3.4f;
    static boolean LEFT_HAND;

    static final class Arm
    {
        final Vector3f pivot = new Vector3f();
        final Quaternionf q = new Quaternionf();
        float bend;                                          // radians

        /**
         * Copies values into this arm's own vector and quaternion, so later changes to the source
         * do not reach it.
         */
        Arm set(Arm o) { pivot.set(o.pivot); q.set(o.q); bend = o.bend; return this; }
    }

    /** skel 完整 state（雙臂 + 劍相對拳頭的位姿 + 左手權重 lw）。 */
    static final class Skel
    {
        final Arm R = new Arm(), L = new Arm();
        /**
         * sifP is the grip offset in pixels in the fist's frame, and sifQ is the sword rotation
         * relative to the fist rotation.
         */
        final Vector3f sifP = new Vector3f();
        final Quaternionf sifQ = new Quaternionf();
        float lw = 1f;                                       // 左手權重 0→1，滿值才做左手 IK

        Skel copy() { Skel s = new Skel(); s.R.set(R); s.L.set(L); s.sifP.set(sifP); s.sifQ.set(sifQ); s.lw = lw; return s; }
    }

    /** 解算後的一幀：劍 + 雙臂 + 左臂 + 量測。 */
    record Pose(float[] sword, float[] arms, Arm left, float leftFixDeg, float leftErrBefore) {}

    /* ── skel slot 打包（[肩點.xyz][rotQuat.xyzw][bend][valid]）── */

    static void unpack(float[] a, int o, Arm out)
    {
        // The slot stores the shoulder point, not the pivot, so the pivot is recovered by
        // subtracting q applied to (0,3K,0), undoing pack. Normalizing first keeps a slightly
        // off-length stored quaternion from scaling that offset.
        out.q.set(a[o+3], a[o+4], a[o+5], a[o+6]).normalize();
        Vector3f off = out.q.transform(new Vector3f(0, 3f * K, 0));
        out.pivot.set(a[o] - off.x, a[o+1] - off.y, a[o+2] - off.z);
        out.bend = a[o+7];
    }

    static void pack(Arm arm, float[] out, int o)
    {
        // Writes 9 floats: the shoulder point (pivot plus the rotated 3K offset), the quaternion,
        // the bend and a constant 1 in the ninth slot, which unpack does not read.
        Vector3f p = arm.q.transform(new Vector3f(0, 3f * K, 0)).add(arm.pivot);
        out[o] = p.x; out[o+1] = p.y; out[o+2] = p.z;
        out[o+3] = arm.q.x; out[o+4] = arm.q.y; out[o+5] = arm.q.z; out[o+6] = arm.q.w;
        out[o+7] = arm.bend; out[o+8] = 1f;
    }

    /* ── kinematic ── */

    // arm-local 點 → 經區段 i 以下的各樞軸（y=3,4,5）累積彎折，每段轉 alpha/3
    static Vector3f region(int i, float[] p, float alpha)
    {
        // Each pass rotates the y/z coordinates around one pivot height, starting at piv[i-1] and
        // ending at piv[0]. i=0 leaves the point unchanged, and i=3 applies three turns of alpha/3
        // each.
        double a = alpha / 3.0, c = Math.cos(a), s = Math.sin(a);
        double[] piv = { 3, 4, 5 };
        double x = p[0], y = p[1], z = p[2];
        for (int k = i - 1; k >= 0; k--)
        {
            double dy = y - piv[k], dz = z;
            double ny = dy * c - dz * s, nz = dy * s + dz * c;
            y = piv[k] + ny; z = nz;
        }
        return new Vector3f((float) x, (float) y, (float) z);
    }

    // 手臂點：先依 y 找所在區段，再經該區段以下的樞軸彎。
    static Vector3f bendPoint(float[] p, float bend)
    {
        // r counts the pivots below the point: y<=3 gives 0 (unbent), and y in (3,4] gives 1. The
        // 1e-9 margin keeps a point lying exactly on a pivot in the lower region.
        int r = 0; while (r < 3 && p[1] > 3 + r + 1e-9) r++;
        return region(r, p, -bend);
    }

    // pixel 單位的拳頭點。
    private static final float[] FIST_R = { -1, 9, 0 }, FIST_L = { 1, 9, 0 };

    static Vector3f fistLocal(boolean right, float bend)
    {
        // The fist points sit at y=9, past all three pivots, so they always receive the full bend.
        return region(3, right ? FIST_R : FIST_L, -bend);
    }

    /**
     * Distance in pixels from the arm-local origin, which is the pivot.
     */
    static float reachPx(boolean right, float bend) { return fistLocal(right, bend).length(); }

    static final float BEND_MIN = (float) Math.toRadians(6.0);
    static final float BEND_MAX = (float) Math.toRadians(150.0);

    // 反解：reach 隨 bend 增大而變短，二分搜尋。
    static float bendForReach(boolean right, float r)
    {
        // The bisection assumes reach shrinks steadily as bend grows over [BEND_MIN, BEND_MAX].
        // Targets outside that span return the nearer limit.
        float px = r / K;
        if (px >= reachPx(right, BEND_MIN)) return BEND_MIN;        // 比手臂伸直還遠
        if (px <= reachPx(right, BEND_MAX)) return BEND_MAX;        // 比折到底還近
        float lo = BEND_MIN, hi = BEND_MAX;
        for (int i = 0; i < 40; i++)
        {
            float m = (lo + hi) / 2f;
            // A fist still farther than the target needs more bend, so the lower bound moves up.
            // Forty halvings shrink the 144° span far below float precision.
            if (reachPx(right, m) > px) lo = m; else hi = m;
        }
        return (lo + hi) / 2f;
    }

    // model-local → 世界（套 arm parent transform）
    static Vector3f armPoint(Arm arm, float[] p)
    {
        // Bends in pixel space, scales to world units, rotates by the arm rotation and offsets by
        // the pivot.
        return arm.q.transform(bendPoint(p, arm.bend).mul(K)).add(arm.pivot);
    }

    static Vector3f fist(boolean right, Arm arm)
    {
        return arm.q.transform(fistLocal(right, arm.bend).mul(K)).add(arm.pivot);
    }

    /**
     * The fist frame is the arm rotation followed by -bend about local x, which matches the total
     * turn region applies to the fist.
     */
    static Quaternionf fistRot(Arm arm) { return new Quaternionf(arm.q).rotateX(-arm.bend); }

    /**
     * Upper arm runs from the pivot to the bent y=3 point, and forearm from the bent y=5 point to
     * the fist. Both are measured after bending.
     */
    static float[] segLengths(boolean right, Arm arm)   // 上臂、前臂長度
    {
        float x = (right ? FIST_R : FIST_L)[0];
        float upper = armPoint(arm, new float[]{ x, 3, 0 }).distance(arm.pivot);
        float fore = fist(right, arm).distance(armPoint(arm, new float[]{ x, 5, 0 }));
        return new float[]{ upper, fore };
    }

    /**
     * w=0 reproduces A and w=1 reproduces B. Positions, bend and lw blend linearly, rotations by
     * short-path slerp, and the result is a fresh Skel.
     */
    static Skel blend(Skel A, Skel B, float w)
    {
        Skel s = new Skel();
        blendArm(A.R, B.R, w, s.R);
        blendArm(A.L, B.L, w, s.L);
        A.sifP.lerp(B.sifP, w, s.sifP);
        slerp(A.sifQ, B.sifQ, w, s.sifQ);
        s.lw = A.lw + (B.lw - A.lw) * w;
        return s;
    }

    private static void blendArm(Arm a, Arm b, float w, Arm out)
    {
        a.pivot.lerp(b.pivot, w, out.pivot);
        slerp(a.q, b.q, w, out.q);
        out.bend = a.bend + (b.bend - a.bend) * w;
    }

    /**
     * Clamps to [0,1] before easing. For example, u=0.25 gives 0.0625*2.5=0.15625.
     */
    static float smoothstep(float u)
    {
        u = Math.max(0f, Math.min(1f, u));
        return u * u * (3f - 2f * u);
    }

    static void slerp(Quaternionf a, Quaternionf b, float u, Quaternionf out)   // short-path
    {
        // A negative dot means b lies on the far hemisphere. Negating it gives the same rotation
        // and makes the interpolation take the shorter arc.
        float d = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        Quaternionf bb = d < 0 ? new Quaternionf(-b.x, -b.y, -b.z, -b.w) : b;
        new Quaternionf(a).slerp(bb, u, out).normalize();
    }

    // 把方向 a 轉到方向 b 的最短旋轉
    private static Quaternionf between(Vector3f a, Vector3f b)
    {
        // Uses the cross product as xyz and 1+dot as w, which normalizes to a rotation by the
        // angle between the vectors. Near-parallel and near-opposite inputs are handled first,
        // because the cross product vanishes there.
        Vector3f u = new Vector3f(a).normalize(), v = new Vector3f(b).normalize();
        float d = u.dot(v);
        if (d > 0.999999f) return new Quaternionf();
        if (d < -0.999999f)
        {   // 反向：任取一條垂直軸轉半圈
            // If u lies along x, the cross product with x is zero, so y is used instead.
            Vector3f ax = new Vector3f(1, 0, 0).cross(u);
            if (ax.length() < 1e-6f) ax = new Vector3f(0, 1, 0).cross(u);
            return new Quaternionf().rotationAxis((float) Math.PI, ax.normalize());
        }
        Vector3f c = u.cross(v, new Vector3f());
        return new Quaternionf(c.x, c.y, c.z, 1f + d).normalize();
    }

    // 沿劍柄由離握點 HAND_GAP 格處往回找，取左手伸得到的第一點；都不行就貼著握點下方 1 格
    static Vector3f leftGripPoint(Vector3f grip, Quaternionf sq, Vector3f leftPivot)
    {
        // Uses 97% of the left arm's nearly straight reach. Probing runs from -HAND_GAP toward -1
        // in 0.1 steps (-3.4, -3.3, and so on), so the first hit is the farthest reachable point
        // down the hilt. The -0.999999 bound still admits the last step despite float drift.
        float rL = reachPx(false, BEND_MIN) * K * 0.97f;
        for (float y = -HAND_GAP; y <= -0.999999f; y += 0.1f)
        {
            Vector3f p = sq.transform(new Vector3f(0, y * SWORD, 0)).add(grip);
            if (p.distance(leftPivot) <= rL) return p;
        }
        return sq.transform(new Vector3f(0, -1f * SWORD, 0)).add(grip);
    }

    // 由 skel 解出劍位姿與雙臂；fixLeft 時用 IK 把左拳拉到劍柄
    static Pose pose(Skel skel, boolean fixLeft)
    {
        Vector3f fr = LEFT_HAND ? fist(false, skel.L) : fist(true, skel.R);
        Quaternionf qf = fistRot(LEFT_HAND ? skel.L : skel.R);
        // sifP is in pixel units and is scaled by K for either hand.
        Vector3f grip = qf.transform(new Vector3f(skel.sifP).mul(K)).add(fr);
        // The sword's world rotation is the fist rotation followed by sifQ.
        Quaternionf sq = new Quaternionf(qf).mul(skel.sifQ).normalize();
        // The left arm is corrected on a copy, so skel itself is never changed by pose().
        Arm L = new Arm().set(skel.L);
        float deg = 0, err0 = 0;
        // The correction runs only for a right-hand grip whose left weight is full.
        if (fixLeft && !LEFT_HAND && skel.lw >= 0.999f)
        {
            Vector3f target = leftGripPoint(grip, sq, L.pivot);
            Vector3f cur = fist(false, L);
            err0 = cur.distance(target);
            if (err0 > 0.0001f)
            {
                Vector3f vt = new Vector3f(target).sub(L.pivot);
                // The bend alone sets the pivot-to-fist distance, clamped to the bend range, so
                // the loop below only has to fix the direction.
                float nb = bendForReach(false, vt.length());
                Quaternionf q = new Quaternionf(L.q);
                Arm t = new Arm();
                t.pivot.set(L.pivot);
                t.bend = nb;
                // Each pass pre-multiplies q by the shortest rotation that carries the current
                // pivot-to-fist vector onto pivot-to-target.
                for (int it = 0; it < 3; it++)
                {   // 轉整隻手臂讓肩→拳方向對準目標
                    t.q.set(q);
                    Vector3f f = fist(false, t).sub(L.pivot);
                    q = between(f, vt).mul(q).normalize();
                }
                // Taking the absolute dot treats q and -q as the same rotation, and clamping
                // guards acos against rounding above 1. For example, d=0.707 gives about 90°.
                float d = Math.abs(q.x * L.q.x + q.y * L.q.y + q.z * L.q.z + q.w * L.q.w);
                deg = (float) Math.toDegrees(2.0 * Math.acos(Math.min(1f, d)));
                L.q.set(q);
                L.bend = nb;
            }
        }
        // The sword array is grip xyz then quaternion xyzw. The arms array holds the right slot at
        // 0 and the corrected left slot at 9.
        float[] sw = { grip.x, grip.y, grip.z, sq.x, sq.y, sq.z, sq.w };
        float[] ar = new float[18];
        pack(skel.R, ar, 0);
        pack(L, ar, 9);
        return new Pose(sw, ar, L, deg, err0);
    }

    /* ── 量測統計 ── */

    static float upMin = Float.MAX_VALUE, upMax = 0;
    static float foMin = Float.MAX_VALUE, foMax = 0;
    static float bendMin = Float.MAX_VALUE, bendMax = -Float.MAX_VALUE;
    static float fixMax = 0, errMax = 0;
    static int frames;
    static float gripDiff;
    static String where = "", fixWhere = "";

    static void measure(Skel skel, Pose p)
    {
        for (int side = 0; side < 2; side++)
        {
            // The left side uses the pose's corrected arm, so its statistics reflect the IK
            // result.
            Arm a = side == 0 ? skel.R : p.left();
            float[] l = segLengths(side == 0, a);
            upMin = Math.min(upMin, l[0]); upMax = Math.max(upMax, l[0]);
            foMin = Math.min(foMin, l[1]); foMax = Math.max(foMax, l[1]);
            bendMin = Math.min(bendMin, a.bend); bendMax = Math.max(bendMax, a.bend);
        }
        // This runs before fixMax updates, so the strict test compares against the previous
        // maximum.
        if (p.leftFixDeg() > fixMax) fixWhere = where;
        fixMax = Math.max(fixMax, p.leftFixDeg());
        errMax = Math.max(errMax, p.leftErrBefore());
        frames++;
    }

    static String report()
    {
        // Arguments in order: the frame count, the upper and forearm length ranges, the bend range
        // in degrees, the largest fix angle with its label, the largest pre-fix error and
        // gripDiff.
        return String.format("v3 \u9aa8\u67b6\u91cf\u6e2c %d \u5e40\uff1a\u4e0a\u81c2 %.5f~%.5f \u683c\u3001\u524d\u81c2 %.5f~%.5f \u683c\u3001\u624b\u8098 %.1f\u00b0~%.1f\u00b0\uff08<0\uff1d\u53cd\u6298\uff09\u3001\u5de6\u624b IK \u6700\u5927\u8f49 %.2f\u00b0\uff08%s\uff09\u3001\u4fee\u6b63\u524d\u6700\u5927\u8aa4\u5dee %.4f \u683c\u3001\u63e1\u9ede vs \u8cc7\u6599\u6700\u5927\u5dee %.5f \u683c",
                frames, upMin, upMax, foMin, foMax, Math.toDegrees(bendMin), Math.toDegrees(bendMax),
                fixMax, fixWhere, errMax, gripDiff);
    }
}
