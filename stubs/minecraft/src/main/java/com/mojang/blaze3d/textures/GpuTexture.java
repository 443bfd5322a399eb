// Stand-in for the game: a texture, which knows its format and size.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture implements AutoCloseable {
    public final String label;
    public final GpuFormat format;
    private final int width;
    private final int height;
    public boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mip) {
        return width >> mip;
    }

    public int getHeight(int mip) {
        return height >> mip;
    }

    @Override
    public void close() {
        // Only flags the texture here; the game frees its GPU memory.
        closed = true;
    }
}
