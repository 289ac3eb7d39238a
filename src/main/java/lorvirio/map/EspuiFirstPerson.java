/*
 * Keeps the perspective at class_5498.field_26664 on every tick that a UI code is present. It
 * remembers in saved the perspective seen on the first such tick and puts it back once the code
 * disappears.
 */
package lorvirio.map;

import net.minecraft.class_310;
import net.minecraft.class_5498;

public final class EspuiFirstPerson {
   private static class_5498 saved;

   private EspuiFirstPerson() {
   }

   // Forces first person while the UI is open and restores the previous perspective afterwards.
   public static void tick(class_310 client) {
      boolean open = client.field_1687 != null && EspuiSignal.code() >= 0;
      class_5498 current = client.field_1690.method_31044();
      if (open) {
         // Only the first open tick records saved, so the forced value never overwrites it.
         if (saved == null) {
            saved = current;
         }
         if (current != class_5498.field_26664) {
            set(client, class_5498.field_26664);
         }
      } else if (saved != null) {
         class_5498 restore = saved;
         saved = null;
         // saved is cleared before this check, so restoration is tried once. It is skipped if no
         // level remains, if the perspective is no longer field_26664, or if nothing changed.
         if (client.field_1687 != null && current == class_5498.field_26664 && restore != current) {
            set(client, restore);
         }
      }
   }

   private static void set(class_310 client, class_5498 type) {
      client.field_1690.method_31043(type);
      client.field_1769.method_3292();
   }
}
