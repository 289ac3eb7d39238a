// Stand-in for Minecraft 1.21.10's AbstractClientPlayer (intermediary class_742): not the real thing.
package net.minecraft;

import java.util.UUID;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 level, String name, UUID uuid) { super(level, name, uuid); }

    /** getSkin: the default skin for the UUID (no skins are downloaded here) */
    public class_8685 method_52814() { return class_1068.method_4648(uuid); }
}
