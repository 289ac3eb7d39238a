// Stand-in for Minecraft 1.21.10's Zombie (intermediary class_1642): not the real thing.
package net.minecraft;

/** A hostile mob standing where the host puts it. */
public class class_1642 extends class_1309 implements class_1569 {
    public class_1642(class_1937 level) { super(class_1299.field_6051, level); }
}
