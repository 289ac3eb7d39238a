// Stand-in for Minecraft 1.21.10's GpuDevice (blaze3d): not the real thing.
package com.mojang.blaze3d.systems;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() { return encoder; }
}
