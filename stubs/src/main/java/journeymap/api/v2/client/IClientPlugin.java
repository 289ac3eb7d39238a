// Stand-in for JourneyMap API v2's IClientPlugin: not the real thing.
package journeymap.api.v2.client;

public interface IClientPlugin {
    String getModId();

    void initialize(IClientAPI api);
}
