// Stand-in for the game: a Vulkan command encoder: it keeps its render passes, clears, writes and whether it was submitted.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoderBackend;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.TransientMemory;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanCommandEncoder implements CommandEncoderBackend {
    private final VulkanDevice device;
    /** The stand-in has no Vulkan instance to allocate command buffers from, so this stays null. */
    private VkCommandBuffer currentCommandBuffer;
    public final List<VulkanRenderPass> renderPasses = new ArrayList<>();
    public final List<Clear> clears = new ArrayList<>();
    public final List<GpuBufferSlice> writes = new ArrayList<>();
    public boolean submitted;

    VulkanCommandEncoder(VulkanDevice device) {
        this.device = device;
    }

    private VkCommandBuffer commandBuffer() {
        return currentCommandBuffer;
    }

    @Override
    public VulkanRenderPass createRenderPass(RenderPassDescriptor descriptor) {
        VulkanRenderPass pass = new VulkanRenderPass(device, descriptor, commandBuffer());
        renderPasses.add(pass);
        return pass;
    }

    @Override
    public void clearDepthTexture(GpuTexture texture, double depth) {
        clears.add(new Clear(texture, depth));
    }

    @Override
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        slice.buffer().data.put((int) slice.offset(), data.duplicate(), data.position(), data.remaining());
        writes.add(slice);
    }

    @Override
    public TransientMemory transientMemory() {
        return new TransientMemory();
    }

    @Override
    public void submit() {
        submitted = true;
        device.submitted.add(this);
    }

    public record Clear(GpuTexture texture, double value) {
    }
}
