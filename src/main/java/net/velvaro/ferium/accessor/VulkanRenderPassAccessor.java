/*
 * Declares getters, under ferium$-prefixed names, for a Vulkan command buffer and its
 * VulkanRenderPipeline.
 */
package net.velvaro.ferium.accessor;

import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import org.lwjgl.vulkan.VkCommandBuffer;

public interface VulkanRenderPassAccessor {
    VkCommandBuffer ferium$getCommandBuffer();

    VulkanRenderPipeline ferium$getPipeline();
}
