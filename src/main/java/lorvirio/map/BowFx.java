/*
 * Draws a bow string and an optional arrow from flat per-row animation data. row turns a time into
 * one 7-float sample. submit writes that sample into the shared ROW buffer, copies out the nock
 * point and the arrow flag, and passes a drawing callback to the collector. seg builds two crossed
 * strips around each line segment, and quad emits each strip twice with opposite winding, so a
 * segment shows from any side.
 */
package lorvirio.map;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/**
 * 弓箭繪製：依動畫的 bow 列插值出 {@code lt} 時刻的弦尖位置，畫出上下兩段弓弦，
 * 有箭時再畫箭桿與箭頭。每段線以兩組交叉的雙面四邊形組成。
 */
final class BowFx {
    private BowFx() {}

    // 弓胎頂/底 + 箭頭尖
    static final float[] TIP_TOP   = {0f, 15.875f, 4.5f};
    static final float[] TIP_BOT   = {0f, -11.875f, 4.5f};
    static final float[] ARROW_TIP = {0f, 2f, -2.66f};
    static final int STRING_ARGB = 0xFFF3E6A0;
    static final int ARROW_ARGB  = 0xFFF2F2F2;
    static final int HEAD_ARGB   = 0xFFB8C4CC;
    /**
     * These are full widths, and seg halves them. HEAD_LEN is the part of the nock-to-tip line,
     * measured back from ARROW_TIP, that is drawn as the wider head.
     */
    static final float STRING_W = 0.35f, ARROW_W = 0.55f, HEAD_W = 1.10f, HEAD_LEN = 1.60f;

    /** 從 bow 陣列插值出 {@code lt} 時刻的弦尖座標（前 3 欄插值，其餘取當前列）；false 表示無弓列。 */
    static boolean row(float[] bow, double dt, double length, boolean loop,
                       double lt, float[] out) {
        // Each row is 7 floats and n = length / 7 ignores a trailing partial row. Fewer than 7
        // floats, or a non-positive length, returns false and leaves out untouched.
        if (bow == null || bow.length < 7 || length <= 0) return false;
        int n = bow.length / 7;
        // Looping wraps negative times too. With length 2 and lt -0.5, the remainder is -0.5,
        // adding 2 gives 1.5, and the final modulo keeps 1.5. Without looping, lt is clamped to
        // [0, length].
        double t = loop ? ((lt % length) + length) % length : Math.max(0, Math.min(length, lt));
        // fid is a fractional row index. A non-positive dt always samples row 0.
        double fid = dt > 0 ? t / dt : 0;
        int i0 = Math.max(0, Math.min((int) Math.floor(fid), n - 1));
        int i1 = Math.min(i0 + 1, n - 1);
        // The fraction is clamped, so times past the last row hold that row. For example, dt 0.05
        // and t 0.12 give fid 2.4, i0 2, i1 3 and a 0.4.
        float a = (float) Math.max(0, Math.min(1, fid - i0));
        for (int i = 0; i < 3; i++) out[i] = bow[i0 * 7 + i] + (bow[i1 * 7 + i] - bow[i0 * 7 + i]) * a;
        // Columns 3 to 6 are stepped rather than blended, so a flag such as the arrow column
        // switches exactly at a row boundary.
        for (int i = 3; i < 7; i++) out[i] = bow[i0 * 7 + i];
        return true;
    }

    // ----- 重用靜態緩衝區 -----
    private static final float[] ROW = new float[7];

    static void submit(class_4587 ps, class_11659 collector,
                       int light, FrostHand.Anim anim, double lt) {
        // A null anim draws nothing.
        if (anim != null) submit(ps, collector, light, anim.bow, anim.dt, anim.length, anim.loop, lt);
    }

    static void submit(class_4587 ps, class_11659 collector,
                       int light, float[] bow, double dt, double length, boolean loop, double lt) {
        // ROW is one static buffer shared by all calls, so the values needed later are copied into
        // finals here and the callback never reads ROW itself.
        if (!row(bow, dt, length, loop, lt, ROW)) return;

        final float nx = ROW[0], ny = ROW[1], nz = ROW[2];
        // Column 3 acts as an on/off flag, with any value above 0.5 meaning an arrow is nocked.
        final boolean arrow = ROW[3] > 0.5f;

        collector.method_73483(ps, class_12249.method_76000(FrostFp.WHITE),
                (pose, vc) -> {
            // 弓弦：上下弓胎到弦尖
            final float[] nock = {nx, ny, nz};
            // Both halves of the string end at the same nock point, so the string bends there.
            seg(vc, pose, TIP_TOP, nock, STRING_W, STRING_ARGB, light);
            seg(vc, pose, TIP_BOT, nock, STRING_W, STRING_ARGB, light);

            if (arrow) {
                float dx = ARROW_TIP[0] - nx, dy = ARROW_TIP[1] - ny, dz = ARROW_TIP[2] - nz;
                float al = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // This guards the division below when the nock sits on the arrow tip.
                if (al > 0.001f) {
                    // f places the neck HEAD_LEN short of the tip. For a nock at (0,2,2.34), al is
                    // 5 and f is (5-1.6)/5 = 0.68, so the neck lands at z = -1.06. When al is at
                    // most HEAD_LEN, f is 0, the neck equals the nock, and seg skips the
                    // zero-length shaft.
                    float f = Math.max(0f, (al - HEAD_LEN) / al);
                    final float[] neck = {nx + dx * f, ny + dy * f, nz + dz * f};
                    seg(vc, pose, nock, neck, ARROW_W, ARROW_ARGB, light);
                    seg(vc, pose, neck, ARROW_TIP, HEAD_W, HEAD_ARGB, light);
                }
            }
        });
    }

    // ----- 工具 -----
    static void seg(class_4588 vc, class_4587.class_4665 pose,
                    float[] a, float[] b, float w, int argb, int l) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero segment is skipped before it can be normalised by zero.
        if (len < 1e-4f) return;
        dx /= len; dy /= len; dz /= len;
        float px, py, pz;
        // p is d crossed with the X axis, or with the Z axis when d is within about 0.9 of X. This
        // keeps the cross product from collapsing for a nearly parallel axis.
        if (Math.abs(dx) < 0.9f) { px = 0; py = dz; pz = -dy; } else { px = dy; py = -dx; pz = 0; }
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        px /= pl; py /= pl; pz /= pl;
        // q = d × p is already unit length because d and p are perpendicular unit vectors.
        float qx = dy * pz - dz * py, qy = dz * px - dx * pz, qz = dx * py - dy * px;
        float h = w / 2f;
        quad(vc, pose, a, b, px * h, py * h, pz * h, qx, qy, qz, argb, l);
        // The first strip is widened along p and faces q. The second is widened along q and faces
        // p, forming a cross around the segment.
        quad(vc, pose, a, b, qx * h, qy * h, qz * h, px, py, pz, argb, l);
    }

    private static void quad(class_4588 vc, class_4587.class_4665 pose,
                             float[] a, float[] b,
                             float ox, float oy, float oz, float nx, float ny, float nz,
                             int argb, int l) {
        // The second pass lists the same four corners in reverse order with the normal negated, so
        // the strip is also drawn from behind.
        for (int side = 0; side < 2; side++) {
            float s = side == 0 ? 1 : -1;
            v(vc, pose, a[0] - ox, a[1] - oy, a[2] - oz, 0, 0, nx * s, ny * s, nz * s, argb, l);
            if (side == 0) {
                v(vc, pose, a[0] + ox, a[1] + oy, a[2] + oz, 1, 0, nx, ny, nz, argb, l);
                v(vc, pose, b[0] + ox, b[1] + oy, b[2] + oz, 1, 1, nx, ny, nz, argb, l);
                v(vc, pose, b[0] - ox, b[1] - oy, b[2] - oz, 0, 1, nx, ny, nz, argb, l);
            } else {
                v(vc, pose, b[0] - ox, b[1] - oy, b[2] - oz, 0, 1, -nx, -ny, -nz, argb, l);
                v(vc, pose, b[0] + ox, b[1] + oy, b[2] + oz, 1, 1, -nx, -ny, -nz, argb, l);
                v(vc, pose, a[0] + ox, a[1] + oy, a[2] + oz, 1, 0, -nx, -ny, -nz, argb, l);
            }
        }
    }

    private static void v(class_4588 vc, class_4587.class_4665 pose,
                          float x, float y, float z, float u, float w,
                          float nnx, float nny, float nnz, int c, int l) {
        // Emits one vertex with position, colour c, texture coordinates u and w, a fixed
        // class_4608 value, light l and the normal, with pose applied to the position and the
        // normal.
        vc.method_56824(pose, x, y, z).method_39415(c).method_22913(u, w)
          .method_22922(class_4608.field_21444).method_60803(l).method_60831(pose, nnx, nny, nnz);
    }
}
