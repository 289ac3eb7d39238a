// Stand-in for JourneyMap API v2's IFullscreen: not the real thing.
package journeymap.api.v2.client.fullscreen;

import net.minecraft.class_437;

public interface IFullscreen {
    class_437 getScreen();
}
