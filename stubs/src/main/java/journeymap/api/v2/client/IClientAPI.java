// Stand-in for JourneyMap API v2's IClientAPI: not the real thing (the host's version is journeymap.client.ui.UIManager).
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.util.UIState;

public interface IClientAPI {
    void show(MarkerOverlay overlay) throws Exception;

    void remove(MarkerOverlay overlay);

    void removeAll(String modId);

    void toggleMinimap(boolean enable);

    UIState getUIState(Context.UI ui);
}
