// Stand-in for Minecraft 1.21.10's TranslatableContents (intermediary class_2588): not the real thing.
package net.minecraft;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The key translated through I18n's tables when visited; an unknown key shows as itself. No arguments (the mod passes none). */
public final class class_2588 implements class_7417 {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;

    public class_2588(String key) { this.key = key; }

    /** getKey */
    public String method_11022() { return key; }

    /** Vanilla's rules: %% gives %, a %s with no argument leaves the translation as it is. */
    @Override public <T> Optional<T> method_27660(class_5348.class_5246<T> c, class_2583 style) {
        String fmt = class_1074.raw(key);
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT.matcher(fmt);
        int pos = 0;
        while (m.find(pos)) {
            if (!m.group().equals("%%")) return c.accept(style, fmt);
            sb.append(fmt, pos, m.start()).append('%');
            pos = m.end();
        }
        return c.accept(style, sb.append(fmt.substring(pos)).toString());
    }
}
