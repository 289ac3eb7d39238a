// Stand-in for Minecraft 1.21.10's Identifier (intermediary class_2960): not the real thing.
package net.minecraft;

/** namespace:path with vanilla's character rules; an invalid id throws IllegalArgumentException. */
public final class class_2960 {
    private final String namespace, path;

    private class_2960(String namespace, String path) {
        // An invalid id throws IllegalArgumentException here, where the game throws its own
        // identifier exception type.
        if (!valid(namespace, false) || !valid(path, true))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String s, boolean slash) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || slash && c == '/')) return false;
        }
        return true;
    }

    /** fromNamespaceAndPath */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    /** parse: "ns:path", or "path" in the minecraft namespace */
    public static class_2960 method_60654(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new class_2960("minecraft", id)
                : new class_2960(i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1));
    }

    /** tryParse: null when invalid */
    public static class_2960 method_12829(String id) {
        try {
            return method_60654(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** getNamespace */
    public String method_12836() { return namespace; }
    /** getPath */
    public String method_12832() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof class_2960 r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}
