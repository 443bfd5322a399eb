// Stand-in for the game: a view of a texture.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    public boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public int getWidth(int mip) {
        // Ignores any base mip level, unlike the game's views.
        return texture.getWidth(mip);
    }

    public int getHeight(int mip) {
        return texture.getHeight(mip);
    }

    @Override
    public void close() {
        closed = true;
    }
}
