// Stand-in for Minecraft 1.21.10's Commands, the server command manager (intermediary class_2170): not the real thing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2170 {
    public final List<String> executed = new ArrayList<>(); // commands run, without the leading '/'

    // performPrefixedCommand: no server world, so the command is only recorded
    public void method_44252(class_2168 source, String command) {
        executed.add(command.startsWith("/") ? command.substring(1) : command);
    }
}
