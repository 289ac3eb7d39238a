// Stand-in for Minecraft 1.21.10's VertexConsumer (intermediary class_4588): not the real thing.
package net.minecraft;

import org.joml.Vector3f;

/** Vertex sink: addVertex starts a vertex, the setters fill its attributes. */
public interface class_4588 {
    /** addVertex(x, y, z) */
    class_4588 method_22912(float x, float y, float z);

    /** setColor(argb) */
    class_4588 method_39415(int argb);

    /** setUv */
    class_4588 method_22913(float u, float v);

    /** setOverlay */
    class_4588 method_22922(int overlay);

    /** setLight */
    class_4588 method_60803(int light);

    /** setNormal */
    class_4588 method_22914(float x, float y, float z);

    /** addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz) */
    default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                              float nx, float ny, float nz) {
        method_22912(x, y, z).method_39415(color).method_22913(u, v).method_22922(overlay).method_60803(light)
                .method_22914(nx, ny, nz);
    }

    /** addVertex(Pose, x, y, z): the position through the pose matrix. */
    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f p = pose.method_23761().transformPosition(x, y, z, new Vector3f());
        return method_22912(p.x, p.y, p.z);
    }

    /** setNormal(Pose, x, y, z): the normal through the pose's normal matrix. */
    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f n = pose.method_56820(x, y, z, new Vector3f());
        return method_22914(n.x, n.y, n.z);
    }
}
