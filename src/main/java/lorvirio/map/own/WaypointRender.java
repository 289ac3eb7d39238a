/*
 * Draws the first server-tracked marker in two places: a vertical beam in the world after
 * entities, and a centred label near the top of the HUD after the crosshair. Both callbacks call
 * target() on every frame, so drawing stops as soon as no marker is tracked. The beam is hidden
 * close to the player and fades in over a distance band; when the marker is far off, the beam is
 * pulled in to the edge of a radius around the camera. The label shows the name, an arrow relative
 * to the player's yaw and the 3D distance.
 */
package lorvirio.map.own;

import lorvirio.map.FpMapClient;
import lorvirio.map.MarkerData;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_9779;

/**
 * 追蹤中路標的「世界內繪製」：
 * <ul>
 *   <li>目標光柱：標記位置往上長的彩色光束（外層光暈 + 實心 + 白芯）。</li>
 *   <li>遠距標籤：畫面上方顯示路標名稱、方向箭頭與距離。</li>
 * </ul>
 */
final class WaypointRender {
    private WaypointRender() {}

    /** 全白貼圖，只借其顏色。 */
    private static final class_2960 WHITE = class_2960.method_60655(
            "lorvirio", "textures/misc/white.png");
    private static final double HEIGHT = 64.0;    // 光柱高度（格）
    private static final double CORE = 0.4;       // 實心寬度
    private static final double GLOW = 1.6;       // 外層光暈寬度
    private static final double FADE_START = 24.0; // 此距離內開始淡出
    private static final double HIDE_WITHIN = 6.0; // 此距離內不畫
    /**
     * Eight 45-degree steps going clockwise from straight ahead; arrow() indexes into this.
     */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /** 註冊光柱（世界事件）與遠距標籤（準心後的 HUD 元件）。 */
    static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(WaypointRender::drawBeams);
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR,
                class_2960.method_60655("lorvirio_map", "waypoint_label"),
                WaypointRender::drawLabel);
    }

    /** 光柱目標：伺服器追蹤的標記。 */
    static MarkerData target() {
        // Returns the first tracked marker in store order, or null when none is tracked.
        for (MarkerData m : FpMapClient.store().all()) {
            if (Waypoints.serverTracked(m.id())) return m;
        }
        return null;
    }

    /** 標記的世界 Y：未知海拔的標記用玩家腳下 4 格，已知照原值。 */
    private static double baseY(MarkerData m, double playerY) {
        Waypoints.Extra e = Waypoints.extra(m.id());
        return e != null && e.yUnknown() ? playerY - 4.0 : m.y();
    }

    private static void drawBeams(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1724.method_7325()) return;
        if (Waypoints.tutorialLocked()) return; // 新手教學期間不畫
        MarkerData m = target();
        if (m == null) return;
        class_4587 ps = ctx.matrices();
        class_4597 buffers = ctx.consumers();
        if (ps == null || buffers == null) return;

        class_243 cam = mc.field_1773.method_19418().method_71156();
        // Adding 0.5 aims at the middle of the marker's block column.
        double tx = m.x() + 0.5, tz = m.z() + 0.5, ty = baseY(m, mc.field_1724.method_23318());
        // 近身隱藏：離標記此距離內不畫
        double dist = Math.sqrt(class_3532.method_33723(tx - mc.field_1724.method_23317())
                + class_3532.method_33723(ty - mc.field_1724.method_23318())
                + class_3532.method_33723(tz - mc.field_1724.method_23321()));
        if (dist < HIDE_WITHIN) return;
        // At 15 blocks alpha = (15 - 6) / (24 - 6) = 0.5; at 7 blocks the ratio would be 0.056 and
        // is raised to 0.15; from 24 blocks on it is 1.
        double alpha = dist >= FADE_START ? 1.0
                : class_3532.method_15350((dist - HIDE_WITHIN) / (FADE_START - HIDE_WITHIN), 0.15, 1.0);
        // 夾在可視半徑內：指方向不指精確距離
        double radius = Math.max(16, mc.field_1690.method_38521() * 16 - 12);
        double hx = tx - cam.field_1352, hz = tz - cam.field_1350, hd = Math.hypot(hx, hz);
        // Horizontal distance is measured from the camera; past the radius the beam moves along
        // the same bearing to the radius edge.
        if (hd > radius) {
            tx = cam.field_1352 + hx / hd * radius;
            tz = cam.field_1350 + hz / hd * radius;
            ty = mc.field_1724.method_23318() - 4; // 光柱根壓在玩家腳下
            alpha = 1.0; // 被夾到邊緣 = 超遠距，全量亮
        }

        Waypoints.Extra e = Waypoints.extra(m.id());
        // A marker with no extra data uses colour index 0.
        int rgb = Waypoints.COLOR_RGB[e == null ? 0 : e.color()];
        class_4588 vc = buffers.method_73477(class_12249.method_75988(WHITE, true));
        // The push and pop keep the translation local to this beam.
        ps.method_22903();
        ps.method_22904(tx - cam.field_1352, ty - cam.field_1351, tz - cam.field_1350); // 光柱根在標記中點往上長
        class_4587.class_4665 pose = ps.method_23760();
        float y0 = 0f, y1 = (float) HEIGHT;
        // Three layers are drawn from widest to narrowest; the white core is shorter and reaches
        // 60% of the height.
        cross(vc, pose, (float) (GLOW / 2), y0, y1, rgb, (float) (0.22 * alpha)); // 外層光暈
        cross(vc, pose, (float) (CORE / 2), y0, y1, rgb, (float) (0.85 * alpha));  // 顏色實心
        cross(vc, pose, (float) (CORE / 4), y0, y1 * 0.6f, 0xffffff, (float) (0.35 * alpha)); // 中央細白芯
        ps.method_22909();
    }

    /** 沿 X、Z 各長一道帶垂直漸層的雙面長方形。 */
    private static void cross(class_4588 vc, class_4587.class_4665 pose, float h,
                              float y0, float y1, int rgb, float alpha) {
        quad(vc, pose, -h, 0, h, 0, y0, y1, rgb, alpha); // 東西走向
        quad(vc, pose, 0, -h, 0, h, y0, y1, rgb, alpha); // 南北走向
    }

    /** 一道 (x0,z0)→(x1,z1) 方向、底端 alpha 為 {@code alpha} → 頂端透明的雙面長方形。 */
    private static void quad(class_4588 vc, class_4587.class_4665 pose,
                             float x0, float z0, float x1, float z1,
                             float y0, float y1, int rgb, float alpha) {
        // Layers that would be almost invisible are skipped entirely.
        if (alpha <= 0.003f) return;
        // Alpha 0.85 puts (int) 216.75 = 216 into the top byte of the bottom colour; the top
        // colour has alpha 0, so each layer fades out upward.
        int bottom = (class_3532.method_15340((int) (alpha * 255), 0, 255) << 24) | (rgb & 0xffffff);
        int top = rgb & 0xffffff;
        float[][] p = {{x0, y0, z0}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z0}};
        int[] c = {bottom, bottom, top, top};
        for (int i = 0; i < 4; i++) v(vc, pose, p[i], c[i]);          // 正面
        // The same four corners in reverse winding form the back face, so the quad shows from both
        // sides.
        for (int i = 3; i >= 0; i--) v(vc, pose, p[i], c[i]);         // 背面（反繞 = 雙面）
    }

    /**
     * Each vertex samples UV (0.5, 0.5) of the white texture, carries the given ARGB colour and a
     * fixed light value, and has an upward normal.
     */
    private static void v(class_4588 vc, class_4587.class_4665 pose, float[] p, int col) {
        vc.method_56824(pose, p[0], p[1], p[2]).method_39415(col).method_22913(0.5f, 0.5f)
                .method_22922(class_4608.field_21444).method_60803(15728880)
                .method_60831(pose, 0, 1, 0);
    }

    /** 遠距標籤：畫面上方置中顯示名稱、方向箭頭與距離。 */
    private static void drawLabel(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // Drawing needs a player, a false field_1842 flag on the options and a null field_1755.
        if (mc.field_1724 == null || mc.field_1690.field_1842 || mc.field_1755 != null) return;
        MarkerData m = target();
        if (m == null) return;
        double tx = m.x() + 0.5, tz = m.z() + 0.5;
        double dx = tx - mc.field_1724.method_23317(), dz = tz - mc.field_1724.method_23321();
        double ty = baseY(m, mc.field_1724.method_23318());
        // Distance is 3D and uses the same base height as the beam, so a marker of unknown height
        // always adds 4 blocks of vertical offset; 3 blocks away horizontally then reads as 5.
        double dist = Math.sqrt(dx * dx + dz * dz + class_3532.method_33723(ty - mc.field_1724.method_23318()));
        String name = m.label() != null && !m.label().isEmpty() ? m.label() : m.kindName();
        Waypoints.Extra e = Waypoints.extra(m.id());
        if (e != null && e.rally()) name = "集合點・" + name;
        String arrow = arrow(mc.field_1724.method_36454(), dx, dz); // 距離字串旁指向小箭頭
        // The value is rounded and grouped, so 12345.6 becomes "12,346 格".
        String distText = String.format(Locale.ROOT, "%,d", Math.round(dist)) + " 格";
        class_327 font = mc.field_1772;
        final float as = 1.5f; // 箭頭放大倍率
        int aw = Math.round(font.method_1727(arrow) * as);
        // The total width is the name, a 10 px gap, the scaled arrow, a 3 px gap and the distance;
        // it is used to centre the whole row.
        int w = font.method_1727(name) + 10 + aw + 3 + font.method_1727(distText);
        int x = g.method_51421() / 2 - w / 2;
        int y = 22;
        int rgb = Waypoints.COLOR_RGB[e == null ? 0 : e.color()];
        // The background extends 6 px to each side and 4 px above the text, and it is 16 px tall.
        FpUi.round(g, x - 6, y - 4, w + 12, 16, 2, 0xb01a120c);
        g.method_25294(x - 6, y - 4, x - 4, y + 12, 0xff000000 | rgb); // 標記色條
        g.method_51433(font, name, x, y, 0xff000000 | rgb, false);
        int ax = x + font.method_1727(name) + 10;
        g.method_51448().pushMatrix();
        // Moving up by 2 keeps the 1.5× arrow level with the text beside it.
        g.method_51448().translate(ax, y - 2);
        g.method_51448().scale(as, as);
        g.method_51433(font, arrow, 0, 0, 0xff7fe0ff, false); // 方向箭頭
        g.method_51448().popMatrix();
        g.method_51433(font, distText, ax + aw + 3, y, 0xff7fe0ff, false);
    }

    /**
     * 相對玩家朝向的方向箭頭：MC yaw 0 = 南、90 = 西。箭頭跟著視角轉、指向標記所在方位。
     */
    static String arrow(float yaw, double dx, double dz) {
        // A marker straight above or below the player gets the up arrow.
        if (Math.abs(dx) < 1e-9 && Math.abs(dz) < 1e-9) return ARROWS[0];
        double bearing = Math.toDegrees(Math.atan2(-dx, dz)); // 與 yaw 同制：南 0 / 西 90 / 北 180 / 東 -90
        // Facing south (yaw 0) with the marker due east gives bearing -90, so rel / 45 rounds to
        // -2 and floorMod turns that into index 6, "←".
        double rel = class_3532.method_15338(bearing - yaw);
        return ARROWS[Math.floorMod((int) Math.round(rel / 45), 8)];
    }
}
