// Stand-in for the game: texture formats.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM, D32_FLOAT
}
