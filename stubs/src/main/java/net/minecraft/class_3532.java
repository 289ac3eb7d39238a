// Stand-in for Minecraft 1.21.10's Mth (intermediary class_3532): not the real thing.
package net.minecraft;

/** Vanilla's formulas, including the sine table and the fast atan2. */
public class class_3532 {
    private static final float[] SIN = new float[65536];
    private static final double FRAC_BIAS = Double.longBitsToDouble(4805340802404319232L);
    private static final double[] ASIN_TAB = new double[257], COS_TAB = new double[257];

    static {
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
        for (int i = 0; i < 257; i++) {
            double a = Math.asin(i / 256.0);
            COS_TAB[i] = Math.cos(a);
            ASIN_TAB[i] = a;
        }
    }

    /** sin */
    public static float method_15374(double v) { return SIN[(int) ((long) (v * 10430.378350470453) & 65535L)]; }
    /** cos */
    public static float method_15362(double v) { return SIN[(int) ((long) (v * 10430.378350470453 + 16384.0) & 65535L)]; }

    /** floor */
    public static int method_15357(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    /** ceil */
    public static int method_15384(double v) { int i = (int) v; return v > i ? i + 1 : i; }

    /** clamp(int) */
    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** clamp(float) */
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp(double) */
    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** wrapDegrees(float) */
    public static float method_15393(float v) {
        float f = v % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
    /** wrapDegrees(double) */
    public static double method_15338(double v) {
        double d = v % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** lerp(float) */
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
    /** lerp(double) */
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
    /** rotLerp */
    public static float method_17821(float delta, float start, float end) { return start + delta * method_15393(end - start); }

    /** square(double) */
    public static double method_33723(double v) { return v * v; }

    /** atan2(y, x): vanilla's table approximation. */
    public static double method_15349(double y, double x) {
        double d = x * x + y * y;
        if (Double.isNaN(d)) return Double.NaN;
        boolean negY = y < 0.0;
        if (negY) y = -y;
        boolean negX = x < 0.0;
        if (negX) x = -x;
        boolean swap = y > x;
        if (swap) { double t = x; x = y; y = t; }
        double inv = fastInvSqrt(d);
        x *= inv;
        y *= inv;
        double f = FRAC_BIAS + y;
        int i = (int) Double.doubleToRawLongBits(f);
        double k = y * COS_TAB[i] - x * (f - FRAC_BIAS);
        double r = ASIN_TAB[i] + (6.0 + k * k) * k * 0.16666666666666666;
        if (swap) r = Math.PI / 2 - r;
        if (negX) r = Math.PI - r;
        if (negY) r = -r;
        return r;
    }

    private static double fastInvSqrt(double d) {
        double half = 0.5 * d;
        d = Double.longBitsToDouble(6910469410427058090L - (Double.doubleToRawLongBits(d) >> 1));
        return d * (1.5 - half * d * d);
    }
}
