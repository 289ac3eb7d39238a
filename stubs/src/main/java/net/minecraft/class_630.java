// Stand-in for Minecraft 1.21.10's ModelPart (intermediary class_630): not the real thing.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Not final: the mod's mixin adds an interface to it. Positions and cubes are in model pixels. */
public class class_630 {
    /** x, y, z */
    public float field_3657, field_3656, field_3655;
    /** xRot, yRot, zRot */
    public float field_3654, field_3675, field_3674;
    /** xScale, yScale, zScale */
    public float field_37938 = 1f, field_37939 = 1f, field_37940 = 1f;
    /** visible */
    public boolean field_3665 = true;
    private final List<class_628> field_3663;
    private final Map<String, class_630> field_3661;
    private final float[] initial = new float[6];

    public class_630(List<class_628> cubes, Map<String, class_630> children) {
        this.field_3663 = cubes;
        this.field_3661 = children;
    }

    /** getChild */
    public class_630 method_32086(String name) {
        class_630 p = field_3661.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }

    /** Host side: sets the position and rotation and keeps them as the initial pose. */
    void setInitialPose(float x, float y, float z, float xr, float yr, float zr) {
        float[] p = {x, y, z, xr, yr, zr};
        System.arraycopy(p, 0, initial, 0, 6);
        method_41923();
    }

    /** resetPose */
    public void method_41923() {
        field_3657 = initial[0]; field_3656 = initial[1]; field_3655 = initial[2];
        field_3654 = initial[3]; field_3675 = initial[4]; field_3674 = initial[5];
        field_37938 = field_37939 = field_37940 = 1f;
    }

    /** translateAndRotate */
    public void method_22703(class_4587 ps) {
        ps.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        if (field_3654 != 0f || field_3675 != 0f || field_3674 != 0f)
            ps.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        if (field_37938 != 1f || field_37939 != 1f || field_37940 != 1f)
            ps.method_22905(field_37938, field_37939, field_37940);
    }

    /** render: this part's cubes and then its children, each in its own frame. */
    public void method_22699(class_4587 ps, class_4588 vc, int light, int overlay, int color) {
        if (!field_3665 || (field_3663.isEmpty() && field_3661.isEmpty())) return;
        ps.method_22903();
        method_22703(ps);
        // The part's own cubes are always drawn here, while vanilla skips them when the part's
        // skipDraw is set.
        method_22702(ps.method_23760(), vc, light, overlay, color);
        for (class_630 child : field_3661.values()) child.method_22699(ps, vc, light, overlay, color);
        ps.method_22909();
    }

    /** compile: every polygon's four vertices through the pose. */
    private void method_22702(class_4587.class_4665 pose, class_4588 vc, int light, int overlay, int color) {
        Matrix4f m = pose.method_23761();
        Vector3f p = new Vector3f(), n = new Vector3f();
        for (class_628 cube : field_3663) {
            for (class_593 poly : cube.field_3649) {
                Vector3fc pn = poly.comp_3185();
                pose.method_56820(pn.x(), pn.y(), pn.z(), n);
                for (class_618 v : poly.comp_3184()) {
                    m.transformPosition(v.comp_4804() / 16f, v.comp_4805() / 16f, v.comp_4806() / 16f, p);
                    vc.method_23919(p.x, p.y, p.z, color, v.comp_3187(), v.comp_3188(), overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }

    /** Polygon */
    public record class_593(class_618[] comp_3184, Vector3fc comp_3185) {
        /** Host side: a face of four corners; its UVs span (u0,v0)-(u1,v1) of a texW x texH texture. */
        static class_593 face(Vector3f[] c, float u0, float v0, float u1, float v1, float tw, float th,
                              boolean mirror, Vector3f normal) {
            float[][] uv = {{u1, v0}, {u0, v0}, {u0, v1}, {u1, v1}};
            class_618[] vs = new class_618[4];
            for (int i = 0; i < 4; i++) {
                int k = mirror ? 3 - i : i;
                vs[i] = new class_618(c[k].x, c[k].y, c[k].z, uv[k][0] / tw, uv[k][1] / th);
            }
            if (mirror) normal.mul(-1f, 1f, 1f);
            return new class_593(vs, normal);
        }
    }

    /** Vertex: position in model pixels and texture coordinates. */
    public record class_618(float comp_4804, float comp_4805, float comp_4806, float comp_3187, float comp_3188) {}

    /** Cube: a box of six faces with the game's box UV layout. */
    public static class class_628 {
        public final class_593[] field_3649;

        public class_628(int u, int v, float x, float y, float z, float w, float h, float d, float grow,
                         boolean mirror, float tw, float th) {
            float x0 = x - grow, y0 = y - grow, z0 = z - grow, x1 = x + w + grow, y1 = y + h + grow, z1 = z + d + grow;
            if (mirror) { float t = x1; x1 = x0; x0 = t; }
            Vector3f a = new Vector3f(x0, y0, z0), b = new Vector3f(x1, y0, z0), c = new Vector3f(x1, y1, z0),
                    e = new Vector3f(x0, y1, z0), f = new Vector3f(x0, y0, z1), g = new Vector3f(x1, y0, z1),
                    k = new Vector3f(x1, y1, z1), l = new Vector3f(x0, y1, z1);
            float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w, u4 = u + d + w + d, u5 = u + d + w + d + w;
            float v0 = v, v1 = v + d, v2 = v + d + h;
            field_3649 = new class_593[]{
                    class_593.face(new Vector3f[]{g, f, a, b}, u1, v0, u2, v1, tw, th, mirror, new Vector3f(0, -1, 0)),
                    class_593.face(new Vector3f[]{c, e, l, k}, u2, v1, u3, v0, tw, th, mirror, new Vector3f(0, 1, 0)),
                    class_593.face(new Vector3f[]{a, f, l, e}, u0, v1, u1, v2, tw, th, mirror, new Vector3f(-1, 0, 0)),
                    class_593.face(new Vector3f[]{b, a, e, c}, u1, v1, u2, v2, tw, th, mirror, new Vector3f(0, 0, -1)),
                    class_593.face(new Vector3f[]{g, b, c, k}, u2, v1, u4, v2, tw, th, mirror, new Vector3f(1, 0, 0)),
                    class_593.face(new Vector3f[]{f, g, k, l}, u4, v1, u5, v2, tw, th, mirror, new Vector3f(0, 0, 1))};
        }
    }
}
