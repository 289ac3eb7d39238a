/*
 * Defers drawing of nearby UI-type render entries until after a shader pack's pass, and clears
 * water around the viewer on the client while a window code is active. Each frame, beginFrame
 * stores the view, projection and fog. capture then moves matching entries from the render state
 * into pending and records its camera, and renderDeferred draws and empties them. The capture and
 * water steps run only when shadersOn reports a pack in use.
 */
package lorvirio.map;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_10366;
import net.minecraft.class_11286;
import net.minecraft.class_11658;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class EspuiDeferred {
   private static final int FULL_BRIGHT = 15728880;
   /**
    * These are squared radii: 576 is a radius of 24 and 36 a radius of 6, matched against each
    * entry's squared distance in isUiElement.
    */
   private static final double ROOM_RANGE_SQ = 576.0;
   private static final double WINDOW_RANGE_SQ = 36.0;
   /**
    * Filled by capture and emptied by renderDeferred, so the two must run in that order each
    * frame.
    */
   private static final List<class_10017> pending = new ArrayList<>();
   private static class_11286 projection;
   private static class_12075 camera;
   private static final Matrix4f frameView = new Matrix4f();
   private static final Matrix4f frameProjection = new Matrix4f();
   private static GpuBufferSlice frameFog;
   /**
    * These are cached reflection results; irisChecked limits the class lookup to one attempt per
    * process.
    */
   private static boolean irisChecked;
   private static Object irisApi;
   private static Method irisInUse;

   private EspuiDeferred() {
   }

   // Looks up the Iris API reflectively once, so the mod runs without Iris installed.
   public static boolean shadersOn() {
      // irisChecked is set before the lookup, so a missing Iris class is never searched for again
      // and every later call returns false through the null check.
      if (!irisChecked) {
         irisChecked = true;
         try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = api.getMethod("getInstance").invoke(null);
            irisInUse = api.getMethod("isShaderPackInUse");
         } catch (Throwable t) {
            irisApi = null;
         }
      }
      if (irisApi == null) {
         return false;
      }
      // A failing invocation yields false for this call only; the cached handles stay and are
      // tried again on the next call.
      try {
         return (Boolean)irisInUse.invoke(irisApi);
      } catch (Throwable t) {
         return false;
      }
   }

   public static boolean active() {
      // This is true only while some UI code is decoded and a shader pack is in use; capture uses
      // it to decide whether to pull entries.
      return EspuiSignal.code() >= 0 && shadersOn();
   }

   public static boolean forceWaterOverlay() {
      // This is narrower than active, because the code must be at or above EspuiSignal's window
      // threshold.
      return EspuiSignal.windowOpen() && shadersOn();
   }

   // Removes water around the player's eyes (and the camera entity) on the client side.
   public static void tick(class_310 client) {
      if (client.field_1687 != null && client.field_1724 != null) {
         if (!forceWaterOverlay()) {
            return;
         }
         // The sampled height is 0.11111111 below method_23320. Besides its own block, the block
         // above is cleared once the point is 0.85 or more into it, and the block below when it is
         // under 0.5. So y=70.9 clears 70 and 71, while y=70.3 clears 70 and 69.
         double y = client.field_1724.method_23320() - 0.11111111;
         int by = class_3532.method_15357(y);
         int bx = class_3532.method_15357(client.field_1724.method_23317());
         int bz = class_3532.method_15357(client.field_1724.method_23321());
         clearWater(client, new class_2338(bx, by, bz));
         if (y - by >= 0.85) {
            clearWater(client, new class_2338(bx, by + 1, bz));
         }
         if (y - by < 0.5) {
            clearWater(client, new class_2338(bx, by - 1, bz));
         }
         // A separate camera entity has its block cleared too, without the above and below checks.
         class_1297 cam = client.method_1560();
         if (cam != null && cam != client.field_1724) {
            clearWater(client, cam.method_24515());
         }
      }
   }

   private static void clearWater(class_310 client, class_2338 pos) {
      class_2680 state = client.field_1687.method_8320(pos);
      // A state of field_10382 is replaced by field_10124's default state. Any other state keeps
      // its block and only has the field_12508 property switched off, and only when that property
      // is present and true.
      if (state.method_27852(class_2246.field_10382)) {
         client.field_1687.method_8652(pos, class_2246.field_10124.method_9564(), 3);
      } else {
         class_2746 waterlogged = class_2741.field_12508;
         if (state.method_28498(waterlogged) && state.method_11654(waterlogged)) {
            client.field_1687.method_8652(pos, state.method_11657(waterlogged, false), 3);
         }
      }
   }

   public static void beginFrame(Matrix4f viewRotation, Matrix4f projectionMatrix, GpuBufferSlice fog) {
      // Matrix4f.set copies the values into the static matrices, so callers may reuse their own;
      // the fog slice is kept by reference.
      frameView.set(viewRotation);
      frameProjection.set(projectionMatrix);
      frameFog = fog;
   }

   // Pulls UI entities out of the normal render list so they can be drawn after the shader pass.
   public static void capture(class_11658 state) {
      // Cleared first so entries from an earlier frame never carry over, even when the feature is
      // off.
      pending.clear();
      if (!active()) {
         return;
      }
      // The window radius is the tighter one: an entry at squared distance 40 is kept normally but
      // dropped while a window is open.
      double range = EspuiSignal.windowOpen() ? WINDOW_RANGE_SQ : ROOM_RANGE_SQ;
      Iterator<class_10017> it = state.field_61735.iterator();
      while (it.hasNext()) {
         class_10017 s = it.next();
         if (isUiElement(s, range)) {
            // Removing through the iterator keeps the walk valid while deleting from the list
            // being traversed.
            it.remove();
            pending.add(s);
         }
      }
      // The camera is stored only on active frames; renderDeferred subtracts its position from
      // each entry's coordinates.
      camera = state.field_63082;
   }

   /**
    * field_53332 is tested against the squared range first. Entries of type field_62515 then
    * always qualify, while the three other listed types also need field_61820 equal to
    * FULL_BRIGHT.
    */
   private static boolean isUiElement(class_10017 s, double rangeSq) {
      if (s.field_53332 > rangeSq) {
         return false;
      }
      class_1299<?> type = s.field_58171;
      if (type == class_1299.field_62515) {
         return true;
      }
      boolean display = type == class_1299.field_42457 || type == class_1299.field_42456 || type == class_1299.field_42460;
      return display && s.field_61820 == FULL_BRIGHT;
   }

   public static void renderDeferred() {
      // Nothing is drawn until beginFrame has supplied fog and capture has found entries and a
      // camera.
      if (pending.isEmpty() || camera == null || frameFog == null) {
         return;
      }
      class_310 mc = class_310.method_1551();
      class_757 gr = mc.field_1773;
      class_898 dispatcher = mc.method_1561();
      try {
         // The projection holder is created once and reused across frames.
         if (projection == null) {
            projection = new class_11286("lorvirio espui");
         }
         RenderSystem.setProjectionMatrix(projection.method_71123(frameProjection), class_10366.field_54953);
         // Clearing depth to 1.0 keeps depth left by the earlier pass from hiding these entries.
         RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(mc.method_1522().method_30278(), 1.0);
         Matrix4fStack modelView = RenderSystem.getModelViewStack();
         // This push is matched by popMatrix after drawing, and frameView is multiplied in between
         // so entries use the stored view.
         modelView.pushMatrix();
         modelView.mul(frameView);
         RenderSystem.setShaderFog(frameFog);
         gr.method_71114().method_71034(class_308.class_11274.field_60025);
         class_4587 pose = new class_4587();
         class_243 cam = camera.field_63078;
         // Offsets are each entry's position minus the camera's field_63078. For example, an entry
         // at x=105 with the camera at x=100 is passed 5.
         for (class_10017 s : pending) {
            dispatcher.method_72976(
               s, camera, s.field_53325 - cam.field_1352, s.field_53326 - cam.field_1351, s.field_53327 - cam.field_1350, pose, gr.method_72910()
            );
         }
         gr.method_72911().method_73002();
         mc.method_22940().method_23000().method_22993();
         modelView.popMatrix();
      } finally {
         // Emptied even if drawing throws, so stale entries are never drawn in a later frame.
         pending.clear();
      }
   }
}
