// Stand-in for JourneyMap API v2's UIState: not the real thing.
package journeymap.api.v2.client.util;

import journeymap.api.v2.client.display.Context;

public class UIState {
    public final Context.UI ui;
    public final boolean active;
    /** Screen pixels per block. */
    public final double blockSize;

    public UIState(Context.UI ui, boolean active, double blockSize) {
        this.ui = ui;
        this.active = active;
        this.blockSize = blockSize;
    }
}
