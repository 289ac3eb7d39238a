/*
 * Draws server-supplied markers and marker clusters onto Xaero's world map, with hover labels and
 * a right-click menu. register adds one layer to the world map's render handler, and the layer's
 * Ctx holds the backend plus per-frame scale and dimension values, which the renderer, Provider
 * and Reader all share. preRender fills Ctx, and Provider reads those values to ask the backend
 * for items clustered by a zoom-dependent radius, hands them out one at a time and reports how
 * many were shown. Reader places each item at its world coordinates, hides items when the map
 * shows another dimension than the player's, sizes hit and render boxes, and builds the menu.
 * renderElement draws each icon and optional label, and reports the hovered item to the backend.
 */
package lorvirio.map.xaero;

import lorvirio.map.Clusters;
import lorvirio.map.FpMapClient;
import lorvirio.map.IconFactory;
import lorvirio.map.MapItem;
import lorvirio.map.MarkerData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import xaero.map.WorldMap;
import xaero.map.WorldMapSession;
import xaero.map.element.MapElementGraphics;
import xaero.map.element.render.ElementReader;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderLocation;
import xaero.map.element.render.ElementRenderProvider;
import xaero.map.element.render.ElementRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.gui.GuiMap;
import xaero.map.gui.IRightClickableElement;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * 把 {@link XaeroBackend} 提供的服务器标记画到 Xaero 世界地图上, 并提供悬停名称与右击菜单。
 */
final class XaeroWorldMapLayer
        extends ElementRenderer<MapItem, XaeroWorldMapLayer.Ctx, XaeroWorldMapLayer> {

    /** 渲染期状态: 地图缩放与当前地图维度, 由 preRender 写入。 */
    static final class Ctx {
        /**
         * The one backend shared by the renderer, Provider and Reader through this Ctx, set once
         * in register.
         */
        XaeroBackend backend;
        /**
         * Map zoom copied from renderInfo; preRender replaces non-positive values with 1.0, so
         * Provider's division by it never divides by zero.
         */
        double scale = 1.0;
        double screenScale = 1.0;
        /**
         * When null, isHidden skips the dimension check and only requires a loaded client world.
         */
        class_5321<class_1937> mapDimension;
    }

    private XaeroWorldMapLayer(Ctx ctx) {
        super(ctx, new Provider(), new Reader());
    }

    /** 注册进原生世界地图; 渲染处理器尚未就绪时返回 false。 */
    static boolean register(XaeroBackend backend) {
        // With no render handler yet, nothing is added and false tells the caller the layer is not
        // registered.
        if (WorldMap.mapElementRenderHandler == null)
            return false;
        Ctx ctx = new Ctx();
        ctx.backend = backend;
        WorldMap.mapElementRenderHandler.add(new XaeroWorldMapLayer(ctx));
        return true;
    }

    /**
     * 开发用: 直接打开原生地图 GUI。
     * processor 从 {@link WorldMapSession} 拿, 另传入当前摄像机实体。
     */
    static void devOpen() {
        class_310 mc = class_310.method_1551();
        WorldMapSession session = WorldMapSession.getCurrentSession();
        if (session == null)
            return; // 没在世界里 (主菜单)
        // The null first two arguments and the session's processor are passed straight to GuiMap,
        // along with the entity returned by method_1560.
        mc.method_1507(new GuiMap(null, null,
                session.getMapProcessor(), mc.method_1560()));
    }

    /**
     * 文字缩放 — {@code max(1, guiScale)×}；悬停再 ×1.25 强调。
     */
    private static float textScale(Ctx ctx, boolean hov) {
        // The window's GUI scale is clamped to at least 1, so at GUI scale 3 labels scale by 3.0,
        // or 3.75 when hovered.
        double gui = class_310.method_1551().method_22683().method_4495();
        return (float) (Math.max(1.0, gui) * (hov ? 1.25 : 1.0));
    }

    public void preRender(ElementRenderInfo renderInfo, class_4597.class_4598 bufferSource,
            MultiTextureRenderTypeRendererProvider rendererProvider, boolean shadow) {
        // beginFrame runs only on the call with the shadow flag set, so the other preRender call
        // in a frame does not start the frame again.
        if (shadow)
            context.backend.beginFrame();
        // Fall back to 1.0 so a missing or zero scale cannot reach the clustering radius division.
        context.scale = renderInfo.scale > 0 ? renderInfo.scale : 1.0;
        context.screenScale = renderInfo.screenSizeBasedScale > 0 ? renderInfo.screenSizeBasedScale : 1.0;
        context.mapDimension = renderInfo.mapDimension;
    }

    public void postRender(ElementRenderInfo renderInfo, class_4597.class_4598 bufferSource,
            MultiTextureRenderTypeRendererProvider rendererProvider, boolean shadow) {
    }

    @Override
    public void renderElementShadow(MapItem element, boolean hovered, float optionalScale, double renderX,
            double renderY, ElementRenderInfo renderInfo, MapElementGraphics guiGraphics,
            class_4597.class_4598 bufferSource, MultiTextureRenderTypeRendererProvider rendererProvider) {
        // 不画阴影; 全部绘制在 renderElement 中完成
    }

    @Override
    public boolean renderElement(MapItem it, boolean hovered, double optionalDepth, float optionalScale,
            double renderX, double renderY, ElementRenderInfo renderInfo, MapElementGraphics guiGraphics,
            class_4597.class_4598 bufferSource, MultiTextureRenderTypeRendererProvider rendererProvider) {
        // 被光标悬住时报告给后端, 并换大图标
        if (hovered)
            context.backend.reportHovered(it);
        // An item also counts as hovered when the backend still marks it so, not only when the
        // cursor is on it during this call.
        boolean hov = hovered || context.backend.isHovered(it);
        MarkerData m = it.rep();
        class_4587 pose = guiGraphics.pose();
        // Pushed here and popped at the end, so the translation to this marker does not carry over
        // to the next element.
        pose.method_22903();
        pose.method_22904(renderX, renderY, optionalDepth);
        // The icon never shrinks below 8 pixels: a base size of 16 at optionalScale 0.4 gives
        // round(6.4) = 6, raised to 8.
        int size = Math.max(8, Math.round(Clusters.size(it, true, hov) * optionalScale));
        // A count is passed only for clusters; a single item passes 0.
        class_2960 tex = IconFactory.texture(
                m.category(), m.icon(), m.tier(), m.rarity(),
                m.color(), m.danger(), it.count() > 1 ? it.count() : 0);
        // Integer division centres the icon; for size 9, half is 4, so it spans -4 to 5.
        int half = size / 2;
        guiGraphics.blit(tex, -half, -half, 0, 44, size, size, 44, 0, 44,
                class_10799.field_56883);
        // 需要显示标签时, 在图标下方画带半透明底的文字
        if (Clusters.showLabel(it, true, hov)) {
            class_327 font = class_310.method_1551().field_1772;
            String label = Clusters.labelText(it, hov);
            float ts = textScale(context, hov) * Clusters.labelScale(it);
            pose.method_22903();
            // The label starts 3 pixels below the icon's bottom edge; this offset is applied
            // before scaling, so the gap stays the same at every text scale.
            pose.method_46416(0, half + 3, 0);
            pose.method_22905(ts, ts, 1f);
            int tw = font.method_1727(label);
            // Background box in scaled space: 2 pixels of padding on each side of the text and
            // rows -1 to 9, filled with half-transparent black (alpha 0x80).
            guiGraphics.fill(-tw / 2 - 2, -1, tw / 2 + 2, 9, 0x80000000);
            // ORing in 0xFF000000 makes the label fully opaque whatever alpha labelColor carries.
            guiGraphics.drawCenteredString(font, label, 0, 0, 0xFF000000 | Clusters.labelColor(it));
            pose.method_22909();
        }
        pose.method_22909();
        return true;
    }

    public boolean shouldRender(ElementRenderLocation location, boolean shadow) {
        // Only the full world map draws this layer.
        return location == ElementRenderLocation.WORLD_MAP;
    }

    public int getOrder() {
        return 150;
    }

    // ── ElementRenderProvider: 从 backend.items() 取要画的元素 ──

    private static final class Provider extends ElementRenderProvider<MapItem, Ctx> {
        /**
         * Null outside begin/end; count keeps the list size so end can report it after the
         * iterator is used up.
         */
        private Iterator<MapItem> iter;
        private int count;

        @Override
        public void begin(ElementRenderLocation location, Ctx context) {
            // 聚类半径随屏幕缩放放大, 随地图放大而缩小
            double radius = 30 * Math.max(1.0, context.screenScale) / context.scale;
            List<MapItem> items = context.backend.items(true, radius);
            iter = items.iterator();
            count = items.size();
        }

        @Override
        public boolean hasNext(ElementRenderLocation location, Ctx context) {
            // The null check makes hasNext false before begin and after end instead of throwing.
            return iter != null && iter.hasNext();
        }

        @Override
        public MapItem getNext(ElementRenderLocation location, Ctx context) {
            return iter.next();
        }

        @Override
        public void end(ElementRenderLocation location, Ctx context) {
            iter = null;
            context.backend.countShown(true, count);
        }
    }

    // ── ElementReader: 位置 / 命中 / 右击菜单 ──

    private static final class Reader extends ElementReader<MapItem, Ctx, XaeroWorldMapLayer> {

        @Override
        public boolean isHidden(MapItem it, Ctx ctx) {
            class_638 world = class_310.method_1551().field_1687;
            // Hidden when no client world is loaded, or when the map's dimension is known and
            // differs from the player's world.
            return world == null || (ctx.mapDimension != null && ctx.mapDimension != world.method_27983());
        }

        @Override
        public double getRenderX(MapItem it, Ctx ctx, float pt) {
            return it.x();
        }

        @Override
        public double getRenderZ(MapItem it, Ctx ctx, float pt) {
            return it.z();
        }

        @Override
        public double getRenderY(MapItem it, Ctx ctx, float pt) {
            // Clusters take x and z from the item itself but y from their representative marker.
            return it.rep().y();
        }

        public boolean hasYCoordinate() {
            return true;
        }

        private static int half(MapItem it) {
            // Uses the non-hovered size so the hit box does not grow under the cursor, and never
            // less than 4, giving a box at least 8 wide.
            return Math.max(4, Clusters.size(it, true, false) / 2);
        }

        @Override
        public int getInteractionBoxLeft(MapItem it, Ctx ctx, float pt) {
            return -half(it);
        }

        @Override
        public int getInteractionBoxRight(MapItem it, Ctx ctx, float pt) {
            return half(it);
        }

        @Override
        public int getInteractionBoxTop(MapItem it, Ctx ctx, float pt) {
            return -half(it);
        }

        @Override
        public int getInteractionBoxBottom(MapItem it, Ctx ctx, float pt) {
            return half(it);
        }

        @Override
        public int getRenderBoxLeft(MapItem it, Ctx ctx, float pt) {
            // The render box is wider than the icon and extends further down than up, leaving room
            // for the label: with half 8 it spans -48 to 48 across and -16 to 32 vertically.
            return -half(it) * 6;
        }

        @Override
        public int getRenderBoxRight(MapItem it, Ctx ctx, float pt) {
            return half(it) * 6;
        }

        @Override
        public int getRenderBoxTop(MapItem it, Ctx ctx, float pt) {
            return -half(it) * 2;
        }

        @Override
        public int getRenderBoxBottom(MapItem it, Ctx ctx, float pt) {
            return half(it) * 4;
        }

        @Override
        public int getLeftSideLength(MapItem it, class_310 mc) {
            return 0;
        }

        @Override
        public String getMenuName(MapItem it) {
            // A cluster of three gives "title ×3"; a single item gives only its title.
            return it.count() > 1 ? Clusters.title(it.rep()) + " ×" + it.count() : Clusters.title(it.rep());
        }

        @Override
        public String getFilterName(MapItem it) {
            return getMenuName(it);
        }

        @Override
        public int getMenuTextFillLeftPadding(MapItem it) {
            return 0;
        }

        @Override
        public int getRightClickTitleBackgroundColor(MapItem it) {
            return 0xFF6A4B1E;
        }

        public boolean shouldScaleBoxWithOptionalScale() {
            return true;
        }

        // ── right-click menu ──

        @Override
        public boolean isInteractable(ElementRenderLocation location, MapItem it) {
            return location == ElementRenderLocation.WORLD_MAP; // 仅世界地图
        }

        @Override
        public boolean isRightClickValid(MapItem it) {
            return true;
        }

        @Override
        public ArrayList<RightClickOption> getRightClickOptions(MapItem it, IRightClickableElement target) {
            // 标题与坐标仅作显示; 单点标记另有追踪开关
            ArrayList<RightClickOption> opts = new ArrayList<>();
            // Each option's index is the list size before adding, so indices follow menu order 0,
            // 1, 2; the null action makes this row display-only.
            opts.add(new Option("§6【伺服器】§f" + getMenuName(it),
                    opts.size(), target, null));
            // Flooring before the cast rounds negative coordinates down, so -0.5 shows as -1
            // rather than 0.
            opts.add(new Option("§7X: " + (int) Math.floor(it.x()) + ", Z: " + (int) Math.floor(it.z()),
                    opts.size(), target, null));
            // Only single markers get the track toggle; its text reflects the tracked state at the
            // moment the menu is built.
            if (it.single()) {
                boolean tracked = Clusters.isTracked(it);
                opts.add(new Option(tracked ? "取消追蹤" : "追蹤（小地圖上放大顯示）",
                        opts.size(), target, () -> FpMapClient.toggleTrack(it)));
            }
            return opts;
        }
    }

    /** 右击菜单项; action 为 null 时只作显示。 */
    private static final class Option extends RightClickOption {
        /**
         * Kept so getName can return the exact text given to the constructor.
         */
        private final String text;
        private final Runnable action;

        Option(String text, int index, IRightClickableElement target, Runnable action) {
            super(text, index, target);
            this.text = text;
            this.action = action;
        }

        protected String getName() {
            return text;
        }

        public void onAction(class_437 screen) {
            // Display-only rows, such as the title and coordinates, do nothing when clicked.
            if (action != null)
                action.run();
        }
    }
}
