/*
 * Draws the clustered items on Xaero's minimap through Xaero's minimap element renderer API.
 * register fetches Xaero's over-map handler, stores it in a Ctx together with the backend and a
 * reflected handle to the handler's private zoom field, and adds one renderer; it returns false
 * until that handler exists. On each pass, Provider.begin asks the backend for items at a cluster
 * radius of 11 divided by the current zoom and hands them out one at a time, and end reports how
 * many there were. Reader supplies each item's world position, its fixed boxes and its menu names,
 * while renderElement draws the icon and an optional label.
 */
package lorvirio.map.xaero;

import lorvirio.map.Clusters;
import lorvirio.map.IconFactory;
import lorvirio.map.MapItem;
import lorvirio.map.MarkerData;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import xaero.common.HudMod;
import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.hud.minimap.element.render.MinimapElementGraphics;
import xaero.hud.minimap.element.render.MinimapElementReader;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderProvider;
import xaero.hud.minimap.element.render.MinimapElementRenderer;
import xaero.hud.minimap.element.render.over.MinimapElementOverMapRendererHandler;

/**
 * Xaero 小地圖上的標記 overlay。決策全在 Clusters，這裡只做繪製。
 */
final class XaeroMinimapLayer extends MinimapElementRenderer<MapItem, XaeroMinimapLayer.Ctx> {

    /**
     * Shared by the reader, the provider and the renderer; it is filled once in register and left
     * unchanged afterwards.
     */
    static final class Ctx {
        XaeroBackend backend;
        Field zoomField;
        MinimapElementOverMapRendererHandler handler;
    }

    // 小地圖上的圖示縮成一半大小
    static final double SIZE_SCALE = 0.5;

    private XaeroMinimapLayer(Ctx ctx) { super(new Reader(), new Provider(), ctx); }

    /** 給 backend 掛上小地圖版。回傳 false = 小地圖還沒初始化，之後再試。 */
    static boolean register(XaeroBackend backend) throws ReflectiveOperationException {
        // A null Xaero instance or minimap means Xaero is not initialized yet; returning false
        // lets XaeroBackend.flush try again later.
        if (HudMod.INSTANCE == null || HudMod.INSTANCE.getMinimap() == null) return false;
        MinimapElementOverMapRendererHandler handler =
                HudMod.INSTANCE.getMinimap().getOverMapRendererHandler();
        if (handler == null) return false;
        Ctx ctx = new Ctx();
        ctx.backend = backend;
        ctx.handler = handler;
        // If the field is absent, NoSuchFieldException propagates to XaeroBackend.tryRegister,
        // which logs it and stops retrying.
        ctx.zoomField = MinimapElementOverMapRendererHandler.class.getDeclaredField("zoom");
        ctx.zoomField.setAccessible(true);
        // The layer is added only after the field lookup has succeeded, so a failed lookup adds
        // nothing to the handler.
        handler.add(new XaeroMinimapLayer(ctx));
        return true;
    }

    /** 目前縮放倍率，從 handler 的私有 zoom 欄位讀；讀不到或不是正數時當 1。 */
    static double zoom(Ctx ctx) {
        try {
            // Reads the live zoom on every call; a zero or negative value falls back to 1, which
            // also keeps the 11.0 / zoom division in Provider.begin finite.
            double z = ctx.zoomField.getDouble(ctx.handler);
            return z > 0 ? z : 1;
        } catch (IllegalAccessException e) {
            return 1;
        }
    }

    @Override
    public boolean renderElement(MapItem it, boolean highlighted, boolean outOfBounds,
            double optionalDepth, float optionalScale,
            double partialX, double partialY, MinimapElementRenderInfo info,
            MinimapElementGraphics g, class_4597.class_4598 buffers) {
        // 超出地圖框的點只畫追蹤中的與隊友
        boolean track = Clusters.isTracked(it) || "party".equals(it.rep().category());
        if (outOfBounds && !track) return false;
        MarkerData m = it.rep();
        class_4587 pose = g.pose();
        pose.method_22903();
        pose.method_22904(partialX, partialY, optionalDepth);
        // The icon is half of Clusters.size and at least 6 pixels: a size of 20 gives 10, while a
        // size of 10 gives 5, which is raised to 6.
        int size = Math.max(6, (int) Math.round(Clusters.size(it, false, false) * SIZE_SCALE));
        // The cluster count is passed only when it exceeds 1; a single item passes 0.
        class_2960 tex = IconFactory.texture(m.category(), m.icon(), m.tier(), m.rarity(), m.color(),
                m.danger(), it.count() > 1 ? it.count() : 0);
        // The integer half centres the square: an odd size such as 7 spans from -3 to 4.
        int half = size / 2;
        g.blit(tex, -half, -half, 0, 44, size, size, 44, 0, 44, class_10799.field_56883);
        if (Clusters.showLabel(it, false, false)) {
            class_327 font = class_310.method_1551().field_1772;
            String text = Clusters.labelText(it, false);
            pose.method_22903();
            pose.method_46416(0, half + 2, 0);          // 畫在圖示下方
            float ts = 0.75f * Clusters.labelScale(it);
            // The scale is applied after the shift below the icon, so the half+2 gap itself is not
            // scaled; a labelScale of 1 gives 0.75.
            pose.method_22905(ts, ts, 1);
            // The width is taken in the same units as the scaled drawing, so the backing plate
            // runs 2 pixels past the text on each side: w=40 gives -22 to 22.
            int w = font.method_1727(text);
            // 半透明底板
            g.fill(-w / 2 - 2, -1, w / 2 + 2, 9, 0x80000000);
            // OR-ing with 0xFF000000 forces full opacity onto the colour from labelColor.
            g.drawCenteredString(font, text, 0, 0, 0xFF000000 | Clusters.labelColor(it));
            pose.method_22909();
        }
        // Closes the method_22903 call made before the translation, so the next element starts
        // from the same pose.
        pose.method_22909();
        return true;
    }

    public void preRender(MinimapElementRenderInfo info, class_4597.class_4598 buffers,
            MultiTextureRenderTypeRendererProvider provider) {}

    public void postRender(MinimapElementRenderInfo info, class_4597.class_4598 buffers,
            MultiTextureRenderTypeRendererProvider provider) {}

    public boolean shouldRender(MinimapElementRenderLocation location) {
        // Only the over-minimap location is drawn; any other location gets no markers from this
        // layer.
        return location == MinimapElementRenderLocation.OVER_MINIMAP;
    }

    // ---- provider：交出要畫的點 ----
    private static final class Provider extends MinimapElementRenderProvider<MapItem, Ctx> {
        /**
         * Set in begin and cleared in end, so hasNext returns false outside a pass.
         */
        private Iterator<MapItem> iter;
        /**
         * Holds the list size taken in begin, so the count reported in end includes items that
         * renderElement later skips.
         */
        private int count;

        /**
         * Radius is 11 divided by zoom: zoom 2 gives 5.5, and zoom 3 gives 3.667, which the
         * backend rounds to 3.75.
         */
        @Override
        public void begin(MinimapElementRenderLocation location, Ctx ctx) {
            // 打包半徑隨目前縮放換算。
            List<MapItem> items = ctx.backend.items(false, 11.0 / zoom(ctx));
            iter = items.iterator();
            count = items.size();
        }
        @Override public boolean hasNext(MinimapElementRenderLocation location, Ctx ctx) {
            return iter != null && iter.hasNext();
        }
        @Override public MapItem getNext(MinimapElementRenderLocation location, Ctx ctx) {
            return iter.next();
        }
        @Override public void end(MinimapElementRenderLocation location, Ctx ctx) {
            iter = null;
            // Passing false stores the count in the minimap cache rather than the fullscreen one.
            ctx.backend.countShown(false, count);
        }
    }

    // ---- reader：世界座標與框大小 ----
    private static final class Reader extends MinimapElementReader<MapItem, Ctx> {

        @Override public boolean isHidden(MapItem it, Ctx ctx) { return false; }

        @Override public double getRenderX(MapItem it, Ctx ctx, float pt) { return it.x(); }
        /**
         * Height is read from the representative marker, while x and z are read from the item
         * itself.
         */
        @Override public double getRenderY(MapItem it, Ctx ctx, float pt) { return it.rep().y(); }
        @Override public double getRenderZ(MapItem it, Ctx ctx, float pt) { return it.z(); }

        /**
         * The interaction box is 16 by 16 around the point, half the size of the 32 by 32 render
         * box.
         */
        @Override public int getInteractionBoxLeft(MapItem it, Ctx ctx, float pt) { return -8; }
        @Override public int getInteractionBoxRight(MapItem it, Ctx ctx, float pt) { return 8; }
        @Override public int getInteractionBoxTop(MapItem it, Ctx ctx, float pt) { return -8; }
        @Override public int getInteractionBoxBottom(MapItem it, Ctx ctx, float pt) { return 8; }

        @Override public int getRenderBoxLeft(MapItem it, Ctx ctx, float pt) { return -16; }
        @Override public int getRenderBoxRight(MapItem it, Ctx ctx, float pt) { return 16; }
        @Override public int getRenderBoxTop(MapItem it, Ctx ctx, float pt) { return -16; }
        @Override public int getRenderBoxBottom(MapItem it, Ctx ctx, float pt) { return 16; }

        @Override public int getLeftSideLength(MapItem it, class_310 mc) { return 0; }

        /**
         * Menu and filter names both come from Clusters.title of the representative marker.
         */
        @Override public String getMenuName(MapItem it) {
            return Clusters.title(it.rep());
        }
        @Override public String getFilterName(MapItem it) { return getMenuName(it); }
        @Override public int getMenuTextFillLeftPadding(MapItem it) { return 0; }
        @Override public int getRightClickTitleBackgroundColor(MapItem it) { return 0xFF333333; }
        public boolean shouldScaleBoxWithOptionalScale() { return true; }
    }
}
