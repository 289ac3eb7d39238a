/*
 * Draws a soft shadow that sits flat on the ground under each qualifying player after entities
 * render, turned to the body yaw, plus two footprint quads when the player is nearly still and
 * close to the ground. register hooks draw into the entity render event. For each player, draw
 * asks groundY for the surface height, fades and shrinks the shadow by height and camera distance,
 * and emits textured quads through quad and v. One mutable block position is reused by groundY and
 * vanillaShadowHere, so each call overwrites its coordinates.
 */
package lorvirio.map;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 接觸陰影：在玩家腳下畫一片貼地、跟著身體朝向旋轉的柔和陰影，
 * 站著不動時另加左右兩個腳印陰影。
 */
public final class ContactShadow {
    private ContactShadow() {}

    private static final class_2960 TEX = class_2960.method_60655("lorvirio", "textures/misc/contact_shadow.png");
    private static final class_1921 TYPE = class_12249.method_76010(TEX);

    // 超過這個距離不畫，最後 16 格逐漸淡出
    private static final double MAX_DIST = 64.0;
    // 往下找地面的最大深度；離地更高就不畫
    private static final double MAX_DROP = 2.0;

    // 身體陰影：寬、深、濃度
    private static final float BODY_W = 1.0f;
    private static final float BODY_D = 0.86f;
    private static final float BODY_A = 0.55f;

    // 腳印陰影：左右偏移、寬、深、濃度
    private static final float FOOT_X = 0.12f;
    private static final float FOOT_W = 0.30f;
    private static final float FOOT_D = 0.40f;
    private static final float FOOT_A = 0.30f;

    // 原版實體陰影也畫在同一處時，身體陰影壓淡到這個比例
    private static final float VANILLA_BODY_MUL = 0.30f;
    /**
     * Light value handed to every vertex, so the quads keep the full brightness the name states
     * whatever light the ground has.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(ContactShadow::draw);
    }

    private static void draw(WorldRenderContext ctx) {
        if (!FpMapClient.config().contactShadow) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        class_4587 stack = ctx.matrices();
        class_4597 consumers = ctx.consumers();
        if (stack == null || consumers == null) return;
        float tick = mc.method_61966().method_60637(false);
        class_243 cam = mc.field_1773.method_19418().method_71156();
        // 第一人稱時不畫鏡頭實體自己的陰影
        boolean firstPerson = mc.field_1690.method_31044().method_31034();
        // 原版實體陰影開著且沒有光影時，兩者會疊在一起
        boolean vanillaShadow = mc.field_1690.method_42435().method_41753()
                && !EspuiDeferred.shadersOn();
        // The buffer is requested only when the first shadow passes every filter, so a frame with
        // no shadows never asks the consumers for it.
        class_4588 vc = null;
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (class_742 p : mc.field_1687.method_18456()) {
            // Players in any of these states get no shadow; the last test skips the camera entity
            // only in first person.
            if (p.method_31481() || p.method_7325() || p.method_5767() || p.method_5765()
                    || p.method_5799() || p.method_5869() || p.method_6113() || p.method_6128()
                    || p.method_5681() || (firstPerson && p == mc.method_1560())) continue;
            class_243 at = p.method_30950(tick);
            if (at.method_1025(cam) > 4096) continue;  // 64 格外不畫，省掉地面掃描
            double ground = groundY(mc, p, at, pos);
            if (Double.isNaN(ground)) continue;  // 找不到地面，或腳下是液體
            // groundY accepts surfaces up to 0.05 above the feet, so drop can come out slightly
            // negative and is clamped to 0.
            double drop = Math.max(0.0, at.field_1351 - ground);
            if (drop > MAX_DROP) continue;
            // Example: a drop of 1.0 gives k = 0.5, so alpha 0.25 and scale 0.825 of method_55693;
            // at drop 0 both factors are 1.
            float k = (float) (1.0 - drop / MAX_DROP);  // 離地越高淡得越快、縮得越小
            float a = k * k;
            float scale = p.method_55693() * (0.65f + 0.35f * k);
            // Distance fade over the last 16 blocks: at 48 blocks the factor is 1, at 56 it is
            // 0.5, at 64 it is 0.
            a *= (float) class_3532.method_15350((MAX_DIST - Math.sqrt(at.method_1025(cam))) / 16.0, 0.0, 1.0);
            if (a <= 0.01f) continue;
            float bodyMul = (vanillaShadow && vanillaShadowHere(mc, at, ground, pos)) ? VANILLA_BODY_MUL : 1.0f;
            if (vc == null) vc = consumers.method_73477(TYPE);
            // Body yaw interpolated by tick and converted from degrees to radians.
            float yaw = class_3532.method_17821(tick, p.field_6220, p.field_6283) * 0.017453292f;
            // right = (cos, sin) and fwd = (-sin, cos) are perpendicular unit vectors in the XZ
            // plane that orient every quad.
            float rightX = class_3532.method_15362(yaw), rightZ = class_3532.method_15374(yaw);
            float fwdX = -class_3532.method_15374(yaw), fwdZ = class_3532.method_15362(yaw);

            // Coordinates are camera-relative; the 0.002 lift keeps the quad just above the top
            // face instead of coplanar with it.
            float x = (float) (at.field_1352 - cam.field_1352), y = (float) (ground - cam.field_1351) + 0.002f, z = (float) (at.field_1350 - cam.field_1350);
            Matrix4f m = stack.method_23760().method_23761();
            quad(vc, m, x, y, z, rightX, rightZ, fwdX, fwdZ, BODY_W * 0.5f * scale, BODY_D * 0.5f * scale, BODY_A * a * bodyMul);
            // 腳印只在站著不動、幾乎貼地時出現
            float still = class_3532.method_15363(1f - p.field_42108.method_48570(tick) * 2.5f, 0f, 1f);
            // MAX_DROP * 0.15 is 0.3, so footprints are full at drop 0, half at 0.15 and gone from
            // 0.3 up.
            float footA = FOOT_A * a * still * (float) class_3532.method_15350(1.0 - drop / (MAX_DROP * 0.15), 0.0, 1.0);
            if (footA > 0.01f) {
                // The two footprints sit on either side of the centre along the right axis, 0.12 ×
                // scale apart from it.
                float off = FOOT_X * scale;
                quad(vc, m, x + rightX * off, y, z + rightZ * off, rightX, rightZ, fwdX, fwdZ,
                        FOOT_W * 0.5f * scale, FOOT_D * 0.5f * scale, footA);
                quad(vc, m, x - rightX * off, y, z - rightZ * off, rightX, rightZ, fwdX, fwdZ,
                        FOOT_W * 0.5f * scale, FOOT_D * 0.5f * scale, footA);
            }
        }
    }

    // 原版陰影是否也會畫在這裡：貼近整格方塊的頂面，且上方不太暗
    private static boolean vanillaShadowHere(class_310 mc, class_243 at, double ground, class_2338.class_2339 pos) {
        // Only applies within 0.5 of the ground.
        if (at.field_1351 - ground > 0.5) return false;
        int below = class_3532.method_15357(ground - 0.01);
        // Example: ground 64.0 gives below = 63 and matches the block top exactly; ground 63.5 is
        // 0.5 off and returns false.
        if (Math.abs(ground - (below + 1)) > 0.02) return false;
        pos.method_10103(class_3532.method_15357(at.field_1352), below, class_3532.method_15357(at.field_1350));
        class_2680 state = mc.field_1687.method_8320(pos);
        if (!state.method_26234(mc.field_1687, pos)) return false;
        // Moves the reused position to the block above the top face and requires its light value
        // to exceed 3.
        pos.method_33098(below + 1);
        return mc.field_1687.method_22339(pos) > 3;
    }

    /** 腳下地面的高度：從腳底往下逐格找碰撞箱頂面；找不到或遇到液體時回傳 NaN。 */
    private static double groundY(class_310 mc, class_742 p, class_243 at, class_2338.class_2339 pos) {
        // When method_24828 is true, the feet height is taken as the ground and no blocks are
        // read.
        if (p.method_24828()) return at.field_1351;
        int x = class_3532.method_15357(at.field_1352), z = class_3532.method_15357(at.field_1350);
        double fracX = at.field_1352 - x, fracZ = at.field_1350 - z;
        int startY = class_3532.method_15357(at.field_1351 + 0.05);
        // Example: feet at 70.3 scan blocks 70 down to 68, three blocks in all.
        int stopY = class_3532.method_15357(at.field_1351 - MAX_DROP - 0.05);
        for (int y = startY; y >= stopY; y--) {
            pos.method_10103(x, y, z);
            class_2680 state = mc.field_1687.method_8320(pos);
            if (!state.method_26227().method_15769()) return Double.NaN;
            if (state.method_26215()) continue;
            class_265 shape = state.method_26220(mc.field_1687, pos);
            if (shape.method_1110()) continue;
            double best = Double.NaN;
            for (class_238 box : shape.method_1090()) {
                // Only boxes whose XZ footprint contains the player's fractional position count.
                if (fracX < box.field_1323 || fracX > box.field_1320 || fracZ < box.field_1321 || fracZ > box.field_1324) continue;
                double h = y + box.field_1325;
                // Keeps the highest box top that is not more than 0.05 above the feet, so a
                // surface above the player is ignored.
                if (h <= at.field_1351 + 0.05 && (Double.isNaN(best) || h > best)) best = h;
            }
            // The first block from the top with a hit wins; lower blocks are not read.
            if (!Double.isNaN(best)) return best;
        }
        return Double.NaN;
    }

    /** 一片水平的陰影四邊形，以 right/fwd 兩軸張開。 */
    private static void quad(class_4588 vc, Matrix4f m, float cx, float cy, float cz,
                             float rightX, float rightZ, float fwdX, float fwdZ, float halfW, float halfD, float alpha) {
        // Alpha goes into the top byte with white RGB; example: 0.55 × 255 truncates to 140,
        // giving 0x8CFFFFFF.
        int c = (int) (class_3532.method_15363(alpha, 0f, 1f) * 255f) << 24 | 0xFFFFFF;
        // Corners run (-w,-d), (-w,+d), (+w,+d), (+w,-d) with matching UV corners, one consistent
        // winding around the centre.
        v(vc, m, cx - rightX * halfW - fwdX * halfD, cy, cz - rightZ * halfW - fwdZ * halfD, c, 0, 0);
        v(vc, m, cx - rightX * halfW + fwdX * halfD, cy, cz - rightZ * halfW + fwdZ * halfD, c, 0, 1);
        v(vc, m, cx + rightX * halfW + fwdX * halfD, cy, cz + rightZ * halfW + fwdZ * halfD, c, 1, 1);
        v(vc, m, cx + rightX * halfW - fwdX * halfD, cy, cz + rightZ * halfW - fwdZ * halfD, c, 1, 0);
    }

    private static void v(class_4588 vc, Matrix4f m, float x, float y, float z, int color, float u, float vv) {
        // The pose matrix is applied here, then the vertex gets the fixed overlay, full light and
        // an upward normal.
        Vector3f p = m.transformPosition(x, y, z, new Vector3f());
        vc.method_23919(p.x(), p.y(), p.z(), color, u, vv, class_4608.field_21444, FULL_BRIGHT, 0f, 1f, 0f);
    }
}
