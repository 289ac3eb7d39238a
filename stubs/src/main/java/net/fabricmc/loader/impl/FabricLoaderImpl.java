// Stand-in for Fabric Loader's implementation (host side of FabricLoader): not the real thing.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** One loaded mod: its metadata and the entrypoint class names from its fabric.mod.json. */
    public record Mod(String getId, String getName, String version, Map<String, List<String>> entrypoints)
            implements ModContainer, ModMetadata {
        public ModMetadata getMetadata() { return this; }
        /**
         * The version is kept as the raw string from fabric.mod.json. Fabric Loader parses it into
         * a semantic version.
         */
        public Version getVersion() { return () -> version; }
    }

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of("run").toAbsolutePath();

    private FabricLoaderImpl() {}

    /** Host: sets the game folder (config/ inside, both created) and the loaded mods: every
     *  fabric.mod.json on the classpath, plus the given ids (bare containers, name = id, version 0.0.0). */
    public void setup(Path gameDir, Collection<String> modIds) throws IOException {
        this.gameDir = gameDir.toAbsolutePath();
        Files.createDirectories(getConfigDir());
        mods.clear();
        // Mods come only from fabric.mod.json files on the classpath. Fabric Loader also scans the
        // mods folder and nested jars.
        Enumeration<URL> urls = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                String id = o.get("id").getAsString();
                Map<String, List<String>> eps = new LinkedHashMap<>();
                if (o.has("entrypoints")) for (var e : o.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> names = new ArrayList<>();
                    for (JsonElement v : e.getValue().getAsJsonArray())
                        names.add(v.isJsonObject() ? v.getAsJsonObject().get("value").getAsString() : v.getAsString());
                    eps.put(e.getKey(), names);
                }
                mods.put(id, new Mod(id, o.has("name") ? o.get("name").getAsString() : id,
                        o.has("version") ? o.get("version").getAsString() : "0.0.0", eps));
            }
        }
        for (String id : modIds) mods.putIfAbsent(id, new Mod(id, id, "0.0.0", Map.of()));
    }

    /** Host: instances of every mod's entrypoint classes for the key (preLaunch, client, journeymap …). */
    public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> out = new ArrayList<>();
        // Each entrypoint value is treated as a class name and built with its no-arg constructor.
        // Fabric also accepts field and method references, and values that go through language
        // adapters.
        for (Mod m : mods.values())
            for (String cls : m.entrypoints().getOrDefault(key, List.of()))
                out.add(type.cast(Class.forName(cls).getDeclaredConstructor().newInstance()));
        return out;
    }

    @Override public boolean isModLoaded(String id) { return mods.containsKey(id); }

    @Override public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    @Override public Collection<ModContainer> getAllMods() { return Collections.unmodifiableCollection(mods.values()); }

    @Override public Path getGameDir() { return gameDir; }

    @Override public Path getConfigDir() { return gameDir.resolve("config"); }
}
