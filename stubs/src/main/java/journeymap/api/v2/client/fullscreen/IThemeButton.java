// Stand-in for JourneyMap API v2's IThemeButton (a class here, not an interface): not the real thing.
package journeymap.api.v2.client.fullscreen;

import net.minecraft.class_2960;

public class IThemeButton {
    public interface Action { void doAction(IThemeButton button); }

    public final String labelOn, labelOff;
    public final class_2960 icon;
    /** null for a plain (non-toggle) button. */
    private Boolean toggled;
    public String[] tooltip = new String[0];
    private final Action action;

    public IThemeButton(String labelOn, String labelOff, class_2960 icon, Boolean toggled, Action action) {
        this.labelOn = labelOn;
        this.labelOff = labelOff;
        this.icon = icon;
        this.toggled = toggled;
        this.action = action;
    }

    public Boolean getToggled() { return toggled; }

    public void setTooltip(String[] lines) { tooltip = lines; }

    /** Host side: the label now shown. */
    public String label() { return Boolean.FALSE.equals(toggled) ? labelOff : labelOn; }

    /** Host side: a click; a toggle button flips before its action runs. */
    public void press() {
        if (toggled != null) toggled = !toggled;
        action.doAction(this);
    }
}
