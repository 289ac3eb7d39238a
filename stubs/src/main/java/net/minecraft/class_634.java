// Stand-in for Minecraft 1.21.10's ClientPacketListener (intermediary class_634): not the real thing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    public final Map<UUID, class_640> players = new LinkedHashMap<>(); // the tab list (the runner fills it)

    // getPlayerInfo(uuid)
    public class_640 method_2871(UUID id) { return players.get(id); }
}
