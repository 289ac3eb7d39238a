// Stand-in for JourneyMap's MinimapHudRenderLayer (reached by the mod through reflection): not the real thing.
package journeymap.client.ui.minimap;

public enum MinimapHudRenderLayer { First }
