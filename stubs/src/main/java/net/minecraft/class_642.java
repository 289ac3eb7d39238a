// Stand-in for Minecraft 1.21.10's ServerData (intermediary class_642): not the real thing.
package net.minecraft;

public class class_642 {
    public final String field_3761;   // address

    public class_642(String address) { field_3761 = address; }
}
