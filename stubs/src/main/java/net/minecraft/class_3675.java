// Stand-in for Minecraft 1.21.10's InputConstants (intermediary class_3675): not the real thing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3675 {
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    // getKey(name): a known name, else "<type prefix>.<number>".
    public static class_306 method_15981(String name) {
        class_306 k = class_306.BY_NAME.get(name);
        if (k != null) return k;
        for (class_307 t : class_307.values()) {
            if (name.startsWith(t.prefix)) {
                int i = Integer.parseInt(name.substring(t.prefix.length() + 1));
                return t.method_1447(t == class_307.field_1672 ? i - 1 : i);
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    // isKeyDown: the window's held keys (set through the keyboard handler).
    public static boolean method_15987(class_1041 window, int key) {
        return window.keysDown.contains(key);
    }

    public static final class class_306 {
        static final Map<String, class_306> BY_NAME = new HashMap<>();
        private final class_307 type;
        private final int code;
        private final String name;

        class_306(class_307 type, int code, String name) {
            this.type = type; this.code = code; this.name = name;
            BY_NAME.put(name, this);
        }

        public class_307 method_1442() { return type; }
        public int method_1444() { return code; }
        public String method_1441() { return name; }

        // Display text built from the name ("key.keyboard.left.shift" -> "Left Shift").
        public class_2561 method_27445() {
            // Scancode keys show their raw name here, unlike Minecraft, which asks GLFW for the
            // key's name; for the other types Minecraft returns a translatable component of the
            // name, not these capitalised words.
            if (type == class_307.field_1671) return class_2561.method_43470(name);
            String s = name.substring(type.prefix.length() + 1);
            if (type == class_307.field_1672) s = s.matches("\\d+") ? "button." + s : s + ".button";
            if (s.equals("unknown")) s = "not.bound";
            StringBuilder b = new StringBuilder();
            for (String w : s.split("\\.")) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            return class_2561.method_43470(b.toString());
        }

        @Override public String toString() { return name; }
    }

    public enum class_307 {
        field_1668("key.keyboard"), field_1671("scancode"), field_1672("key.mouse");

        final String prefix;
        private final Map<Integer, class_306> byCode = new HashMap<>();

        class_307(String prefix) { this.prefix = prefix; }

        // getOrCreate(code)
        public class_306 method_1447(int code) {
            return byCode.computeIfAbsent(code, c -> new class_306(this, c, prefix + "." + (this == field_1672 ? c + 1 : c)));
        }

        private void reg(int code, String name) { byCode.put(code, new class_306(this, code, prefix + "." + name)); }

        static { // GLFW key codes and their names
            for (int i = 0; i < 26; i++) field_1668.reg(65 + i, String.valueOf((char) ('a' + i)));
            for (int i = 0; i < 10; i++) { field_1668.reg(48 + i, "" + i); field_1668.reg(320 + i, "keypad." + i); }
            for (int i = 1; i <= 25; i++) field_1668.reg(289 + i, "f" + i);
            for (String e : ("-1 unknown,32 space,39 apostrophe,44 comma,45 minus,46 period,47 slash,59 semicolon,61 equal,"
                    + "91 left.bracket,92 backslash,93 right.bracket,96 grave.accent,161 world.1,162 world.2,256 escape,"
                    + "257 enter,258 tab,259 backspace,260 insert,261 delete,262 right,263 left,264 down,265 up,266 page.up,"
                    + "267 page.down,268 home,269 end,280 caps.lock,281 scroll.lock,282 num.lock,283 print.screen,284 pause,"
                    + "330 keypad.decimal,331 keypad.divide,332 keypad.multiply,333 keypad.subtract,334 keypad.add,"
                    + "335 keypad.enter,336 keypad.equal,340 left.shift,341 left.control,342 left.alt,343 left.win,"
                    + "344 right.shift,345 right.control,346 right.alt,347 right.win,348 menu").split(",")) {
                String[] p = e.split(" ");
                field_1668.reg(Integer.parseInt(p[0]), p[1]);
            }
            field_1672.reg(0, "left"); field_1672.reg(1, "right"); field_1672.reg(2, "middle");
        }
    }
}
