// Stand-in for the game: a pipeline compiled for Vulkan: its description, its two shader modules and its layout handle.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vulkan.glsl.IntermediaryShaderModule;

public record VulkanRenderPipeline(RenderPipeline info, IntermediaryShaderModule vertex, IntermediaryShaderModule fragment, long pipelineLayout) {
}
