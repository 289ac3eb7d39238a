// Stand-in for Minecraft 1.21.10's LocalPlayer (intermediary class_746): not the real thing.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The player the client controls; UUID from the name as in offline mode. */
public class class_746 extends class_742 {
    public class_746(class_638 level, String name) { super(level, name, offlineUuid(name)); }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** displayClientMessage: the action bar when overlay, else the chat */
    @Override public void method_7353(class_2561 msg, boolean overlay) {
        class_310 mc = class_310.method_1551();
        if (overlay) mc.field_1705.method_1758(msg, false);
        else mc.field_1705.method_1743().method_1812(msg);
    }

    /** respawn: back to full health */
    public void method_7331() { health = maxHealth; removed = false; }
    /** jumpFromGround: sets the upward speed (nothing moves the player here) */
    public void method_6043() { method_18800(deltaMovement.field_1352, 0.42, deltaMovement.field_1350); }
}
