// Stand-in for Minecraft 1.21.10's projection matrix buffer (intermediary class_11286): not the real thing.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

public class class_11286 {
    private final String name;

    public class_11286(String name) { this.name = name; }

    /** getBuffer: a slice holding a copy of the matrix. */
    public GpuBufferSlice method_71123(Matrix4f projection) { return new GpuBufferSlice(name, new Matrix4f(projection)); }
}
