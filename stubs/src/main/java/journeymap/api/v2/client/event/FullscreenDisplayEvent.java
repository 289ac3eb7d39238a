// Stand-in for JourneyMap API v2's FullscreenDisplayEvent: not the real thing.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;

public class FullscreenDisplayEvent {
    private final IFullscreen fullscreen;

    public FullscreenDisplayEvent(IFullscreen fullscreen) { this.fullscreen = fullscreen; }

    public IFullscreen getFullscreen() { return fullscreen; }

    public static class AddonButtonDisplayEvent extends FullscreenDisplayEvent {
        private final ThemeButtonDisplay display;

        public AddonButtonDisplayEvent(IFullscreen fullscreen, ThemeButtonDisplay display) {
            super(fullscreen);
            this.display = display;
        }

        public ThemeButtonDisplay getThemeButtonDisplay() { return display; }
    }
}
