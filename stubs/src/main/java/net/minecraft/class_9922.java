// Stand-in for Minecraft 1.21.10's GraphicsResourceAllocator (intermediary class_9922): not the real thing.
package net.minecraft;

public interface class_9922 {
    /** Host side: the allocator the stand-in passes; nothing is allocated. */
    class_9922 NONE = new class_9922() {};
}
