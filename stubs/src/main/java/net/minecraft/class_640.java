// Stand-in for Minecraft 1.21.10's PlayerInfo, a tab-list entry (intermediary class_640): not the real thing.
package net.minecraft;

import java.util.UUID;

public class class_640 {
    private final UUID id;
    public int latency;   // ms

    public class_640(UUID id, int latency) { this.id = id; this.latency = latency; }

    public int method_2959() { return latency; }

    // getSkin: no skins are downloaded, so the default skin for the id
    public class_8685 method_52810() { return class_1068.method_4648(id); }
}
