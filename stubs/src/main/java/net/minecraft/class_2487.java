// Stand-in for Minecraft 1.21.10's CompoundTag (intermediary class_2487): not the real thing.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Named values: String, Byte/Integer/Long/Double numbers, nested compounds and lists of these. */
public class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public class_2487() {}

    /** putString */
    public void method_10582(String key, String v) { values.put(key, v); }
    /** putInt */
    public void method_10569(String key, int v) { values.put(key, v); }
    /** put (only compounds are put here) */
    public void method_10566(String key, class_2487 tag) { values.put(key, tag); }

    /** getCompoundOrEmpty */
    public class_2487 method_68568(String key) { return values.get(key) instanceof class_2487 t ? t : new class_2487(); }
    /** getStringOr */
    public String method_68564(String key, String def) { return values.get(key) instanceof String s ? s : def; }
    /** getIntOr: any number tag, as int */
    public int method_68083(String key, int def) { return values.get(key) instanceof Number n ? n.intValue() : def; }

    /** isEmpty */
    public boolean method_33133() { return values.isEmpty(); }

    /** copy (deep) */
    public class_2487 method_10553() {
        class_2487 c = new class_2487();
        values.forEach((k, v) -> c.values.put(k, copyOf(v)));
        return c;
    }

    private static Object copyOf(Object v) {
        if (v instanceof class_2487 t) return t.method_10553();
        if (v instanceof List<?> l) { List<Object> c = new ArrayList<>(); for (Object o : l) c.add(copyOf(o)); return c; }
        return v;
    }

    /** Host side: a JSON object as a tag (objects are compounds, true/false bytes, whole numbers ints or longs, others doubles). */
    public static class_2487 fromJson(JsonObject o) {
        class_2487 t = new class_2487();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) t.values.put(e.getKey(), value(e.getValue()));
        return t;
    }

    private static Object value(JsonElement e) {
        if (e.isJsonObject()) return fromJson(e.getAsJsonObject());
        if (e.isJsonArray()) { List<Object> l = new ArrayList<>(); for (JsonElement x : (JsonArray) e) l.add(value(x)); return l; }
        if (e.isJsonNull()) throw new IllegalArgumentException("null has no tag");
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return (byte) (p.getAsBoolean() ? 1 : 0);
        if (p.isString()) return p.getAsString();
        double d = p.getAsDouble();
        if (d == Math.rint(d) && !p.getAsString().contains(".")) {
            long l = p.getAsLong();
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        return d;
    }

    /** SNBT-like text */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        // Numbers print with no type suffix and strings go in quotes unescaped, so the text
        // differs from vanilla SNBT, which writes 1b, 5L or 2.0d and escapes quotes.
        values.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v instanceof String s ? '"' + s + '"' : v));
        return b.append('}').toString();
    }
}
