// Stand-in for Minecraft 1.21.10's FogData (intermediary class_7285): not the real thing.
package net.minecraft;

public class class_7285 {
    /** environmentalStart, environmentalEnd, skyEnd, renderDistanceStart, renderDistanceEnd */
    public float field_60582, field_60584, field_60585, field_60099, field_60100;

    public class_7285() {}
}
