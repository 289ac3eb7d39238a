package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1664;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Bent arm rendering for the first-person eating animation.
 *
 * <p>The player's arm (and sleeve) cubes are taken from the player model through the
 * {@link BendPart} mixin, rotated so the arm points from the shoulder at the hand target,
 * and bent along its length at fixed pivot heights so the arm curves instead of staying
 * a rigid box.
 */
final class EatArms {
    private EatArms() {}

    /** Arm segment lengths, pixels. */
    private static final float UPPER = 6f, FORE = 6f;

    /**
     * Shared scratch vectors. Each is read right after it is filled, before the next vertex
     * overwrites it.
     */
    private static final Vector3f TMP = new Vector3f(), NRM = new Vector3f();

    /** A vertex in model pixels with its texture coordinates. */
    private record V(float x, float y, float z, float u, float v) {}

    /**
     * Render one arm into {@code collector} reaching from {@code shoulder} to {@code hand}
     * (both in the current pose stack's frame). {@code shoulderK} is the model-pixel to
     * pose-space scale of the arm.
     */
    static void arm(
        class_746 player, class_4587 poseStack, class_11659 collector, int light,
        boolean isRight,
        Vector3f hand, Vector3f shoulder, float shoulderK
    ) {
        class_310 mc = class_310.method_1551();
        class_591 model = mc.method_1561().method_74405(player).method_4038();
        class_2960 skin = player.method_52814().comp_1626().comp_3627();

        // Targets beyond the arm's reach pull the shoulder toward the hand instead of
        // stretching the arm.
        float k = shoulderK;
        float reach = 10f * k;
        Vector3f toHand = new Vector3f(hand).sub(shoulder);
        float fore = toHand.length();
        Vector3f root = new Vector3f(shoulder);
        // With k = 0.028 the reach is 0.28. Any shoulder-to-hand distance over about 0.272 moves
        // the root along that line, keeping the hand where it is.
        if (fore > reach * 0.97f) {
            root.set(hand).sub(new Vector3f(toHand).normalize().mul(reach * 0.97f));
            fore = reach * 0.97f;
        }
        float d = fore / k;
        // The chain counts as 10 pixels long, so a chord of d pixels gives a tilt θ = acos(d /
        // 10). For example, d = 5 gives 60° and a 120° bend. The 0.97 cap keeps d at or below 9.7,
        // so θ never falls below about 14°.
        float theta = (float) Math.acos(Math.min(1f, d / 10f));
        float bend = 2f * theta;

        // Build a frame along the shoulder→hand direction, with the pole vector placing
        // the bend on the outside.
        Vector3f dir = new Vector3f(hand).sub(root).normalize();
        Vector3f pole = new Vector3f(isRight ? 0.55f : -0.55f, -1f, 0.25f);
        // Removes the dir component of the pole so up is perpendicular to the arm. A pole parallel
        // to the arm falls back to +z.
        Vector3f up = new Vector3f(pole).sub(new Vector3f(dir).mul(pole.dot(dir)));
        if (up.lengthSquared() < 1e-6f) up.set(0, 0, 1);
        up.normalize().negate();
        Vector3f x = new Vector3f(dir).cross(up).normalize();
        // Tilt the arm back by θ around its x axis so the bent chain ends on the target.
        float cos = (float) Math.cos(theta), sin = (float) Math.sin(theta);
        Matrix3f world = new Matrix3f().setColumn(0, x).setColumn(1, dir).setColumn(2, up);
        Matrix3f local = new Matrix3f().setColumn(0, new Vector3f(1, 0, 0))
            .setColumn(1, new Vector3f(0, cos, sin)).setColumn(2, new Vector3f(0, -sin, cos));
        // world is overwritten by the product. Both factors are orthonormal, which
        // setFromNormalized needs.
        Matrix3f rot = world.mul(local.transpose());
        Quaternionf rotation = new Quaternionf().setFromNormalized(rot);

        class_630 arm = isRight ? model.field_3401 : model.field_27433;
        class_630 sleeve = isRight ? model.field_3486 : model.field_3484;
        boolean showSleeve = player.method_74091(isRight ? class_1664.field_7570 : class_1664.field_7568);
        List<class_630.class_628> armCubes = ((BendPart) arm).lorvirio$cubes();
        List<class_630.class_628> sleeveCubes = ((BendPart) sleeve).lorvirio$cubes();
        float sideSign = isRight ? -1f : 1f;

        poseStack.method_22903();
        poseStack.method_46416(root.x, root.y, root.z);
        poseStack.method_22907(rotation);
        // Model pixels to pose space.
        poseStack.method_22905(k * 16f, k * 16f, k * 16f);
        // After the scale, one unit is 16 model pixels, matching the /16 in put. This shifts the
        // arm one pixel sideways and two pixels along its length.
        poseStack.method_46416(-sideSign / 16f, 0.125f, 0f);

        collector.method_73483(poseStack, class_12249.method_76000(skin), (pose, consumer) -> {
            emit(armCubes, pose, consumer, light, bend);
            if (showSleeve) emit(sleeveCubes, pose, consumer, light, bend);
        });
        poseStack.method_22909();
    }

    /**
     * Emit each cube's faces, clipped at the pivot heights into planar pieces; each piece
     * gets the normal of the segment its centroid lies in.
     */
    private static void emit(List<class_630.class_628> cubes, class_4587.class_4665 pose, class_4588 consumer, int light, float bend) {
        Matrix4f mat = pose.method_23761();
        bend = BendMesh.safe(bend);
        // For example, a 120° bend turns 40° at each of y = 3, 4 and 5.
        double ang = bend / 3.0; // total bend split over the 3 pivots
        double cosA = Math.cos(ang), sinA = Math.sin(ang), tanH = Math.tan(ang / 2.0);
        double[] pivots = {3.0, 4.0, 5.0};

        for (class_630.class_628 cube : cubes) {
            for (class_630.class_593 polygon : cube.field_3649) {
                List<V> quad = new ArrayList<>(4);
                for (class_630.class_618 vertex : polygon.comp_3184())
                    quad.add(new V(vertex.comp_4804(), vertex.comp_4805(), vertex.comp_4806(), vertex.comp_3187(), vertex.comp_3188()));
                Vector3fc modelNormal = polygon.comp_3185();
                for (List<V> planar : clip(quad, pivots)) {
                    double my = 0;
                    for (V v : planar) my += v.y;
                    my /= planar.size();
                    int segment = 0;
                    while (segment < pivots.length && my > pivots[segment]) segment++;
                    double segAng = segment * ang;
                    double segC = Math.cos(segAng), segS = Math.sin(segAng);
                    // The model normal turns about x by the segment's accumulated angle, the same
                    // rotation put applies to vertices, and then goes through the pose's normal
                    // matrix.
                    pose.method_56820(modelNormal.x(), (float) (modelNormal.y() * segC - modelNormal.z() * segS), (float) (modelNormal.y() * segS + modelNormal.z() * segC), NRM);
                    float nx = NRM.x(), ny = NRM.y(), nz = NRM.z();
                    // Clipping loses the quad topology, so fan the piece into quads.
                    int n = planar.size();
                    // Fans out from vertex 0, two triangles per quad. Five vertices give (0,1,2,3)
                    // and (0,3,4,4), and three give (0,1,2,2).
                    for (int i = 1; i + 1 < n; i += 2) {
                        // A trailing triangle repeats its last vertex to form a quad.
                        V aa = planar.get(0), bb = planar.get(i), cc = planar.get(i + 1), dd = i + 2 < n ? planar.get(i + 2) : planar.get(i + 1);
                        put(consumer, mat, aa, pivots, cosA, sinA, tanH, light, nx, ny, nz);
                        put(consumer, mat, bb, pivots, cosA, sinA, tanH, light, nx, ny, nz);
                        put(consumer, mat, cc, pivots, cosA, sinA, tanH, light, nx, ny, nz);
                        put(consumer, mat, dd, pivots, cosA, sinA, tanH, light, nx, ny, nz);
                    }
                }
            }
        }
    }

    /**
     * One vertex: rotate it about each pivot below it, from the nearest pivot back to the
     * first one.
     */
    private static void put(class_4588 consumer, Matrix4f mat, V v, double[] pivots, double cosA, double sinA, double tanH, int light, float nx, float ny, float nz) {
        double x = v.x, y = v.y, z = v.z;
        // Vertices lying on a pivot plane are shifted by the half-angle so the joint
        // faces meet on both sides.
        int index = -1;
        for (int i = 0; i < pivots.length; i++) {
            // Only vertices made by clip sit exactly on a pivot. They move to the joint's
            // bisecting plane (y shifted by −z·tan(ang/2)) and skip their own pivot's rotation, so
            // the pieces on both sides of a cut meet at the same mitred position.
            if (Math.abs(y - pivots[i]) < 1e-5) {
                y = pivots[i] - z * tanH;
                index = i;
                break;
            }
        }
        if (index < 0) {
            index = 0;
            while (index < pivots.length && v.y > pivots[index]) index++;
        }
        // Each step rotates by ang about the x axis through (y = pivot, z = 0). The innermost
        // pivot goes first so each lower pivot carries the already bent part. A vertex past y = 5
        // gets all three turns, which is the full bend.
        for (int i = index - 1; i >= 0; i--) {
            double yy = y - pivots[i], yn = yy * cosA - z * sinA, zn = yy * sinA + z * cosA;
            y = pivots[i] + yn;
            z = zn;
        }
        // Model pixels (16 per block) through the pose.
        Vector3f w = mat.transformPosition((float) (x / 16), (float) (y / 16), (float) (z / 16), TMP);
        consumer.method_23919(w.x(), w.y(), w.z(), -1, v.u, v.v, class_4608.field_21444, light, nx, ny, nz);
    }

    /** Split polygons at each y = plane into the parts on either side. Pieces with < 3 verts drop. */
    private static List<List<V>> clip(List<V> ring, double[] pivots) {
        // A quad spanning all three pivots ends up as four pieces.
        List<List<V>> pieces = new ArrayList<>(4);
        pieces.add(ring);
        for (double plane : pivots) {
            List<List<V>> next = new ArrayList<>(pieces.size() + 1);
            for (List<V> poly : pieces) {
                // above collects the side with y at or below the plane, and below the side at or
                // above it. Vertices within 1e-6 of the plane go into both lists. Only edges that
                // clearly cross the plane get a new vertex, with position and UV interpolated by
                // the same t.
                List<V> above = new ArrayList<>(6), below = new ArrayList<>(6);
                int n = poly.size();
                for (int i = 0; i < n; i++) {
                    V a = poly.get(i), b = poly.get((i + 1) % n);
                    double da = a.y - plane, db = b.y - plane;
                    if (da <= 1e-6) above.add(a);
                    if (da >= -1e-6) below.add(a);
                    if ((da < -1e-6 && db > 1e-6) || (da > 1e-6 && db < -1e-6)) {
                        double t = da / (da - db);
                        V m = new V((float) (a.x + (b.x - a.x) * t), (float) plane, (float) (a.z + (b.z - a.z) * t), (float) (a.u + (b.u - a.u) * t), (float) (a.v + (b.v - a.v) * t));
                        above.add(m);
                        below.add(m);
                    }
                }
                // A polygon that only touches the plane leaves fewer than three points on one
                // side, and that side is dropped.
                if (above.size() >= 3) next.add(above);
                if (below.size() >= 3) next.add(below);
            }
            pieces = next;
        }
        return pieces;
    }
}
