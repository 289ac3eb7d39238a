// Stand-in for Fabric Loader's FabricLoader: not the real thing.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

/**
 * Declares only a few of Fabric Loader's FabricLoader methods.
 */
public interface FabricLoader {
    static FabricLoader getInstance() { return net.fabricmc.loader.impl.FabricLoaderImpl.INSTANCE; }

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    Path getGameDir();

    Path getConfigDir();
}
