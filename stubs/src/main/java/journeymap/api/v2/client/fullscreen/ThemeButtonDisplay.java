// Stand-in for JourneyMap API v2's ThemeButtonDisplay: not the real thing.
package journeymap.api.v2.client.fullscreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

public class ThemeButtonDisplay {
    /** Host side: the buttons added, in order. */
    public final List<IThemeButton> buttons = new ArrayList<>();

    public IThemeButton addThemeToggleButton(String labelOn, String labelOff, class_2960 icon, boolean toggled,
                                             IThemeButton.Action onPress) {
        return add(new IThemeButton(labelOn, labelOff, icon, toggled, onPress));
    }

    public IThemeButton addThemeButton(String label, class_2960 icon, IThemeButton.Action onPress) {
        return add(new IThemeButton(label, label, icon, null, onPress));
    }

    private IThemeButton add(IThemeButton b) {
        buttons.add(b);
        return b;
    }
}
