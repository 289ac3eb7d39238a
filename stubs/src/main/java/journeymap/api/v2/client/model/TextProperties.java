// Stand-in for JourneyMap API v2's TextProperties: not the real thing.
package journeymap.api.v2.client.model;

import journeymap.api.v2.client.display.Context;

public class TextProperties {
    public int color = 0xFFFFFF;
    public float scale = 1f;
    public int offsetY;
    public float backgroundOpacity;
    public Context.UI[] activeUIs = Context.UI.values();

    public TextProperties setColor(int c) { color = c; return this; }
    public TextProperties setScale(float s) { scale = s; return this; }
    public TextProperties setOffsetY(int y) { offsetY = y; return this; }
    public TextProperties setBackgroundOpacity(float o) { backgroundOpacity = o; return this; }
    public TextProperties setActiveUIs(Context.UI[] uis) { activeUIs = uis; return this; }
}
