// Stand-in for Fabric Loader's Version: not the real thing.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
