// Stand-in for Minecraft 1.21.10's RemotePlayer (intermediary class_745): not the real thing.
package net.minecraft;

import java.util.UUID;

/** Another player in the level; the host places it. */
public class class_745 extends class_742 {
    /** uuid null: the offline UUID of the name */
    public class_745(class_638 level, String name, UUID uuid) {
        super(level, name, uuid != null ? uuid : class_746.offlineUuid(name));
    }
}
