/*
 * Steps through 12 chat-layout screenshots. Tick 40 seeds 60 old messages, and from tick 720 each
 * shot owns a 50-tick window: state is set at offset 0, chat opens at 5, scrolled variants scroll
 * at 15, and the capture happens at 30. The HUD layer from registerHud draws a fake party sized by
 * the teammates field that devTick sets. bottom() feeds both the red line and ChatPartyLimit's
 * hint, so the two coincide.
 */
package lorvirio.map;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;

/**
 * 聊天區域限制截圖場景 {@code FPMAP_DEVCHAT=1}：畫假的自己 HUD、隊伍框與孔底紅線，
 * 依 guiScale×隊伍人數×版型逐格開聊天截圖，全部截完後關遊戲。
 */
final class DevChatLimit {
    /** 環境變數 FPMAP_DEVCHAT=1 時開啟。 */
    static final boolean DEV = "1".equals(System.getenv("FPMAP_DEVCHAT"));
    /** 目前這格是 vanilla 版型時為 true。 */
    static boolean vanilla;
    private static int devTicks;
    /**
     * Written at the start of each shot and read by the HUD layer on every frame.
     */
    private static int teammates;

    private DevChatLimit() {}

    /** 註冊假隊伍 HUD 圖層。 */
    static void registerHud() {
        HudElementRegistry.addLast(
            class_2960.method_60655(
                "lorvirio_map", "devchat_party"),
            (g, delta) -> drawFakeParty(g));
    }

    /** 假隊伍孔底的參考 y：3 人以上間距縮為 33。 */
    private static int bottom(int n) {
        // With no teammates the hole bottom is the 64 reference line.
        if (n <= 0) {
            return 64;
        }
        int pitch = n >= 3 ? 33 : 56;
        // Examples: n = 1, pitch 56 → 64 + 0 + 56 = 120; n = 4, pitch 33 → 64 + 99 + 46 = 209.
        return 64 + (n - 1) * pitch + Math.max(pitch, 46);
    }

    private static void drawFakeParty(class_332 g) {
        // k converts reference units to the current scaled height.
        float k = (float) g.method_51443() / HudScale.refHeight();
        class_327 font = class_310.method_1551().field_1772;
        // 自己 HUD 框＋「自己 HUD」字
        box(g, 2, 2, Math.round(k * 170), Math.round(k * 60), 0xA0305070, 0xFF6FA8DC);
        g.method_25303(font, "自己 HUD", 6, 6, 0xFFFFFFFF);
        int pitch = teammates >= 3 ? 33 : 56;
        for (int i = 0; i < teammates; i++) {
            // Each box spans slot top + 14 to slot top + max(pitch, 46), so the last box ends
            // exactly at bottom(n): for n = 1, top 78 and height 42 end at 120.
            int top = Math.round(k * (64 + i * pitch + 14));
            int h = Math.round(k * (Math.max(pitch, 46) - 14));
            box(g, 2, top, Math.round(k * 128), h, 0xA0306040, 0xFF6FD18A);
            g.method_25303(font, "隊友 " + (i + 1), 6, top + 3, 0xFFFFFFFF);
        }
        int y = Math.round(k * bottom(teammates));
        g.method_25294(0, y, g.method_51421(), y + 1, 0xFFFF4040);  // 孔底線
    }

    private static void box(class_332 g,
                            int x, int y, int w, int h, int fill, int border) {
        // A filled rect plus four one-pixel strips drawn inside its edges.
        g.method_25294(x, y, x + w, y + h, fill);
        g.method_25294(x, y, x + w, y + 1, border);
        g.method_25294(x, y + h - 1, x + w, y + h, border);
        g.method_25294(x, y, x + 1, y + h, border);
        g.method_25294(x + w - 1, y, x + w, y + h, border);
    }
    /** 一格：(隊伍人數, guiScale, 版型)。每格 50 tick，第 30 tick 截圖。 */
    private static final List<Shot> SHOTS = new ArrayList<>();

    private record Shot(int teammates, int guiScale, String kind) {}

    static {
        // 2 scales × 2 party sizes × 2 kinds gives 8 shots, plus 4 controls makes 12.
        for (int s : new int[] {2, 3}) {
            for (int n : new int[] {1, 4}) {
                SHOTS.add(new Shot(n, s, "open"));
                SHOTS.add(new Shot(n, s, "scrolled"));
            }
        }
        // 對照組：vanilla 版型＋閉聊版型。
        SHOTS.add(new Shot(4, 3, "vanilla"));
        SHOTS.add(new Shot(4, 3, "closed"));    // 閉聊：另加 12 行新訊息
        // 窄視窗版型。
        SHOTS.add(new Shot(4, 3, "narrow"));
        SHOTS.add(new Shot(4, 3, "narrowscrolled"));
    }

    static void devTick(class_310 client) {
        devTicks++;
        client.field_1690.field_1837 = false;  // 不隱藏 HUD，截圖才看得到成品
        class_338 chat = client.field_1705.method_1743();
        if (devTicks == 40) {
            for (int i = 1; i <= 60; i++) {
                chat.method_1812(class_2561.method_43470(
                    "§7[測試] §f第 " + i + " 行舊訊息" + (i == 1 ? "（最舊）" : "")));
            }
        }
        // Shot index and offset: tick 770 → idx 1, at 0; tick 1320 → idx 12 = size, which logs
        // completion, and tick 1340 makes the final call.
        int start = 720, per = 50;   // 50 tick/格
        int idx = (devTicks - start) / per, at = (devTicks - start) % per;
        if (devTicks < start || idx >= SHOTS.size()) {
            if (idx == SHOTS.size() && at == 0) {
                FpMapClient.LOG.info("[devchat] 全部截完");
            } else if (idx == SHOTS.size() && at == 20) {
                client.method_1592();
            }
            return;
        }
        Shot shot = SHOTS.get(idx);
        if (at == 0) {
            // Closing any open screen makes each shot start from closed chat.
            if (client.field_1755 != null) {
                client.method_1507(null);
            }
            chat.method_1820();   // 捲動位移歸零
            // 提示線對齊 drawFakeParty 畫的孔底紅線。
            teammates = shot.teammates();
            // The hint uses the same bottom() as the red line.
            ChatPartyLimit.setHint(0, bottom(teammates));
            vanilla = shot.kind().equals("vanilla");
            client.field_1690.method_42474().method_41748(shot.guiScale());
            // The window is not restored; the narrow shots come last in SHOTS.
            if (shot.kind().startsWith("narrow")) {   // 窄版型：縮小視窗
                GLFW.glfwSetWindowSize(
                    client.method_22683().method_4490(), 1059, 996);
            }
            client.method_15993();  // 改 guiScale 要重算尺寸才重排佈局
            // The "closed" shot adds 12 fresh lines and is excluded from opening at offset 5.
            if (shot.kind().equals("closed")) {
                for (int i = 1; i <= 12; i++) {
                    chat.method_1812(class_2561.method_43470(
                        "§e[新訊息] §f沒打開聊天時的第 " + i + " 行"));
                }
            }
        } else if (at == 5 && !shot.kind().equals("closed")) {
            client.method_1507(new class_408("", false));
        } else if (at == 15 && shot.kind().endsWith("scrolled") && client.field_1755 != null) {
            // 在聊天面板區內（左下）滾輪捲兩次。
            double x = client.method_22683().method_4486() / 4.0;
            double y = client.method_22683().method_4502() - 60;
            client.field_1755.method_25401(x, y, 0, 1);
            client.field_1755.method_25401(x, y, 0, 1);
        } else if (at == 30) {
            String name = "devchat_n" + shot.teammates() + "_s" + shot.guiScale()
                + "_" + shot.kind() + ".png";
            // The line count is read before capture and captured into the log callback.
            int lines = chat.method_1813();
            class_318.method_22690(
                client.field_1697, name, client.method_1522(), 1,
                msg -> FpMapClient.LOG.info("[devchat] {}（可視 {} 行）：{}",
                    name, lines, msg.getString()));
        }
    }
}
