/*
 * Maps a world time value, or DevEspui.forcedCode when that is non-negative, to a UI code from 0
 * to 863, or -1 when there is none.
 */
package lorvirio.map;

import net.minecraft.class_310;
import net.minecraft.class_638;

public final class EspuiSignal {
   private static final int BASE = 64;
   private static final int BUCKET = 24;
   private static final int DIRS = 16;
   private static final int SENS_LEVELS = 27;
   private static final int MODES = 2;
   /**
    * CODES equals DIRS * SENS_LEVELS * MODES (16 * 27 * 2 = 864), and WINDOW_FROM is half of it.
    */
   private static final int CODES = 864;
   private static final int WINDOW_FROM = 432;

   private EspuiSignal() {
   }

   // Decodes a UI state code from a negative world time value; -1 when no code is present.
   public static int code() {
      if (DevEspui.forcedCode >= 0) {
         return DevEspui.forcedCode;
      }
      class_638 level = class_310.method_1551().field_1687;
      if (level == null) {
         return -1;
      }
      long t = level.method_75260();
      if (t >= 0L) {
         return -1;
      }
      // Each code covers 24 consecutive values of -t starting at 64. t=-64 gives 0, t=-10432 gives
      // (10432-64)/24=432, the first window code, and any -t above 20799 gives -1.
      long code = (-t - BASE) / BUCKET;
      return -t >= BASE && code < CODES ? (int)code : -1;
   }

   public static boolean windowOpen() {
      return code() >= WINDOW_FROM;
   }
}
