// Stand-in for Fabric Loader's PreLaunchEntrypoint: not the real thing.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
