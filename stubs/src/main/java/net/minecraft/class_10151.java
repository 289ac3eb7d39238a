// Stand-in for Minecraft 1.21.10's ShaderManager (intermediary class_10151): not the real thing.
package net.minecraft;

/** Only a mixin target here: no shaders are compiled. */
public class class_10151 {
    public class_10151() {}
}
