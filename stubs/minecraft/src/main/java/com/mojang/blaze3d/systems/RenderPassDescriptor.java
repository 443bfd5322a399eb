// Stand-in for the game: what a render pass draws into.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.OptionalDouble;
import java.util.function.Supplier;

public class RenderPassDescriptor {
    public final String label;
    public GpuTextureView colorAttachment;
    public GpuTextureView depthAttachment;
    public OptionalDouble clearDepth = OptionalDouble.empty();
    public RenderPass.RenderArea renderArea;

    private RenderPassDescriptor(String label) {
        this.label = label;
    }

    public static RenderPassDescriptor create(Supplier<String> label) {
        return new RenderPassDescriptor(label.get());
    }

    public RenderPassDescriptor withColorAttachment(GpuTextureView view) {
        this.colorAttachment = view;
        return this;
    }

    public RenderPassDescriptor withDepthAttachment(GpuTextureView view, OptionalDouble clearDepth) {
        this.depthAttachment = view;
        this.clearDepth = clearDepth;
        return this;
    }

    public RenderPassDescriptor withRenderArea(RenderPass.RenderArea area) {
        this.renderArea = area;
        return this;
    }
}
