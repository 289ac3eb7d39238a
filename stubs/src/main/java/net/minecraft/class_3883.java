// Stand-in for Minecraft 1.21.10's RenderLayerParent (intermediary class_3883): not the real thing.
package net.minecraft;

public interface class_3883<S extends class_10017, M> {
    /** getModel */
    M method_4038();
}
