// Stand-in for Xaero's World Map RightClickOption: not the real thing.
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.class_437;
import xaero.map.gui.IRightClickableElement;

public abstract class RightClickOption {
    private final String name;

    /** index and target are taken as the real API takes them; the menu needs only the name. */
    public RightClickOption(String name, int index, IRightClickableElement target) { this.name = name; }

    protected String getName() { return name; }

    /** Host side: the text the menu shows. */
    public String getDisplayName() { return getName(); }

    public abstract void onAction(class_437 screen);
}
