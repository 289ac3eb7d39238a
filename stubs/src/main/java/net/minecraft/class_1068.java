// Stand-in for Minecraft 1.21.10's DefaultPlayerSkin (intermediary class_1068): not the real thing.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private class_1068() {}

    /** get(UUID): one of the 18 default skins (slim, then wide), picked by the UUID's hash. */
    public static class_8685 method_4648(UUID id) {
        int i = Math.floorMod(id.hashCode(), 18);
        return new class_8685(new class_8685.Texture(class_2960.method_60655("minecraft",
                "textures/entity/player/" + (i < 9 ? "slim/" : "wide/") + NAMES[i % 9] + ".png")),
                i < 9 ? class_8685.Model.SLIM : class_8685.Model.WIDE);
    }
}
