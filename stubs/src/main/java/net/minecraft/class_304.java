// Stand-in for Minecraft 1.21.10's KeyMapping (intermediary class_304): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    static final Map<String, class_304> ALL = new LinkedHashMap<>();   // every mapping made, by id
    private static final Map<class_3675.class_306, List<class_304>> BY_KEY = new HashMap<>();
    private final String id;
    private class_3675.class_306 key;
    private boolean down;
    private int clicks;

    /**
     * The category argument is not stored and no default key is kept, so this stub has no category
     * or default-key lookup and cannot reset a mapping to its default, unlike the game's
     * KeyMapping.
     */
    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) {
        this.id = id;
        this.key = type.method_1447(code);
        ALL.put(id, this);
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    // consumeClick
    public boolean method_1436() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean method_1434() { return down; }
    public void method_23481(boolean down) { this.down = down; }
    public boolean method_1415() { return key.equals(class_3675.field_16237); }

    // matches(KeyEvent): by key code, or by scancode when the key code is -1
    public boolean method_1417(class_11908 e) {
        return e.comp_4795() == -1
                ? key.method_1442() == class_3675.class_307.field_1671 && key.method_1444() == e.comp_4796()
                : key.method_1442() == class_3675.class_307.field_1668 && key.method_1444() == e.comp_4795();
    }

    // matchesMouse(MouseButtonEvent): a mouse binding on that button
    public boolean method_1433(class_11909 e) {
        return key.method_1442() == class_3675.class_307.field_1672 && key.method_1444() == e.method_74245();
    }

    public void method_1422(class_3675.class_306 key) { this.key = key; }
    public String method_1428() { return key.method_1441(); }
    public String method_1431() { return id; }
    public boolean method_1435(class_304 other) { return key.equals(other.key); }
    public class_2561 method_16007() { return key.method_27445(); }

    // set(key, down): every mapping on that key
    public static void method_1416(class_3675.class_306 key, boolean down) {
        for (class_304 m : BY_KEY.getOrDefault(key, List.of())) m.down = down;
    }

    // click(key): every mapping on that key counts one click
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 m : BY_KEY.getOrDefault(key, List.of())) m.clicks++;
    }

    // releaseAll
    public static void method_1437() {
        for (class_304 m : ALL.values()) m.down = false;
    }

    // resetMapping: rebuilds the key lookup after rebinding
    public static void method_1426() {
        BY_KEY.clear();
        for (class_304 m : ALL.values()) BY_KEY.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    // Category: registered once per id
    public static final class class_11900 {
        private static final List<class_11900> ORDER = new ArrayList<>();
        private final class_2960 id;

        private class_11900(class_2960 id) { this.id = id; }

        public static class_11900 method_74698(class_2960 id) {
            for (class_11900 c : ORDER) if (c.id.equals(id)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
            class_11900 c = new class_11900(id);
            ORDER.add(c);
            return c;
        }
    }
}
