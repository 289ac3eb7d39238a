// Stand-in for Xaero's World Map ElementReader: not the real thing.
package xaero.map.element.render;

import java.util.ArrayList;

import net.minecraft.class_310;
import xaero.map.gui.IRightClickableElement;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public abstract class ElementReader<E, C, R extends ElementRenderer<E, C, R>> {
    public abstract boolean isHidden(E element, C context);
    public abstract double getRenderX(E element, C context, float partialTicks);
    public abstract double getRenderY(E element, C context, float partialTicks);
    public abstract double getRenderZ(E element, C context, float partialTicks);
    public abstract boolean hasYCoordinate();
    public abstract int getInteractionBoxLeft(E element, C context, float partialTicks);
    public abstract int getInteractionBoxRight(E element, C context, float partialTicks);
    public abstract int getInteractionBoxTop(E element, C context, float partialTicks);
    public abstract int getInteractionBoxBottom(E element, C context, float partialTicks);
    public abstract int getRenderBoxLeft(E element, C context, float partialTicks);
    public abstract int getRenderBoxRight(E element, C context, float partialTicks);
    public abstract int getRenderBoxTop(E element, C context, float partialTicks);
    public abstract int getRenderBoxBottom(E element, C context, float partialTicks);
    public abstract int getLeftSideLength(E element, class_310 mc);
    public abstract String getMenuName(E element);
    public abstract String getFilterName(E element);
    public abstract int getMenuTextFillLeftPadding(E element);
    public abstract int getRightClickTitleBackgroundColor(E element);
    public abstract boolean shouldScaleBoxWithOptionalScale();
    public abstract boolean isInteractable(ElementRenderLocation location, E element);
    public abstract boolean isRightClickValid(E element);
    public abstract ArrayList<RightClickOption> getRightClickOptions(E element, IRightClickableElement target);
}
