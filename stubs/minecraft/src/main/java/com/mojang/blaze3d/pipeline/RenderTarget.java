// Stand-in for the game: a render target: a colour texture and, when asked for, a depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    public final int width;
    public final int height;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    public RenderTarget(String label, int width, int height, boolean useDepth, GpuFormat colorFormat) {
        this.width = width;
        this.height = height;
        colorTexture = RenderSystem.getDevice().createTexture(() -> label + " color", 15, colorFormat, width, height, 1, 1);
        colorTextureView = RenderSystem.getDevice().createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = RenderSystem.getDevice().createTexture(() -> label + " depth", 15, GpuFormat.D32_FLOAT, width, height, 1, 1);
            depthTextureView = RenderSystem.getDevice().createTextureView(depthTexture);
        }
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }

    /**
     * Unlike the game's RenderTarget, which checks each texture for null before closing it, a
     * second call throws here, because the colour view is already null.
     */
    public void destroyBuffers() {
        colorTextureView.close();
        colorTexture.close();
        if (depthTexture != null) {
            depthTextureView.close();
            depthTexture.close();
        }
        colorTexture = null;
        colorTextureView = null;
        depthTexture = null;
        depthTextureView = null;
    }
}
