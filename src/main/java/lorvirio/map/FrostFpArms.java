/*
 * Draws the local player's first-person arms from the player's skin, and where allowed their
 * chestplate layers, at poses read from packed float arrays. render unpacks each arm through
 * FrostFpSkel and limits the fist's roll with clampRoll. It then places the pose at the fist and
 * passes the arm, sleeve and armor cubes to emit, which splits every face at three pivot planes
 * and bends the pieces through put. renderForearm instead draws one horizontal band of the skin
 * arm through emitSlab, and both emit paths split polygons with clip. The model parts cached in
 * VANILLA and the armor fields are built lazily and kept, and every vertex goes through the shared
 * scratch vectors TMP and NRM.
 */
package lorvirio.map;

import net.minecraft.class_10201;
import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_4588;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_746;

final class FrostFpArms {
    /**
     * Assigned outside this class; while it is null render draws no chestplate layer at all.
     */
    static class_10201 equipment;
    /**
     * Armor-model arm parts, built the first time armor is needed and then reused; if building
     * throws they stay null, so the next call tries again.
     */
    private static class_630 armorRight, armorLeft;

    private FrostFpArms() {
    }

    // [wide, slim] -> {right arm, right sleeve, left arm, left sleeve}; each built once on first use.
    private static final class_630[][] VANILLA = new class_630[2][];

    /**
     * Slot 0 caches the wide set and slot 1 the slim set, both taken from the player model mesh
     * baked at 64x64; each sleeve is looked up as a child of its own arm part.
     */
    private static net.minecraft.class_630[] vanillaArms(boolean slim) {
        int i = slim ? 1 : 0;
        if (VANILLA[i] == null) {
            var root = class_5607
                    .method_32110(class_591.method_32028(class_5605.field_27715, slim), 64, 64).method_32109();
            var r = root.method_32086("right_arm");
            var l = root.method_32086("left_arm");
            VANILLA[i] = new net.minecraft.class_630[]{r, r.method_32086("right_sleeve"), l,
                    l.method_32086("left_sleeve")};
        }
        return VANILLA[i];
    }

    static void render(net.minecraft.class_4587 poseStack, class_11659 collector, int light, float[] arms,
                       float scale) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) return;

        // The skin's model type counts as slim when its name, upper-cased, contains SLIM, and that
        // picks the cached arm set whose width drives cx below.
        boolean slim = player.method_52814().comp_1629().name().toUpperCase(java.util.Locale.ROOT).contains("SLIM");
        net.minecraft.class_630[] va = vanillaArms(slim);
        class_2960 skin = player.method_52814().comp_1626().comp_3627();

        // Chestplate layer, once.
        net.minecraft.class_1799 chest = player.method_6118(net.minecraft.class_1304.field_6174);
        net.minecraft.class_10192 equippable = chest.method_58694(net.minecraft.class_9334.field_54196);
        // Armor is drawn only for a chest-slot equippable with an asset id in the minecraft
        // namespace that BendMesh does not claim, and only once equipment is set.
        boolean armor = equippable != null && equippable.comp_3174() == net.minecraft.class_1304.field_6174
                && equippable.comp_3176().isPresent() && !BendMesh.shaderArmor(chest) && equipment != null
                && equippable.comp_3176().get().method_29177().method_12836().equals("minecraft");
        if (armor && armorRight == null) {
            try {
                // Armor arms come from a mesh with dilations 0.5 and 1.0 laid out on a 64x32
                // texture, unlike the 64x64 skin arms.
                var root = net.minecraft.class_5607
                        .method_32110((net.minecraft.class_5609) net.minecraft.class_591
                                .method_72857(new net.minecraft.class_5605(0.5F), new net.minecraft.class_5605(1.0F))
                                .comp_4543(), 64, 32)
                        .method_32109();
                armorRight = root.method_32086("right_arm");
                armorLeft = root.method_32086("left_arm");
            } catch (RuntimeException ex) {
                // Only this call goes without armor; armorRight stays null, so a later call
                // retries the build.
                armor = false;
            }
        }

        for (int side = 0; side < 2; side++) {
            // Right arm reads arms[0..8] and left reads arms[9..17], so arms must hold at least 18
            // floats.
            int base = side * 9; // 9 packed floats per arm
            boolean right = side == 0;
            net.minecraft.class_630 arm = right ? va[0] : va[2];
            net.minecraft.class_630 sleeve = right ? va[1] : va[3];
            boolean showSleeve = player.method_74091(right ? net.minecraft.class_1664.field_7570
                    : net.minecraft.class_1664.field_7568);
            // With alpha 0 and stretch 1, emit uses angle 0 (cos 1, sin 0, tan 0) and leaves y
            // unchanged, so these arms are drawn straight and unstretched.
            float alpha = 0f;
            float stretch = 1f;

            FrostFpSkel.Arm skel = new FrostFpSkel.Arm();
            FrostFpSkel.unpack(arms, base, skel);
            org.joml.Vector3f fist = FrostFpSkel.fist(right, skel);
            // The roll clamp runs before the rotation is pushed, so the skin and armor layers of
            // this arm share one corrected orientation.
            org.joml.Quaternionf fistRoll = clampRoll(FrostFpSkel.fistRot(skel), right);

            // Horizontal model-pixel centre of the arm: ±1 for wide arms and ±0.5 for slim ones,
            // negative on the right side.
            float cx = right ? (slim ? -0.5f : -1f) : (slim ? 0.5f : 1f);

            poseStack.method_22903();
            poseStack.method_46416(fist.x, fist.y, fist.z);
            poseStack.method_22907(fistRoll);
            poseStack.method_22905(scale * 16f, scale * 16f, scale * 16f);
            // The pose is already scaled by scale*16 and vertices are divided by 16, so this
            // translation is in model pixels: the point (cx, 9, 0) lands on the fist, e.g. (-1, 9,
            // 0) for a wide right arm.
            poseStack.method_46416(-cx / 16f, -9f / 16f, 0); // visual centre → origin

            java.util.List<net.minecraft.class_630.class_628> armCubes = ((BendPart) arm).lorvirio$cubes();
            java.util.List<net.minecraft.class_630.class_628> sleeveCubes = ((BendPart) sleeve).lorvirio$cubes();
            // The sleeve is drawn in the same callback and with the same skin texture as the arm,
            // and only when the player shows that sleeve part.
            collector.method_73483(poseStack, net.minecraft.class_12249.method_76000(skin), (pose, vc) -> {
                emit(armCubes, pose, vc, light, -1, alpha, stretch);
                if (showSleeve) {
                    emit(sleeveCubes, pose, vc, light, -1, alpha, stretch);
                }
            });

            // Chestplate layer: each side renders its own armor arm.
            if (armor) {
                net.minecraft.class_630 ap = right ? armorRight : armorLeft;
                java.util.List<net.minecraft.class_630.class_628> ac = ((BendPart) ap).lorvirio$cubes();
                net.minecraft.class_10186 info = equipment.method_64087(equippable.comp_3176().get());
                // Only the layers for this one layer type are drawn, in the order returned, each
                // with its own texture and callback.
                for (net.minecraft.class_10186.class_10189 layer : info
                        .method_63996(net.minecraft.class_10186.class_10190.field_54125)) {
                    // Layers whose comp_3173 flag is true are not drawn on this arm.
                    if (layer.comp_3173())
                        continue;
                    int color = 0xFFFFFFFF;
                    // A layer with a colour setting takes the chest item's dye colour if it has
                    // one, otherwise the layer's own optional colour, and is skipped if neither
                    // exists. For example, dye 0x3366CC becomes 0xFF3366CC once forced opaque.
                    if (layer.comp_3172().isPresent()) {
                        net.minecraft.class_9282 dyed = chest
                                .method_58694(net.minecraft.class_9334.field_49644);
                        Integer c = dyed != null
                                ? Integer.valueOf(dyed.comp_2384())
                                : layer.comp_3172().get().comp_3170()
                                .orElse(null);
                        if (c == null) continue;
                        color = 0xFF000000 | c;
                    }
                    class_2960 tex = layer.method_64007(
                            net.minecraft.class_10186.class_10190.field_54125);
                    // The texture is fetched through the client's texture manager before the
                    // render type that uses it is submitted.
                    mc.method_1531().method_4619(tex);
                    // This is an effectively final copy so the lambda can capture the colour
                    // chosen for this layer.
                    int col = color;
                    collector.method_73483(poseStack, net.minecraft.class_12249.method_75966(tex),
                            (pose, vc) -> emit(ac, pose, vc, light, col, alpha, stretch));
                }
            }
            // This pop matches the push at the top of the loop, so the second arm starts again
            // from the caller's pose.
            poseStack.method_22909();
        }
    }

    /**
     * Renders only the part of the player's skin arm (and sleeve, if shown)
     * between {@code yMin} and {@code yMax}, at the position and rotation
     * packed in {@code forearm} starting at {@code off}.
     */
    static void renderForearm(net.minecraft.class_4587 poseStack, class_11659 collector, int light,
                              float[] forearm, int off,
                              boolean right, float scale,
                              float yMin, float yMax) {
        class_746 player = net.minecraft.class_310.method_1551().field_1724;
        if (player == null) return;
        boolean slim = player.method_52814().comp_1629().name().toUpperCase(java.util.Locale.ROOT).contains("SLIM");
        net.minecraft.class_630[] va = vanillaArms(slim);
        class_2960 skin = player.method_52814().comp_1626().comp_3627();
        net.minecraft.class_630 arm = right ? va[0] : va[2];
        net.minecraft.class_630 sleeve = right ? va[1] : va[3];
        boolean showSleeve = player.method_74091(right ? net.minecraft.class_1664.field_7570
                : net.minecraft.class_1664.field_7568);
        java.util.List<net.minecraft.class_630.class_628> armCubes = ((BendPart) arm).lorvirio$cubes();
        java.util.List<net.minecraft.class_630.class_628> sleeveCubes = ((BendPart) sleeve).lorvirio$cubes();

        poseStack.method_22903();
        // Offsets off..off+2 hold the position and off+3..off+6 the quaternion in x, y, z, w
        // order, so forearm needs at least off+7 entries.
        poseStack.method_46416(forearm[off], forearm[off + 1], forearm[off + 2]);
        poseStack.method_22907(new org.joml.Quaternionf(
                forearm[off + 3], forearm[off + 4], forearm[off + 5], forearm[off + 6]));
        // Unlike render, no centring translation follows, so the model origin itself sits at the
        // packed position.
        poseStack.method_22905(scale * 16f, scale * 16f, scale * 16f);
        collector.method_73483(poseStack, net.minecraft.class_12249.method_76000(skin),
                (pose, vc) -> {
                    emitSlab(armCubes, pose, vc, light, yMin, yMax);
                    if (showSleeve) {
                        emitSlab(sleeveCubes, pose, vc, light, yMin, yMax);
                    }
                });
        poseStack.method_22909();
    }

    /**
     * Emits the part of each cube that lies between {@code y0} and {@code y1}.
     * <p>
     * Side faces are clipped to that range; the cube's top and bottom caps are
     * moved onto the clipped range's boundaries so the slab stays closed.
     */
    static void emitSlab(java.util.List<net.minecraft.class_630.class_628> cubes,
                         net.minecraft.class_4587.class_4665 pose, class_4588 vc, int light,
                         float y0, float y1) {
        org.joml.Matrix4f mat = pose.method_23761();

        for (var cube : cubes) {
            // Each cube's own vertical extent, taken over all its faces, tells which faces are its
            // caps and how far the band may reach.
            float cMin = Float.MAX_VALUE, cMax = -Float.MAX_VALUE;
            for (var poly : cube.field_3649) {
                for (var v : poly.comp_3184()) {
                    cMin = Math.min(cMin, v.comp_4805());
                    cMax = Math.max(cMax, v.comp_4805());
                }
            }

            float lo = Math.max(y0, cMin);
            float hi = Math.min(y1, cMax);
            // A cube that overlaps the band by less than a thousandth of a pixel is skipped
            // entirely.
            if (hi - lo < 0.001f)
                continue;

            for (var poly : cube.field_3649) {
                boolean capLo = true;
                boolean capHi = true;
                java.util.List<V> in = new java.util.ArrayList<>(4);
                for (var v : poly.comp_3184()) {
                    // A face is a cap only if every one of its vertices sits at the cube's lowest
                    // y (capLo) or highest y (capHi); side faces fail both tests.
                    capLo &= Math.abs(v.comp_4805() - cMin) < 0.0001f;
                    capHi &= Math.abs(v.comp_4805() - cMax) < 0.0001f;
                    in.add(new V(v.comp_4804(), v.comp_4805(), v.comp_4806(), v.comp_3187(), v.comp_3188()));
                }
                java.util.List<java.util.List<V>> pieces = new java.util.ArrayList<>();
                if (capLo || capHi) {
                    // Caps keep their x, z and UV but are flattened onto the band edge, so a cube
                    // spanning y 0..12 cut to 4..8 gets its bottom face at 4 and its top at 8.
                    float y = capLo ? lo : hi;
                    java.util.List<V> c = new java.util.ArrayList<>(4);
                    for (V v : in) {
                        c.add(new V(v.x, y, v.z, v.u, v.v));
                    }
                    pieces.add(c);
                } else {
                    for (java.util.List<V> pc : clip(in, new double[]{lo, hi})) {
                        double cy = 0;
                        for (V v : pc) {
                            cy += v.y;
                        }
                        cy /= pc.size();
                        // Clipping at lo and hi gives up to three pieces; only the piece whose
                        // centroid lies strictly inside the band is kept.
                        if (cy > lo && cy < hi)
                            pieces.add(pc);
                    }
                }
                org.joml.Vector3fc n = poly.comp_3185();
                // The face normal goes through the pose's normal matrix into NRM and is then
                // copied into locals, because NRM is shared scratch space.
                pose.method_56820(n.x(), n.y(), n.z(), NRM);
                float nx = NRM.x(), ny = NRM.y(), nz = NRM.z();
                for (java.util.List<V> pc : pieces) {
                    int size = pc.size();
                    // Pieces are emitted as quads fanned from vertex 0, and an odd leftover
                    // repeats its last vertex: a pentagon gives 0,1,2,3 and then 0,3,4,4.
                    for (int i = 1; i + 1 < size; i += 2) {
                        V q0 = pc.get(0), q1 = pc.get(i), q2 = pc.get(i + 1);
                        var q3 = i + 2 < size ? pc.get(i + 2) : pc.get(i + 1);
                        for (var q : new V[]{q0, q1, q2, q3}) {
                            org.joml.Vector3f emitWorld = mat.transformPosition(q.x / 16f, q.y / 16f, q.z / 16f, TMP);
                            // A colour of -1 is opaque white in ARGB, so the skin texture shows
                            // untinted.
                            vc.method_23919(emitWorld.x(), emitWorld.y(), emitWorld.z(),
                                    // ARGB
                                    -1, q.u, q.v,
                                    net.minecraft.class_4608.field_21444, light, nx, ny, nz);
                        }
                    }
                }
            }
        }
    }

    // ───────── roll clamp ─────────

    static float rollFixMax;

    /**
     * Caps roll about the local bone axis to ±60° from a reference direction.
     *
     * <p>
     * Roll is measured by projecting the quaternion's local Z into the plane
     * perpendicular to the bone axis. Excess roll rotates back about the bone
     * axis; the largest correction so far is kept in {@link #rollFixMax}.
     */
    static org.joml.Quaternionf clampRoll(org.joml.Quaternionf qf, boolean right) {
        // The bone axis is the rotated local +Y; because proj assumes a unit axis, it is
        // normalised here.
        org.joml.Vector3f axis = qf.transform(new org.joml.Vector3f(0, 1, 0)).normalize();
        // reference: mostly down, tilted toward +Z, both perpendicular to the bone
        org.joml.Vector3f down = proj(new org.joml.Vector3f(0, -1, 0), axis);
        org.joml.Vector3f side = proj(new org.joml.Vector3f(0, 0, 1), axis);
        // Weighting each projection by its squared length fades a term out as the bone lines up
        // with it. With the identity rotation, down projects to zero and the reference becomes +Z.
        org.joml.Vector3f ref = down.mul(down.lengthSquared(), new org.joml.Vector3f())
                .add(side.mul(0.5f * side.lengthSquared(), new org.joml.Vector3f()));
        // When both projections vanish there is no reference direction, and the rotation is
        // returned unchanged.
        if (ref.lengthSquared() < 1e-8f)
            return qf;
        ref.normalize();
        org.joml.Vector3f zProj = proj(qf.transform(new org.joml.Vector3f(0, 0, 1)), axis);
        if (zProj.lengthSquared() < 1e-8f)
            return qf;
        zProj.normalize();
        // Signed angle from the reference to the projected local Z, measured about the bone axis
        // through atan2 of the sine and cosine terms.
        float ang = (float) Math.atan2(
                new org.joml.Vector3f(ref).cross(zProj).dot(axis),
                ref.dot(zProj));
        float lim = (float) Math.toRadians(60);
        if (Math.abs(ang) <= lim)
            return qf;
        // For example, 80° gives a fix of -20° and -100° gives +40°, each landing exactly on the
        // ±60° limit.
        float fix = (ang > 0 ? lim : -lim) - ang; // rotate to nearest boundary
        rollFixMax = Math.max(rollFixMax, (float) Math.toDegrees(Math.abs(fix)));
        // The correction is multiplied on the left, so it turns about the bone axis in the outer
        // frame and leaves the bone direction itself unchanged.
        return new org.joml.Quaternionf().rotationAxis(fix, axis).mul(qf).normalize();
    }

    /**
     * Removes the component of v along axis, which gives a vector perpendicular to the bone; axis
     * must be of unit length.
     */
    private static org.joml.Vector3f proj(org.joml.Vector3f v, org.joml.Vector3f axis) {
        return new org.joml.Vector3f(v).sub(new org.joml.Vector3f(axis).mul(v.dot(axis)));
    }

    /** Vertex with position + UV. */
    private record V(float x, float y, float z, float u, float v) {
    }

    private static final org.joml.Vector3f TMP = new org.joml.Vector3f();
    private static final org.joml.Vector3f NRM = new org.joml.Vector3f();

    /**
     * Emits box geometry bent in three segments straight into the
     * VertexConsumer.
     */
    static void emit(java.util.List<net.minecraft.class_630.class_628> cubes,
                     net.minecraft.class_4587.class_4665 pose, class_4588 vc,
                     int light, int color, float alpha, float stretch) {
        org.joml.Matrix4f mat = pose.method_23761();
        final float w = 4f;
        final float shoulder = w - 1f; // top of bend band; y below it is stretched away from it
        alpha = BendMesh.safe(alpha);
        // A NaN, infinite, zero or negative stretch falls back to 1, which leaves every y
        // unchanged.
        if (!java.lang.Float.isFinite(stretch) || stretch <= 0f)
            stretch = 1f;

        // 3 pivot planes, each rotates by alpha/3.
        double angle = alpha / 3.0;
        double ca = Math.cos(angle), sa = Math.sin(angle);
        double tHalf = Math.tan(angle / 2);
        // Pivot planes sit at y = 3, 4 and 5 model pixels, and stretching happens before clipping,
        // so the pivots do not move with it.
        double[] piv = {w - 1f, w, w + 1f};

        for (net.minecraft.class_630.class_628 cube : cubes) {
            for (net.minecraft.class_630.class_593 poly : cube.field_3649) {
                java.util.List<V> in = new java.util.ArrayList<>(4);
                for (var v : poly.comp_3184()) {
                    // With stretch 1.5, a vertex at y = -1 moves to 3 - 4*1.5 = -3, while vertices
                    // at or above 3 keep their y.
                    float y = v.comp_4805() < shoulder
                            ? shoulder - (shoulder - v.comp_4805()) * stretch
                            : v.comp_4805();
                    in.add(new V(v.comp_4804(), y, v.comp_4806(), v.comp_3187(), v.comp_3188()));
                }
                org.joml.Vector3fc n = poly.comp_3185();
                // Clipping first means no piece spans a pivot plane, so each piece belongs to
                // exactly one bend segment.
                for (java.util.List<V> pc : clip(in, piv)) {
                    double cy = 0;
                    for (V v : pc)
                        cy += v.y;
                    cy /= pc.size();
                    // The segment index is the number of pivots below the piece's centroid, from 0
                    // to 3, and the piece is turned by that many steps of angle.
                    int r = 0;
                    while (r < 3 && cy > piv[r])
                        r++;
                    double rn = r * angle;
                    double cn = Math.cos(rn), sn = Math.sin(rn);
                    // normal rotated with the piece's segment
                    pose.method_56820(n.x(), (float) (n.y() * cn - n.z() * sn),
                            (float) (n.y() * sn + n.z() * cn), NRM);
                    float nx = NRM.x(), ny = NRM.y(), nz = NRM.z();

                    int size = pc.size();
                    for (int i = 1; i + 1 < size; i += 2) {
                        V q0 = pc.get(0), q1 = pc.get(i), q2 = pc.get(i + 1);
                        var q3 = i + 2 < size ? pc.get(i + 2) : pc.get(i + 1);
                        put(vc, mat, q0, piv, ca, sa, tHalf, color, light, nx, ny, nz);
                        put(vc, mat, q1, piv, ca, sa, tHalf, color, light, nx, ny, nz);
                        put(vc, mat, q2, piv, ca, sa, tHalf, color, light, nx, ny, nz);
                        put(vc, mat, q3, piv, ca, sa, tHalf, color, light, nx, ny, nz);
                    }
                }
            }
        }
    }

    private static void put(class_4588 vc, org.joml.Matrix4f mat, V v, double[] piv,
                            double ca, double sa, double tHalf,
                            int color, int light, float nx, float ny, float nz) {
        double x = v.x, y = v.y, z = v.z;
        int start = -1;
        // Vertices created by clip on a pivot plane share that pivot's exact y, so the 1e-5 match
        // finds them.
        for (int k = 0; k < 3; k++) {
            if (Math.abs(y - piv[k]) < 1e-5) {
                y = piv[k] - z * tHalf; // on a pivot plane: shear onto the half-angle plane
                start = k;
                break;
            }
        }
        // A vertex off every plane counts the pivots strictly below its y; a vertex above all
        // three gets start = 3.
        if (start < 0) {
            start = 0;
            while (start < 3 && v.y > piv[start])
                start++;
        }
        // The farthest pivot is applied first and the nearest to y = 3 last, so each segment turns
        // by its own step and by every step below it. A vertex above y = 5 ends up rotated by the
        // full alpha.
        for (int k = start - 1; k >= 0; k--) {
            double dy = y - piv[k];
            double ry = dy * ca - z * sa, rz = dy * sa + z * ca;
            y = piv[k] + ry;
            z = rz;
        }
        org.joml.Vector3f w = mat.transformPosition((float) (x / 16), (float) (y / 16), (float) (z / 16), TMP);
        vc.method_23919(w.x(), w.y(), w.z(), color, v.u, v.v,
                net.minecraft.class_4608.field_21444, light, nx, ny, nz);
    }

    /**
     * Splits each polygon at each plane y = py in turn, Sutherland‑Hodgman
     * style, keeping both sides.
     */
    private static java.util.List<java.util.List<V>> clip(java.util.List<V> q, double[] planes) {
        java.util.List<java.util.List<V>> polys = new java.util.ArrayList<>(4);
        polys.add(q);
        // Each plane splits every polygon from the previous pass, so three planes can turn one
        // face into four pieces.
        for (double py : planes) {
            java.util.List<java.util.List<V>> next = new java.util.ArrayList<>(polys.size() + 1);
            for (java.util.List<V> poly : polys) {
                java.util.List<V> above = new java.util.ArrayList<>(6), below = new java.util.ArrayList<>(6);
                int n = poly.size();
                for (int i = 0; i < n; i++) {
                    V from = poly.get(i), to = poly.get((i + 1) % n);
                    double da = from.y - py, db = to.y - py;
                    // Vertices within 1e-6 of the plane go to both lists; the list named above
                    // collects the y <= py side and below collects the y >= py side.
                    if (da <= 1e-6)
                        above.add(from);
                    if (da >= -1e-6)
                        below.add(from);
                    // Only an edge that strictly crosses the plane adds an intersection point: its
                    // x, z and UV are interpolated linearly and its y is set exactly to py.
                    if ((da < -1e-6 && db > 1e-6) || (da > 1e-6 && db < -1e-6)) {
                        double t = da / (da - db);
                        V m = new V((float) (from.x + (to.x - from.x) * t), (float) py,
                                (float) (from.z + (to.z - from.z) * t),
                                (float) (from.u + (to.u - from.u) * t), (float) (from.v + (to.v - from.v) * t));
                        above.add(m);
                        below.add(m);
                    }
                }
                // A side that received fewer than three vertices, such as a face touching the
                // plane only along one edge, is dropped.
                if (above.size() >= 3)
                    next.add(above);
                if (below.size() >= 3)
                    next.add(below);
            }
            polys = next;
        }
        return polys;
    }
}
