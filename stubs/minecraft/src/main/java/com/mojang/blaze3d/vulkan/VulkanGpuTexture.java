// Stand-in for the game: a Vulkan texture and its image handle.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

public class VulkanGpuTexture extends GpuTexture {
    private final long image;

    public VulkanGpuTexture(String label, GpuFormat format, int width, int height, long image) {
        super(label, format, width, height);
        this.image = image;
    }

    public long vkImage() {
        return image;
    }
}
