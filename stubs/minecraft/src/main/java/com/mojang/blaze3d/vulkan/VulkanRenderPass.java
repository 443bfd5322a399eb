// Stand-in for the game: a Vulkan render pass: it keeps its pipeline, bound textures, uniforms, buffers and draws.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPassBackend;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanRenderPass implements RenderPassBackend {
    private final VulkanDevice device;
    public final RenderPassDescriptor descriptor;
    /** The encoder's command buffer; the stand-in has no Vulkan instance, so it has none. */
    private VkCommandBuffer commandBuffer;
    protected VulkanRenderPipeline pipeline;
    public final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
    public final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    public GpuBufferSlice vertexBuffer;
    public GpuBuffer indexBuffer;
    public IndexType indexType;
    public final List<Draw> draws = new ArrayList<>();
    public boolean closed;

    VulkanRenderPass(VulkanDevice device, RenderPassDescriptor descriptor, VkCommandBuffer commandBuffer) {
        this.device = device;
        this.descriptor = descriptor;
        this.commandBuffer = commandBuffer;
    }

    @Override
    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = device.getPipeline(pipeline);
    }

    @Override
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        textures.put(name, view);
    }

    @Override
    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    @Override
    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        vertexBuffer = slice;
    }

    @Override
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        indexBuffer = buffer;
        indexType = type;
    }

    @Override
    public void draw(int count, int instances, int first, int baseVertex, boolean indexed) {
        // The instance count is ignored and nothing goes into the command buffer; the draw is only
        // appended to the list, unlike a Vulkan backend, which records it there.
        draws.add(new Draw(pipeline.info(), count, first, baseVertex, vertexBuffer, indexed ? indexBuffer : null));
    }

    @Override
    public void close() {
        closed = true;
    }

    public record Draw(RenderPipeline pipeline, int count, int first, int baseVertex, GpuBufferSlice vertexBuffer, GpuBuffer indexBuffer) {
    }
}
