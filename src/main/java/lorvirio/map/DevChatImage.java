/*
 * Stages a chat-image screenshot on fixed ticks. At tick 60 it posts two chat lines and registers
 * images from the chatimg-test folder with ChatImages. It then shoots with chat closed at 120 and
 * opens a chat screen at 130. At 140 it moves the cursor onto the thumbnail in both GLFW and the
 * mouse handler, shoots again at 170 and clears the screen at 180.
 */
package lorvirio.map;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;

/**
 * 聊天圖片截圖場景：從 chatimg-test 目錄讀本機測試圖，插入 [Discord] 單圖與 [公告] 組圖訊息，
 * 再自動開關聊天（構造 ChatScreen，當真有人按 T）。兩次截圖命名固定：關聊一張、開聊一張。
 */
final class DevChatImage {
    /**
     * Never reset, so the sequence runs once per launch.
     */
    private static int devTicks;

    private DevChatImage() {}

    static void devTick(class_310 client) {
        devTicks++;
        client.field_1690.field_1837 = false;  // 不隱藏 HUD，截圖要看得到
        if (devTicks == 60) {
            // 本機 file 圖（toURI 出 file: 路徑），不走網路。
            // 兩則訊息分型：[Discord] 單圖 add，[公告] 組圖 addGroup。
            client.field_1690.method_42474().method_41748(2);
            client.method_15993();  // 改 guiScale 要重算尺寸才重排佈局
            File dir = new File(client.field_1697, "chatimg-test");
            // listFiles returns null for a missing or unreadable folder; in that case the step is
            // skipped, but the later ticks still shoot and open chat.
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                FpMapClient.LOG.warn("[devchatimg] {} 沒有測試圖", dir);
                return;
            }
            // Sorting by path makes files[0] and the group order deterministic.
            Arrays.sort(files);
            client.field_1705.method_1743().method_1812(
                class_2561.method_43470(
                    "[Discord] 測試員 » " + files[0].getName()));
            ChatImages.add(files[0].toURI().toString(), 0, 0);
            client.field_1705.method_1743().method_1812(
                class_2561.method_43470(
                    "[公告] 同一封包 " + files.length + " 張"));
            // The group holds every file, including the one already posted alone, with one {0, 0}
            // pair per file so both lists have equal length.
            ChatImages.addGroup(
                Arrays.stream(files).map(f -> f.toURI().toString()).toList(),
                Arrays.stream(files).map(f -> new int[] {0, 0}).toList());
        } else if (devTicks == 120) {
            shot(client, "devchatimg_closed.png");   // 關聊
        } else if (devTicks == 130) {
            client.method_1507(new class_408("", false));
        } else if (devTicks == 140) {
            // 把游標移到縮圖範圍 (20, h-40-20)：GLFW 游標與滑鼠處理器的 xpos/ypos（反射）一起改。
            class_1041 w = client.method_22683();
            // 視窗像素 ÷ gui 像素
            double sx = (double) w.method_4480() / w.method_4486();
            double sy = (double) w.method_4507() / w.method_4502();
            GLFW.glfwSetCursorPos(
                w.method_4490(), 20 * sx, (w.method_4502() - 40 - 20) * sy);
            try {
                // The mouse handler keeps its own coordinates, so they are set to the same
                // window-pixel values as the GLFW cursor.
                for (String f : new String[] {"xpos", "ypos"}) {
                    Field field =
                        client.field_1729.getClass().getDeclaredField(f);
                    field.setAccessible(true);
                    field.setDouble(client.field_1729,
                        f.equals("xpos") ? 20 * sx : (w.method_4502() - 40 - 20) * sy);
                }
            } catch (ReflectiveOperationException e) {
                // A failure only logs, and the open-chat screenshot is still taken.
                FpMapClient.LOG.warn("[devchatimg] 改不了滑鼠座標：{}", e.toString());
            }
        } else if (devTicks == 170) {
            shot(client, "devchatimg_open.png");     // 開聊
        } else if (devTicks == 180) {
            client.method_1507(null);
        }
    }

    private static void shot(class_310 client, String name) {
        class_318.method_22690(
            client.field_1697, name, client.method_1522(), 1,
            msg -> FpMapClient.LOG.info("[devchatimg] {}", msg.getString()));
    }
}
