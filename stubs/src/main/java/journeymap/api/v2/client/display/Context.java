// Stand-in for JourneyMap API v2's display Context: not the real thing.
package journeymap.api.v2.client.display;

public interface Context {
    enum UI { Minimap, Fullscreen }
}
