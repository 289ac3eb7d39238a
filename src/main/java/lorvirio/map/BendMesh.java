package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10192;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5321;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_9334;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Bent limb mesh. Bake clips each cube's faces at 3 pivot planes
 * (y = center-1, center, center+1), plus an optional ankle plane, and keeps each
 * face's normal. At draw time each of the 4 segments is rotated about X by its
 * share of the bend, vertex by vertex, and the normals follow the same rotation.
 */
public final class BendMesh {
    /** Largest bend angle (radians) accepted by {@link #safe}. */
    public static final float MAX_BEND = 2.6f;

    /** Clamps {@code value} to ±{@link #MAX_BEND}, mapping non-finite to 0. */
    public static float safe(float value) {
        // A NaN or infinite angle draws the part straight.
        if (!Float.isFinite(value)) return 0f;
        return Math.max(-MAX_BEND, Math.min(MAX_BEND, value));
    }

    private BendMesh() {}

    /** Dev-only emit timing, enabled by {@code -Dfpmap.devanimbench}; results go to {@link DevAnimBench}. */
    public static final boolean TIMING = Boolean.getBoolean("fpmap.devanimbench");

    /** Adds one timed emit pass (see {@link #TIMING}). */
    public static void timed(long nanos) {
        DevAnimBench.emitNanos += nanos;
        DevAnimBench.emitCalls += 1;
    }

    /** Reused emit scratch vectors. */
    private static final Vector3f TMP = new Vector3f();
    /**
     * Shared static scratch space, so emit must not run on more than one thread at a time.
     */
    private static final Vector3f NRM = new Vector3f();
    /** Per-segment rotation table, filled once per {@link #emit}. */
    private static final double[] CN = new double[4], SN = new double[4];
    /**
     * Matches the ankle plane Y that BendPart.leg sets.
     */
    public static final float LEG_ANK_Y = 11.0f;

    private record V(float x, float y, float z, float u, float v) {}

    /**
     * Baked mesh data. {@code vtx}/{@code nrm} are flat ({@code 20}/{@code 3}
     * floats per quad); seam/start/ankV are per vertex, seg/ankQ per quad.
     */
    public static final class Baked {
        final float center;
        final float ank;
        final int quads;
        final float[] vtx;       // 5 * quads * 4 : x, y, z, u, v
        final byte[] seam;       // quads * 4 : pivot index (0..2) or -1
        final byte[] start;      // quads * 4 : rotation runs from start-1 down to 0
        final byte[] seg;        // quads : segment index 0..3
        final float[] nrm;       // 3 * quads : face normal (nx, ny, nz)
        final byte[] ankV;       // quads * 4 : 0 rigid, 1 at ankle, 2 below ankle
        final boolean[] ankQ;    // quads : face lies below the ankle

        private Baked(float center, float ank, int quads) {
            this.center = center;
            this.ank = ank;
            this.quads = quads;
            this.ankV = new byte[quads * 4];
            this.ankQ = new boolean[quads];
            this.vtx = new float[quads * 4 * 5];
            this.seam = new byte[quads * 4];
            this.start = new byte[quads * 4];
            this.seg = new byte[quads];
            this.nrm = new float[quads * 3];
        }

        /** Bend centre this mesh was baked about (the hinge, in cube-local space). */
        public float center() {
            return center;
        }

        /** Ankle plane Y this mesh was clipped at, or {@link Float#NaN} when it has none. */
        public float ank() {
            return ank;
        }
    }

    /** Published ankle angle per leg slot; NaN = none. */
    private static final float[] ANK_CH = {Float.NaN, Float.NaN};
    /** The bend each {@link #ankSet} entry was published with; {@link #ankTake}
     *  returns 0 when the bend no longer matches. */
    private static final float[] ANK_BEND = new float[2];

    public static void ankSet(int leg, float ank, float bend) {
        // leg is a slot index, either 0 or 1.
        ANK_CH[leg] = ank;
        ANK_BEND[leg] = bend;
    }

    /**
     * Returns the published ankle angle and consumes it, returning 0 when none
     * was published or when the bend changed since it was published.
     */
    public static float ankTake(int leg, float boneBend) {
        float a = ANK_CH[leg];
        // Cleared even when stale, so one publish serves at most one take.
        ANK_CH[leg] = Float.NaN;
        // Tolerance of 1e-4 rad between the published bend and the current bend.
        if (Float.isNaN(a) || Math.abs(boneBend - ANK_BEND[leg]) > 1e-4f) return 0f;
        return a;
    }

    public static void ankClear() {
        ANK_CH[1] = ANK_CH[0] = Float.NaN;
    }

    /** Bakes a {@link Baked} mesh without an ankle plane. */
    public static Baked bake(List<class_630.class_628> cubes, float center) {
        return bake(cubes, center, Float.NaN);
    }

    /**
     * Bakes the {@link Baked} mesh. Each face is clipped at the 3 pivot planes
     * {@code center - 1}, {@code center}, {@code center + 1} and, when {@code ank}
     * isn't NaN, at the ankle plane {@code ank} too; faces below the ankle plane
     * are marked for the ankle rotation in {@link #emit}.
     */
    public static Baked bake(List<class_630.class_628> cubes, float center, float ank) {
        final boolean hasAnk = !Float.isNaN(ank);
        final double[] piv = {center - 1, center, center + 1};
        /* The cull planes: the 3 pivot planes, plus the ankle plane as a 4th
           when one is given. */
        final double[] planes = hasAnk
                ? new double[]{center - 1, center, center + 1, ank}
                : piv;
        List<V> verts = new ArrayList<>();
        List<int[]> quadInfo = new ArrayList<>(); // {segment, normalIndex, belowAnkle}
        List<Vector3fc> normals = new ArrayList<>();
        for (class_630.class_628 cube : cubes) {
            for (class_630.class_593 poly : cube.field_3649) {
                class_630.class_618[] vs = poly.comp_3184();
                List<V> in = new ArrayList<>(4);
                for (class_630.class_618 v : vs) {
                    in.add(new V(v.comp_4804(), v.comp_4805(), v.comp_4806(), v.comp_3187(), v.comp_3188()));
                }
                /* All pieces of one face share that face's normal by index. */
                List<List<V>> pieces = clip(in, planes);
                // Added once per face before its pieces, so the pieces below all use
                // normals.size() - 1.
                normals.add(poly.comp_3185());
                for (List<V> p : pieces) {
                    double cy = 0;
                    for (V v : p) {
                        cy += v.y;
                    }
                    // Clipped pieces only share on-plane vertices with their neighbours, so the
                    // centroid lies strictly between two cut planes.
                    cy /= p.size();
                    // Segment: how many pivot planes lie above the piece's centroid Y.
                    int r = 0;
                    // With center 6 the pivots are 5, 6 and 7. A centroid at y 6.5 exceeds 5 and
                    // 6, which gives segment 2.
                    while (r < 3 && cy > piv[r]) {
                        r++;
                    }
                    boolean foot = hasAnk && cy > ank;
                    int size = p.size();
                    /* Fan split anchored at vertex 0: each step takes (0, i, i+1, i+2)
                       as a quad; a leftover triangle repeats its last vertex. */
                    for (int i = 1; i + 1 < size; i += 2) {
                        verts.add(p.get(0));
                        verts.add(p.get(i));
                        verts.add(p.get(i + 1));
                        verts.add(i + 2 < size ? p.get(i + 2) : p.get(i + 1));
                        quadInfo.add(new int[]{r, normals.size() - 1, foot ? 1 : 0});
                    }
                }
            }
        }
        Baked b = new Baked(center, ank, quadInfo.size());
        for (int q = 0; q < b.quads; q++) {
            b.seg[q] = (byte) quadInfo.get(q)[0];
            b.ankQ[q] = quadInfo.get(q)[2] != 0;
            Vector3fc n = normals.get(quadInfo.get(q)[1]);
            b.nrm[q * 3] = n.x();
            b.nrm[q * 3 + 1] = n.y();
            b.nrm[q * 3 + 2] = n.z();
        }
        for (int i = 0; i < verts.size(); i++) {
            V v = verts.get(i);
            b.vtx[i * 5] = v.x;
            b.vtx[i * 5 + 1] = v.y;
            b.vtx[i * 5 + 2] = v.z;
            b.vtx[i * 5 + 3] = v.u;
            b.vtx[i * 5 + 4] = v.v;
            double y = v.y;
            int seam = -1;
            for (int k = 0; k < 3; k++) {
                // A vertex created by clip has its y set to the plane's Y, so a small tolerance
                // finds it. A vertex at no pivot gets -1.
                if (Math.abs(y - piv[k]) < 1e-5) {
                    seam = k;
                    break;
                }
            }
            int start = 0;
            // Counts the pivots strictly below this vertex's y, using the same rule as the segment
            // index but per vertex.
            while (start < 3 && v.y > piv[start]) {
                start++;
            }
            b.seam[i] = (byte) seam;
            b.start[i] = (byte) start;
            // 0 rigid, 1 on the ankle plane, 2 below it.
            b.ankV[i] = (byte) (!hasAnk ? 0 : Math.abs(y - ank) < 1e-5 ? 1 : y > ank ? 2 : 0);
        }
        return b;
    }

    /** Emits {@code b} bent by {@code alpha} with no ankle rotation. */
    public static void emit(Baked b, class_4587.class_4665 pose, class_4588 vc,
                            int light, int overlay, int color, float alpha) {
        emit(b, pose, vc, light, overlay, color, alpha, 0f);
    }

    /**
     * Emits {@code b} bent by {@code alpha}, split evenly over the 3 pivot planes,
     * after first rotating the part below the ankle plane by {@code ank} about
     * that plane. Both angles are clamped by {@link #safe}; the ankle step is
     * skipped when {@code ank} is 0 or the mesh has no ankle plane.
     */
    public static void emit(Baked b, class_4587.class_4665 pose, class_4588 vc,
                            int light, int overlay, int color, float alpha, float ank) {
        Matrix4f mat = pose.method_23761();
        alpha = safe(alpha);
        ank = safe(ank);
        // The ankle step only runs with a nonzero clamped angle and a mesh baked with an ankle
        // plane.
        final boolean doAnk = ank != 0f && !Float.isNaN(b.ank);
        /* The ankle rotation: vertices below the plane rotate about it; vertices
           on it are moved along the bisecting plane via tan(ank / 2). */
        final double ay = b.ank;
        final double ac = doAnk ? Math.cos(ank) : 1, as = doAnk ? Math.sin(ank) : 0,
                aHalf = doAnk ? Math.tan(ank / 2.0) : 0;
        final float C = b.center;
        // Per-segment angle.
        final double a = alpha / 3.0;
        final double ca = Math.cos(a), sa = Math.sin(a), tHalf = Math.tan(a / 2);
        final double piv0 = C - 1, piv1 = C, piv2 = C + 1;
        /* Precompute the per-segment normal rotation table once per call. */
        final double[] cn = CN, sn = SN;
        // Segment r has passed r pivots, so its normals turn by r * a. Row 0 is the identity.
        for (int r = 0; r < 4; r++) {
            double rn = r * a;
            cn[r] = Math.cos(rn);
            sn[r] = Math.sin(rn);
        }
        final float[] vtx = b.vtx;
        for (int q = 0; q < b.quads; q++) {
            int r = b.seg[q];
            // Per-quad normal: turned by the ankle rotation for faces below the
            // ankle, then rotated by the segment's angle r * a.
            float nx = b.nrm[q * 3], ny0 = b.nrm[q * 3 + 1], nz0 = b.nrm[q * 3 + 2];
            // The ankle turns in the X-Y plane, about the Z axis through y = ank, x = 0.
            if (doAnk && b.ankQ[q]) {
                float rx = (float) (nx * ac - ny0 * as);
                float ry = (float) (nx * as + ny0 * ac);
                nx = rx;
                ny0 = ry;
            }
            float ny = (float) (ny0 * cn[r] - nz0 * sn[r]);
            float nz = (float) (ny0 * sn[r] + nz0 * cn[r]);
            pose.method_56820(nx, ny, nz, NRM);
            float fnx = NRM.x(), fny = NRM.y(), fnz = NRM.z();
            int j = q * 4;
            final int end = j + 4;
            for (; j < end; j++) {
                int o = j * 5; // vertex offset into vtx
                double x = vtx[o];
                double y = vtx[o + 1];
                double z = vtx[o + 2];
                if (doAnk && b.ankV[j] != 0) {
                    if (b.ankV[j] == 1) { // on the ankle plane
                        // The bisecting plane keeps the faces on both sides of the ankle joined.
                        // With ank 0.5 and x 2, y moves by 2 * tan(0.25), about 0.51.
                        y = ay + x * aHalf;
                    } else { // below it: rotate about the ankle plane
                        double dy = y - ay;
                        double nx2 = x * ac - dy * as;
                        y = ay + x * as + dy * ac;
                        x = nx2;
                    }
                }
                // A vertex on pivot plane p is placed on the bisecting plane
                // y' = p - z * tan(a / 2); then the rotations about the pivots
                // from start-1 down to 0 apply rigidly.
                int seam = b.seam[j];
                int start;
                if (seam >= 0) {              // on pivot plane `seam`
                    double pC = seam == 0 ? piv0 : seam == 1 ? piv1 : piv2;
                    // The seam vertex goes onto the plane halfway between the two neighbouring
                    // segments, so they meet without gaps. Its own pivot is not applied again
                    // below.
                    y = pC - z * tHalf;
                    start = seam;
                } else {
                    start = b.start[j];
                }
                // Pivot 2 is applied first, then 1, then 0, so each outer rotation also carries
                // the result of the inner ones.
                for (int k = start - 1; k >= 0; k--) {
                    double pk = k == 0 ? piv0 : k == 1 ? piv1 : piv2;
                    double dy = y - pk;
                    double ny2 = dy * ca - z * sa;
                    double nz2 = dy * sa + z * ca;
                    y = pk + ny2;
                    z = nz2;
                }
                // Cube-local coordinates are scaled by 1/16 here, as forearm scales its pivot Y
                // values.
                mat.transformPosition((float) (x / 16), (float) (y / 16), (float) (z / 16), TMP);
                vc.method_23919(TMP.x(), TMP.y(), TMP.z(), color, vtx[o + 3], vtx[o + 4],
                        overlay, light, fnx, fny, fnz);
            }
        }
    }

    /**
     * Splits a planar polygon at each horizontal plane {@code y = planes[i]}.
     * Vertices on a plane belong to both sides; crossing edges get a new vertex
     * with x, z and UV interpolated linearly. Pieces with fewer than 3 vertices
     * or no area are dropped.
     */
    private static List<List<V>> clip(List<V> input, double[] planes) {
        List<List<V>> polys = new ArrayList<>(4);
        polys.add(input);
        for (double py : planes) {
            // Each plane can split every polygon in two.
            List<List<V>> next = new ArrayList<>(polys.size() + 1);
            for (List<V> poly : polys) {
                List<V> above = new ArrayList<>(6);
                List<V> below = new ArrayList<>(6);
                int n = poly.size();
                for (int i = 0; i < n; i++) {
                    V a = poly.get(i);
                    V b = poly.get((i + 1) % n);
                    double da = a.y - py, db = b.y - py;
                    // Vertices within 1e-6 of the plane go to both sides.
                    if (da <= 1e-6) {
                        above.add(a); // on-plane vertices belong to both sides
                    }
                    if (da >= -1e-6) {
                        below.add(a);
                    }
                    // A new vertex is only made for a strict crossing; touching edges were handled
                    // by the on-plane rule.
                    if ((da < -1e-6 && db > 1e-6) || (da > 1e-6 && db < -1e-6)) {
                        double t = da / (da - db);
                        // y is set to the plane's Y exactly, so bake's seam test matches this
                        // vertex.
                        V m = new V((float) (a.x + (b.x - a.x) * t), (float) py,
                                (float) (a.z + (b.z - a.z) * t),
                                (float) (a.u + (b.u - a.u) * t),
                                (float) (a.v + (b.v - a.v) * t));
                        above.add(m);
                        below.add(m);
                    }
                }
                // Slivers with no area are dropped so they never become degenerate quads.
                if (above.size() >= 3 && area(above) > 1e-6) {
                    next.add(above);
                }
                if (below.size() >= 3 && area(below) > 1e-6) {
                    next.add(below);
                }
            }
            polys = next;
        }
        return polys;
    }

    /** Area of a planar polygon via the fan cross-product sum. */
    private static double area(List<V> p) {
        double ax = 0, ay = 0, az = 0;
        V o = p.get(0);
        for (int i = 1; i + 1 < p.size(); i++) {
            V b = p.get(i), c = p.get(i + 1);
            double ux = b.x - o.x, uy = b.y - o.y, uz = b.z - o.z;
            double vx = c.x - o.x, vy = c.y - o.y, vz = c.z - o.z;
            ax += uy * vz - uz * vy;
            ay += uz * vx - ux * vz;
            az += ux * vy - uy * vx;
        }
        // The length of the summed cross products is twice the area of the planar polygon.
        return Math.sqrt(ax * ax + ay * ay + az * az) / 2;
    }

    /**
     * Applies {@code alpha} as 3 rotations of {@code alpha / 3} about X at the
     * pivot Y levels, composed into the pose stack.
     */
    public static void forearm(class_4587 poseStack, float center, float alpha) {
        alpha = safe(alpha);
        // A zero angle leaves the pose stack unchanged.
        if (alpha == 0f) {
            return;
        }
        float a = alpha / 3f;
        for (int k = 0; k < 3; k++) {
            // These are the same three pivots emit uses, in the same 1/16 scale.
            float py = (center - 1 + k) / 16f; // hinge-1, hinge, hinge+1
            poseStack.method_46416(0f, py, 0f);
            poseStack.method_22907(class_7833.field_40714.rotation(a));
            poseStack.method_46416(0f, -py, 0f);
        }
    }

    /**
     * Whether this armor stack's equipment asset or item model lives in the
     * {@code mythicarmor}/{@code mythicarmors} namespace.
     */
    public static boolean shaderArmor(class_1799 stack) {
        // A null or empty stack is never shader armor.
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_10192 eq = stack.method_58694(class_9334.field_54196);
        if (eq != null && eq.comp_3176().isPresent()
                && mythicNs(eq.comp_3176().get().method_29177().method_12836())) {
            return true;
        }
        class_2960 model = stack.method_58694(class_9334.field_54199);
        return model != null && mythicNs(model.method_12836());
    }

    private static boolean mythicNs(String ns) {
        // Both namespace spellings are accepted.
        return ns.equals("mythicarmor") || ns.equals("mythicarmors");
    }
}
