// Stand-in for JourneyMap's UIManager, here the whole host side of the JourneyMap stand-in: not the real thing.
package journeymap.client.ui;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.event.EntityRadarUpdateEvent;
import journeymap.api.v2.client.event.FullscreenDisplayEvent;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.event.ClientEventRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_638;

/**
 * The client API handed to plugins (runner: pass {@link #INSTANCE} to the journeymap entrypoints),
 * the overlays shown, the minimap switch, the fullscreen map and the radar.
 */
public final class UIManager implements IClientAPI {
    public static final UIManager INSTANCE = new UIManager();

    /** Host side: the overlays shown, in show order. */
    public final List<MarkerOverlay> shown = new ArrayList<>();
    public boolean minimapEnabled = true;
    /** Screen pixels per block for each Context.UI (by ordinal); the host may change them. */
    public final double[] blockSize = {1.0, 1.0};

    @Override public void show(MarkerOverlay o) { shown.remove(o); shown.add(o); }
    @Override public void remove(MarkerOverlay o) { shown.remove(o); }
    @Override public void removeAll(String modId) { shown.removeIf(o -> o.modId.equals(modId)); }
    @Override public void toggleMinimap(boolean enable) { minimapEnabled = enable; }

    @Override
    public UIState getUIState(Context.UI ui) {
        boolean active = ui == Context.UI.Minimap ? minimapEnabled : class_310.method_1551().field_1755 instanceof Fullscreen;
        return new UIState(ui, active, blockSize[ui.ordinal()]);
    }

    /** Host side (also reached by reflection from the mod): opens the fullscreen map, or returns the open one. */
    public Fullscreen getOrOpenFullscreenMap() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof Fullscreen f) return f;
        Fullscreen f = new Fullscreen();
        mc.method_1507(f);
        return f;
    }

    /** Host side: one radar update for an entity; true when it stays drawn. */
    public boolean radarUpdate(class_1297 entity) {
        EntityRadarUpdateEvent.EntityType type = entity instanceof class_1657 ? EntityRadarUpdateEvent.EntityType.PLAYER
                : entity instanceof class_1569 ? EntityRadarUpdateEvent.EntityType.HOSTILE : EntityRadarUpdateEvent.EntityType.PASSIVE;
        EntityRadarUpdateEvent ev = new EntityRadarUpdateEvent(type, entity);
        ClientEventRegistry.ENTITY_RADAR_UPDATE_EVENT.publish(ev);
        return !ev.getWrappedEntity().isDisabled();
    }

    /** The fullscreen map: centred on the player; add-on buttons top right; overlay labels; hover to listeners. */
    public static final class Fullscreen extends class_437 implements IFullscreen {
        /** Host side: the add-on buttons of the last init. */
        public ThemeButtonDisplay display;
        private final Set<MarkerOverlay> inside = new HashSet<>();

        Fullscreen() { super(class_2561.method_43470("JourneyMap")); }

        @Override public class_437 getScreen() { return this; }

        @Override
        protected void method_25426() {
            display = new ThemeButtonDisplay();
            ClientEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.publish(new FullscreenDisplayEvent.AddonButtonDisplayEvent(this, display));
            int y = 4;
            for (IThemeButton b : display.buttons) {
                int w = field_22793.method_1727(b.label()) + 10;
                method_37063(class_4185.method_46430(class_2561.method_43470(b.label()), btn -> {
                    b.press();
                    btn.method_25355(class_2561.method_43470(b.label()));
                }).method_46434(field_22789 - w - 4, y, w, 16).method_46431());
                y += 18;
            }
        }

        /** The map layer, under the widgets. */
        @Override
        public void method_25420(class_332 g, int mx, int my, float delta) {
            // The map itself is only a flat colour fill in this stub, whereas the real JourneyMap
            // fullscreen map draws rendered terrain tiles under the overlays and buttons.
            g.method_25294(0, 0, field_22789, field_22790, 0xFF1E2A1E);
            class_310 mc = class_310.method_1551();
            class_638 level = mc.field_1687;
            if (mc.field_1724 == null || level == null) return;
            UIState st = INSTANCE.getUIState(Context.UI.Fullscreen);
            double bs = st.blockSize;
            List<MarkerOverlay> list = new ArrayList<>(INSTANCE.shown);
            list.sort(Comparator.comparingInt(o -> o.displayOrder));
            for (MarkerOverlay o : list) {
                if (!o.activeIn(Context.UI.Fullscreen) || (o.dimension != null && o.dimension != level.method_27983())) continue;
                class_2338 p = o.point;
                float sx = (float) (field_22789 / 2.0 + (p.method_10263() + 0.5 - mc.field_1724.method_23317()) * bs);
                float sy = (float) (field_22790 / 2.0 + (p.method_10260() + 0.5 - mc.field_1724.method_23321()) * bs);
                int hw = o.icon == null ? 4 : o.icon.displayWidth / 2, hh = o.icon == null ? 4 : o.icon.displayHeight / 2;
                if (o.overlayListener != null) {
                    boolean in = Math.abs(mx - sx) <= hw && Math.abs(my - sy) <= hh;
                    Point2D.Double mouse = new Point2D.Double(mx, my);
                    if (in) { inside.add(o); o.overlayListener.onMouseMove(st, mouse, p); }
                    else if (inside.remove(o)) o.overlayListener.onMouseOut(st, mouse, p);
                }
                if (o.label == null) continue;
                var t = o.textProperties;
                g.method_51448().pushMatrix();
                g.method_51448().translate(sx, sy + t.offsetY);
                g.method_51448().scale(t.scale, t.scale);
                int w = field_22793.method_1727(o.label);
                g.method_25294(-w / 2 - 2, -1, w / 2 + 2, 9, (int) (t.backgroundOpacity * 255) << 24);
                g.method_25300(field_22793, o.label, 0, 0, 0xFF000000 | t.color);
                g.method_51448().popMatrix();
            }
        }
    }
}
