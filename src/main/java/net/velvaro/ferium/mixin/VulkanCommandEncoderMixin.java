/*
 * Exposes a Vulkan command encoder's command buffers through VulkanCommandEncoderAccessor. One
 * getter returns the currentCommandBuffer field as it stands, and the other calls the encoder's
 * own commandBuffer() method.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import net.velvaro.ferium.accessor.VulkanCommandEncoderAccessor;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = VulkanCommandEncoder.class, remap = false)
public abstract class VulkanCommandEncoderMixin implements VulkanCommandEncoderAccessor {

    @Shadow private VkCommandBuffer currentCommandBuffer;

    @Shadow private VkCommandBuffer commandBuffer() { return null; }

    @Override
    public VkCommandBuffer getCurrentCommandBuffer() {
        return this.currentCommandBuffer;
    }

    @Override
    public VkCommandBuffer getOrCreateCommandBuffer() {
        return this.commandBuffer();
    }
}
