// Stand-in for Minecraft 1.21.10's CameraType (intermediary class_5498): not the real thing.
package net.minecraft;

public enum class_5498 {
    field_26664, field_26665, field_26666; // first person, third person back, third person front

    public boolean method_31034() { return this == field_26664; }
}
