/*
 * Intercepts ESC presses while a UI code is active and sends an empty client-to-server payload
 * instead, letting a quick second press reach the game. register must run before any send, since
 * it registers the payload type and codec with Fabric's payload registry. onKey returns true only
 * when it sent the payload.
 */
package lorvirio.map;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import org.lwjgl.glfw.GLFW;

public final class EspuiEscKey {
   private static final long REPEAT_PASS_MS = 1500L;
   /**
    * lastSent is zero both initially and after a pass-through, so the next press after either
    * always sends.
    */
   private static long lastSent;

   private EspuiEscKey() {
   }

   public static void register() {
      PayloadTypeRegistry.playC2S().register(EspuiEscKey.EscPayload.TYPE, EspuiEscKey.EscPayload.CODEC);
   }

   // Sends ESC to the server instead of opening the menu; a second press within REPEAT_PASS_MS passes through.
   public static boolean onKey(int key, int action) {
      // Only an ESC press is considered, and only with no screen open and a
      // player present.
      if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
         class_310 mc = class_310.method_1551();
         if (mc.field_1755 == null && mc.field_1724 != null && mc.method_18506() == null) {
            // Without a code, or when the server cannot receive the payload, the key is left
            // alone.
            if (EspuiSignal.code() >= 0 && ClientPlayNetworking.canSend(EspuiEscKey.EscPayload.TYPE)) {
               long now = System.currentTimeMillis();
               // Example: a send at 10000 ms and a press at 10800 ms (800 < 1500) passes through
               // and resets lastSent, so a third press at 11000 ms sends again.
               if (now - lastSent < REPEAT_PASS_MS) {
                  lastSent = 0L;
                  return false;
               } else {
                  lastSent = now;
                  ClientPlayNetworking.send(new EspuiEscKey.EscPayload());
                  return true;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * The payload carries no data. On the wire it writes the three UTF-8 bytes of "esc", and the
    * decoder passes the remaining readable count to method_52994 without looking at the content.
    */
   public record EscPayload() implements class_8710 {
      public static final class_8710.class_9154<EspuiEscKey.EscPayload> TYPE = new class_8710.class_9154(class_2960.method_60655("lorvirio", "esc"));
      private static final byte[] BYTES = "esc".getBytes(StandardCharsets.UTF_8);
      public static final class_9139<class_2540, EspuiEscKey.EscPayload> CODEC = class_9139.method_56437(
         (buf, value) -> buf.method_52983(BYTES), buf -> {
            buf.method_52994(buf.readableBytes());
            return new EspuiEscKey.EscPayload();
         }
      );

      @Override
      public class_8710.class_9154<? extends class_8710> method_56479() {
         return TYPE;
      }
   }
}
