// Stand-in for Xaero's World Map screen GuiMap: not the real thing.
package xaero.map.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_11909;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import xaero.map.WorldMap;
import xaero.map.WorldMapSession;
import xaero.map.element.MapElementGraphics;
import xaero.map.element.render.ElementReader;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderLocation;
import xaero.map.element.render.ElementRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * The world map, north up and centred on the camera entity. Its background pass draws every registered
 * element renderer (shadow pass, then main pass) in framebuffer pixels; a right click on a hovered element
 * opens its options, a left click on an option runs it; scrolling zooms.
 */
public class GuiMap extends class_437 implements IRightClickableElement {
    private static final ElementRenderLocation LOC = ElementRenderLocation.WORLD_MAP;
    private final WorldMapSession.MapProcessor processor;
    private final class_1297 camera;
    /** Framebuffer pixels per block. */
    public double scale;
    private Supplier<ArrayList<RightClickOption>> hoverMenu;
    private List<RightClickOption> menu;
    private int menuX, menuY, menuW;

    public GuiMap(class_437 parent, class_437 escape, WorldMapSession.MapProcessor processor, class_1297 camera) {
        super(class_2561.method_43470("World Map"));
        this.processor = processor;
        this.camera = camera;
        scale = class_310.method_1551().method_22683().method_4495();
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        // This stub fills the background with one flat colour and draws no terrain beneath the
        // elements, unlike Xaero's World Map, which draws the explored map here.
        g.method_25294(0, 0, field_22789, field_22790, 0xFF1E2A1E);
        class_310 mc = class_310.method_1551();
        double gui = mc.method_22683().method_4495();
        ElementRenderInfo info = new ElementRenderInfo(scale, gui, processor.world.method_27983());
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        MultiTextureRenderTypeRendererProvider mt = new MultiTextureRenderTypeRendererProvider();
        hoverMenu = null;
        for (ElementRenderer<?, ?, ?> r : WorldMap.mapElementRenderHandler.renderers) {
            for (boolean shadow : new boolean[]{true, false}) {
                if (r.shouldRender(LOC, shadow)) renderAll(r, shadow, g, gui, mx * gui, my * gui, info, buffers, mt);
            }
        }
    }

    private <E, C> void renderAll(ElementRenderer<E, C, ?> r, boolean shadow, class_332 g, double gui, double mx, double my,
            ElementRenderInfo info, class_4597.class_4598 buffers, MultiTextureRenderTypeRendererProvider mt) {
        ElementReader<E, C, ?> rd = r.reader;
        C c = r.context;
        float os = (float) gui;
        r.preRender(info, buffers, mt, shadow);
        r.provider.begin(LOC, c);
        while (r.provider.hasNext(LOC, c)) {
            E e = r.provider.getNext(LOC, c);
            if (rd.isHidden(e, c)) continue;
            // The frame's delta is ignored and partial ticks are fixed at 1, so moving elements
            // sit at their latest tick position instead of being interpolated between ticks as in
            // Xaero's World Map.
            double x = field_22789 * gui / 2 + (rd.getRenderX(e, c, 1f) - camera.method_23317()) * scale;
            double y = field_22790 * gui / 2 + (rd.getRenderZ(e, c, 1f) - camera.method_23321()) * scale;
            float bs = rd.shouldScaleBoxWithOptionalScale() ? os : 1f;
            boolean hovered = mx >= x + rd.getInteractionBoxLeft(e, c, 1f) * bs && mx < x + rd.getInteractionBoxRight(e, c, 1f) * bs
                    && my >= y + rd.getInteractionBoxTop(e, c, 1f) * bs && my < y + rd.getInteractionBoxBottom(e, c, 1f) * bs;
            class_4587 pose = new class_4587();
            pose.method_22905((float) (1 / gui), (float) (1 / gui), 1);
            MapElementGraphics mg = new MapElementGraphics(pose, g);
            if (shadow) {
                r.renderElementShadow(e, hovered, os, x, y, info, mg, buffers, mt);
            } else {
                r.renderElement(e, hovered, 0, os, x, y, info, mg, buffers, mt);
                if (hovered && rd.isInteractable(LOC, e) && rd.isRightClickValid(e)) hoverMenu = () -> rd.getRightClickOptions(e, this);
            }
        }
        r.provider.end(LOC, c);
        r.postRender(info, buffers, mt, shadow);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25394(g, mx, my, delta);
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            int y = menuY + i * 12;
            g.method_25294(menuX, y, menuX + menuW, y + 12, 0xE0202020);
            g.method_51433(field_22793, menu.get(i).getDisplayName(), menuX + 3, y + 2, 0xFFFFFFFF, false);
        }
    }

    @Override
    public boolean method_25402(class_11909 e, boolean doubleClick) {
        double x = e.comp_4798(), y = e.comp_4799();
        if (menu != null) {
            List<RightClickOption> m = menu;
            menu = null;
            int i = (int) Math.floor((y - menuY) / 12);
            if (x >= menuX && x < menuX + menuW && i >= 0 && i < m.size()) {
                m.get(i).onAction(this);
                return true;
            }
        }
        if (e.method_74245() == 1 && hoverMenu != null) {
            menu = hoverMenu.get();
            menuX = (int) x;
            menuY = (int) y;
            menuW = 0;
            for (RightClickOption o : menu) menuW = Math.max(menuW, field_22793.method_1727(o.getDisplayName()) + 6);
            return true;
        }
        return super.method_25402(e, doubleClick);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        if (vertical != 0) scale *= vertical > 0 ? 2 : 0.5;
        return true;
    }
}
