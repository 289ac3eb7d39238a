// Stand-in for Minecraft 1.21.10's GpuBufferSlice (blaze3d): not the real thing.
package com.mojang.blaze3d.buffers;

/** No GPU here: a slice is a label and the value it would upload (a matrix, fog data, ...). */
public record GpuBufferSlice(String label, Object data) {}
