// Stand-in for Minecraft 1.21.10's CommandBuildContext (intermediary class_7157): not the real thing.
package net.minecraft;

public interface class_7157 {
}
