// Stand-in for Minecraft 1.21.10's DataComponentType (intermediary class_9331): not the real thing.
package net.minecraft;

/** A component kind, known by its id. */
public final class class_9331<T> {
    final String id;

    class_9331(String id) { this.id = id; }

    /**
     * The id is fixed here, not looked up in a registry.
     */
    @Override public String toString() { return "minecraft:" + id; }
}
