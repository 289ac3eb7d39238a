// Stand-in for Minecraft 1.21.10's CustomPacketPayload (intermediary class_8710): not the real thing.
package net.minecraft;

public interface class_8710 {
    /** type */
    class_9154<? extends class_8710> method_56479();

    /** Type: the payload's channel id. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {}
}
