// Stand-in for Minecraft 1.21.10's FilterMode (blaze3d): not the real thing.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
