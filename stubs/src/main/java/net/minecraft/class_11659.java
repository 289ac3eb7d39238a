// Stand-in for Minecraft 1.21.10's SubmitNodeCollector (intermediary class_11659): not the real thing.
package net.minecraft;

public interface class_11659 {
    /** submitCustomGeometry: the renderer receives a copy of the stack's top pose and a vertex consumer. */
    void method_73483(class_4587 ps, class_1921 type, CustomGeometryRenderer renderer);

    /** CustomGeometryRenderer */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(class_4587.class_4665 pose, class_4588 consumer);
    }
}
