// Stand-in for Minecraft 1.21.10's EntityRendererProvider (intermediary class_5617): not the real thing.
package net.minecraft;

public interface class_5617 {
    /** The renderer context; only the equipment renderer is read. */
    class class_5618 {
        private final class_10201 equipment = new class_10201();

        public class_10201 method_64071() { return equipment; }
    }
}
