/*
 * Exposes a Vulkan render pass's command buffer and pipeline through VulkanRenderPassAccessor by
 * returning the two fields as they stand. Both are read at call time, so the result reflects
 * whatever the pass last assigned to them.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import net.velvaro.ferium.accessor.VulkanRenderPassAccessor;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = VulkanRenderPass.class, remap = false)
public abstract class VulkanRenderPassAccessorMixin implements VulkanRenderPassAccessor {

    @Shadow private VkCommandBuffer commandBuffer;

    @Shadow protected VulkanRenderPipeline pipeline;

    @Override
    public VkCommandBuffer ferium$getCommandBuffer() {
        return this.commandBuffer;
    }

    @Override
    public VulkanRenderPipeline ferium$getPipeline() {
        return this.pipeline;
    }
}
