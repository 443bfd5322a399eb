// Stand-in for the game: the description a render target is allocated from.
package com.mojang.blaze3d.resource;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Vector4f;

public record RenderTargetDescriptor(int width, int height, boolean useDepth, Vector4f clearColor, GpuFormat format) {
    public RenderTarget allocate() {
        return new RenderTarget("Render target", width, height, useDepth, format);
    }

    /** Clears a newly allocated target's depth to 1. */
    public void prepare(RenderTarget target) {
        if (!useDepth) return;
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearDepthTexture(target.getDepthTexture(), 1.0);
        encoder.submit();
    }
}
