// Stand-in for player-animation-library's PlayerAnimResources: not the real thing.
/*
 * Animation files, as this stand-in reads them: every classpath resource
 * assets/<namespace>/player_animations/<name>.json (class folders and jars), keyed <namespace>:<name>:
 *     {"length": 40, "loop": false, "pose": {"right_arm": {"rotX": -2.6, "rotZ": 0.3, "bend": 0.4}}}
 *   length: ticks the animation stays active (default 20); loop: stays active until stopped or replaced;
 *   pose (optional): a held target per bone (body head torso right_arm left_arm right_leg left_leg) with any of
 *   rotX rotY rotZ (radians) posX posY posZ bend; values left out keep the pose of the layers below.
 *   Other keys (keyframes …) are ignored. Read once, on first use.
 */
package com.zigythebird.playeranim.animation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_2960;
import org.slf4j.LoggerFactory;

public final class PlayerAnimResources {
    private static final Pattern FILE = Pattern.compile("assets/([a-z0-9_.-]+)/player_animations/([a-z0-9_./-]+)\\.json");
    private static final String[] POSE_KEYS = {"rotX", "rotY", "rotZ", "posX", "posY", "posZ", "bend"};
    private static Map<class_2960, Animation> animations;

    /** pose: bone name to {rotX, rotY, rotZ, posX, posY, posZ, bend}, NaN where not given. */
    public record Animation(class_2960 id, int length, boolean loop, Map<String, float[]> pose) {}

    private PlayerAnimResources() {}

    public static boolean hasAnimation(class_2960 id) { return all().containsKey(id); }

    public static Animation getAnimation(class_2960 id) { return all().get(id); }

    public static Map<class_2960, Animation> getModAnimations(String modId) {
        Map<class_2960, Animation> out = new LinkedHashMap<>();
        all().forEach((id, a) -> { if (id.method_12836().equals(modId)) out.put(id, a); });
        return out;
    }

    private static synchronized Map<class_2960, Animation> all() {
        if (animations != null) return animations;
        animations = new LinkedHashMap<>();
        ClassLoader cl = PlayerAnimResources.class.getClassLoader();
        TreeSet<String> files = new TreeSet<>();
        try {
            for (URL u : Collections.list(cl.getResources("assets"))) {
                if ("file".equals(u.getProtocol())) {
                    Path root = Path.of(u.toURI()).getParent();
                    try (Stream<Path> s = Files.walk(root.resolve("assets"), 3)) {
                        s.forEach(p -> files.add(root.relativize(p).toString().replace('\\', '/')));
                    }
                } else if ("jar".equals(u.getProtocol())) {
                    JarURLConnection c = (JarURLConnection) u.openConnection();
                    c.setUseCaches(false);
                    try (JarFile jar = c.getJarFile()) { jar.stream().forEach(e -> files.add(e.getName())); }
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("player-animation-library").warn("listing the animations failed: {}", e.toString());
        }
        for (String f : files) {
            Matcher m = FILE.matcher(f);
            if (!m.matches()) continue;
            try (InputStream in = cl.getResourceAsStream(f)) {
                class_2960 id = class_2960.method_60655(m.group(1), m.group(2));
                animations.put(id, parse(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
            } catch (Exception e) {
                LoggerFactory.getLogger("player-animation-library").warn("animation {} unreadable: {}", f, e.toString());
            }
        }
        return animations;
    }

    private static Animation parse(class_2960 id, JsonObject o) {
        Map<String, float[]> pose = new HashMap<>();
        if (o.has("pose")) {
            for (Map.Entry<String, JsonElement> b : o.getAsJsonObject("pose").entrySet()) {
                JsonObject v = b.getValue().getAsJsonObject();
                float[] p = new float[POSE_KEYS.length];
                for (int i = 0; i < p.length; i++) p[i] = v.has(POSE_KEYS[i]) ? v.get(POSE_KEYS[i]).getAsFloat() : Float.NaN;
                pose.put(b.getKey(), p);
            }
        }
        return new Animation(id, o.has("length") ? o.get("length").getAsInt() : 20,
                o.has("loop") && o.get("loop").getAsBoolean(), pose);
    }
}
