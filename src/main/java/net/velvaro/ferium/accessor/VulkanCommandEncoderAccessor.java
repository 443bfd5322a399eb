package net.velvaro.ferium.accessor;

import org.lwjgl.vulkan.VkCommandBuffer;

/** Exposes the Vulkan command buffers of {@code VulkanCommandEncoder}. */
public interface VulkanCommandEncoderAccessor {

    /** Returns the current command buffer, possibly {@code null}. */
    VkCommandBuffer getCurrentCommandBuffer();

    /** Returns an open command buffer, creating one if necessary. */
    VkCommandBuffer getOrCreateCommandBuffer();
}
