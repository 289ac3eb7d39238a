// Stand-in for Minecraft 1.21.10's KeyEvent (intermediary class_11908): not the real thing.
package net.minecraft;

// key (GLFW code, -1 for none), scancode, modifiers (GLFW mod bits)
public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
    // hasControlDown
    public boolean method_74240() { return (comp_4797 & 2) != 0; }
}
