/*
 * Checks a model part's pose and a transform matrix for NaN, infinity or extreme values before
 * drawing. part resets a bad pose in place and returns true. matrix only reports and leaves the
 * matrix unchanged, and finite checks a range of a float array. part and matrix share one static
 * flag, so only the first problem they find in a run is logged.
 */
package lorvirio.map;

import net.minecraft.class_630;

import org.joml.Matrix4f;

/**
 * 零件姿態/矩陣護欄：把非有限值（NaN/Inf）與極端值擋下，不送進繪製。
 *
 * <p>只在明確出界時介入（回退到原始姿態或跳過那一幀），一般姿態照常繪製。
 * 警告只記第一次。</p>
 */
public final class PoseGuard {
    /** 任一軸平移（以及旋轉）超過這個量就視為異常。 */
    private static final float MAX_POS = 64.0f;
    /** 縮放超過這倍就視為異常。 */
    private static final float MAX_SCALE = 8.0f;
    /** 矩陣軸長達到這個就視為異常。 */
    private static final float MAX_AXIS = 64.0f;
    private static boolean warned;

    private PoseGuard() {
    }

    /**
     * 檢查零件姿態是否健全；若出界，重設成原始姿態並清掉彎摺狀態。
     *
     * @param part 被查的零件
     * @param name 零件名稱（僅供警告訊息）
     * @return false 表示姿態健全；true 表示姿態出界、已回退
     */
    public static boolean part(class_630 part, String name) {
        // All nine values must be finite. Position and rotation use the 64 bound and scale uses 8,
        // so a scale of 9 or a rotation of -70 triggers the reset.
        if (okPos(part.field_3657) && okPos(part.field_3656) && okPos(part.field_3655)
                && okRot(part.field_3654) && okRot(part.field_3675) && okRot(part.field_3674)
                && okScale(part.field_37938) && okScale(part.field_37939) && okScale(part.field_37940)) {
            return false;
        }
        warn("零件 " + name + " 姿態異常 pos=(" + part.field_3657 + "," + part.field_3656 + "," + part.field_3655
                + ") rot=(" + part.field_3654 + "," + part.field_3675 + "," + part.field_3674
                + ") scale=(" + part.field_37938 + "," + part.field_37939 + "," + part.field_37940 + ")，已回原始姿態");
        part.method_41923();
        BendPart.reset(part);
        return true;
    }

    /**
     * 檢查矩陣是否全為有限值，且三軸長度都在 1e-6 與 {@link #MAX_AXIS} 之間。矩陣本身不會被改。
     *
     * @param m    要檢查的轉換矩陣
     * @param what 呼叫端描述（僅供警告訊息）
     * @return true 表示矩陣健全；false 表示異常，呼叫端這一幀不該畫
     */
    public static boolean matrix(Matrix4f m, String what) {
        boolean ok = m.isFinite();
        if (ok) {
            // Each length comes from one index group, m0x, m1x or m2x, one per basis axis. A
            // uniform scale of 2 gives lengths of 2 and passes; a scale of 0 fails the 1e-6 floor.
            float ax = len(m.m00(), m.m01(), m.m02());
            float ay = len(m.m10(), m.m11(), m.m12());
            float az = len(m.m20(), m.m21(), m.m22());
            ok = ax < MAX_AXIS && ay < MAX_AXIS && az < MAX_AXIS
                    && ax > 1e-6f && ay > 1e-6f && az > 1e-6f;
        }
        if (!ok) {
            warn(what + " 矩陣異常 " + m + "，這一幀不畫");
        }
        return ok;
    }

    /**
     * 檢查浮點陣列區段 {@code [from, to)} 是否全部有限（無 NaN/Inf），且長度足夠。
     *
     * @param f    要查的陣列（可為 null）
     * @param from 起始索引（含）
     * @param to   結束索引（不含）；需 &lt;= f.length
     * @return true 表示區段內全為有限值且長度足夠；否則 false
     */
    public static boolean finite(float[] f, int from, int to) {
        // A null array or a to past the end returns false instead of throwing.
        if (f == null || to > f.length) {
            return false;
        }
        for (int i = from; i < to; i++) {
            if (!Float.isFinite(f[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean okPos(float v) {
        return Float.isFinite(v) && Math.abs(v) <= MAX_POS;
    }

    private static boolean okRot(float v) {
        return Float.isFinite(v) && Math.abs(v) <= MAX_POS;
    }

    private static boolean okScale(float v) {
        return Float.isFinite(v) && Math.abs(v) <= MAX_SCALE;
    }

    private static float len(float a, float b, float c) {
        return (float) Math.sqrt(a * a + b * b + c * c);
    }

    private static void warn(String msg) {
        // Once set, the flag stays set for the run, so later problems are still handled but no
        // longer logged.
        if (warned) {
            return;
        }
        warned = true;
        FpMapClient.LOG.warn("[lorvirio] PoseGuard：" + msg);
    }
}
