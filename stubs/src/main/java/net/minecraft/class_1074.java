// Stand-in for Minecraft 1.21.10's I18n (intermediary class_1074): not the real thing.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Translations from every {@code assets/<ns>/lang/<code>.json} on the classpath: en_us, then the chosen language over it. */
public class class_1074 {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/([a-z_]+)\\.json");
    private static String language = "en_us";
    private static Map<String, String> table;

    /** Host side: picks the language (e.g. "zh_tw") from the options; the tables are reloaded. */
    public static synchronized void setLanguage(String code) { language = code; table = null; }

    /** get(key, args): the translation formatted with the args, or the key itself when unknown. */
    public static String method_4662(String key, Object... args) {
        String fmt = raw(key);
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + fmt;
        }
    }

    /** The translation, or the key itself (Language.getOrDefault). */
    static String raw(String key) { return table().getOrDefault(key, key); }

    private static synchronized Map<String, String> table() {
        if (table == null) {
            Map<String, String> t = new HashMap<>();
            load(t, "en_us");
            if (!language.equals("en_us")) load(t, language);
            table = t;
        }
        return table;
    }

    private static void load(Map<String, String> into, String code) {
        // the game and mods (prefix ""), then the selected built-in packs over them, bottom first
        java.util.List<String> prefixes = new java.util.ArrayList<>(java.util.List.of(""));
        class_310 mc = class_310.method_1551();
        if (mc != null) for (String id : mc.method_1520().selected) {
            String root = mc.method_1520().builtin.get(id);
            if (root != null && !root.isEmpty()) prefixes.add(root);
        }
        for (String prefix : prefixes) load(into, code, prefix);
    }

    private static void load(Map<String, String> into, String code, String prefix) {
        try {
            ClassLoader cl = class_1074.class.getClassLoader();
            for (Enumeration<URL> roots = cl.getResources(prefix + "assets"); roots.hasMoreElements(); ) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> ns = Files.list(dir)) {
                        for (Path p : (Iterable<Path>) ns::iterator) {
                            Path f = p.resolve("lang/" + code + ".json");
                            if (Files.isRegularFile(f)) try (InputStream in = Files.newInputStream(f)) { read(into, in); }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    var jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        JarEntry e = en.nextElement();
                        if (!e.getName().startsWith(prefix)) continue;
                        var m = LANG_FILE.matcher(e.getName().substring(prefix.length()));
                        if (m.matches() && m.group(1).equals(code)) try (InputStream in = jar.getInputStream(e)) { read(into, in); }
                    }
                }
            }
        } catch (Exception e) {
            // Any unreadable root or file stops the whole load with this exception. The game logs
            // a warning for a failed pack and goes on with the rest.
            throw new IllegalStateException("loading " + code + " translations", e);
        }
    }

    private static void read(Map<String, String> into, InputStream in) {
        // Values are stored exactly as written, and non-string entries are skipped. The game
        // rewrites %d and %f specifiers to %s and rejects non-string values.
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (var e : o.entrySet()) if (e.getValue().isJsonPrimitive()) into.put(e.getKey(), e.getValue().getAsString());
    }
}
