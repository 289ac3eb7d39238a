// Stand-in for Minecraft 1.21.10's EntityHitResult (intermediary class_3966): not the real thing.
package net.minecraft;

public class class_3966 {
}
