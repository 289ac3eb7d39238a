// Stand-in for Minecraft 1.21.10's RenderPipeline (blaze3d): not the real thing; a named constant only.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
