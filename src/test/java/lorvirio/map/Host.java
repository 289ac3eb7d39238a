/*
 * Starts the host runner once per JVM in a fresh temporary directory and passes it command lines,
 * joining what each prints. Every test class reaches the client only through these two static
 * entry points.
 */
package lorvirio.map;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Starts the mod through the host runner, once per test JVM (each test class runs in a JVM of its own). */
final class Host {
    static Main main;
    static Path dir;

    private Host() {}

    /** Boots with the given optional mods (comma separated, may be empty). */
    static Main boot(String mods) {
        // Later calls return the running instance and ignore their mods argument, so only the
        // first boot's mod list counts.
        if (main == null) {
            try {
                dir = Files.createTempDirectory("lorvirio");
                main = new Main("--dir", dir.toString(), "--mods", mods);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return main;
    }

    /** Runs the command lines in order and returns all they printed. */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Commands run strictly in order, and each one's output is appended before the next
        // starts.
        for (String l : lines) out.append(main.run(l));
        return out.toString();
    }
}
