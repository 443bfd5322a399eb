// Stand-in for the game: the section draws of a frame, per layer, and the pass that draws a group of layers.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.EnumMap;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;

public record ChunkSectionsToRender(GpuTextureView textureView,
                                    EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer,
                                    int maxIndicesRequired, GpuBufferSlice[] chunkSectionInfos) {

    public void renderGroup(ChunkSectionLayerGroup group, GpuSampler sampler) {
        RenderTarget target = group.outputTarget();
        var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = maxIndicesRequired == 0 ? null : indices.getBuffer(maxIndicesRequired);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(RenderPassDescriptor.create(() -> "Section layers for " + group)
                .withColorAttachment(target.getColorTextureView())
                .withDepthAttachment(target.getDepthTextureView(), OptionalDouble.empty()))) {
            pass.setUniform("Globals", RenderSystem.getGlobalSettingsUniform());
            pass.bindTexture("Sampler0", textureView, sampler);
            pass.bindTexture("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(), sampler);
            for (ChunkSectionLayer layer : group.layers()) {
                var draws = drawGroupsPerLayer.get(layer);
                if (draws == null) continue;
                pass.setPipeline(layer.pipeline());
                for (List<RenderPass.Draw<GpuBufferSlice[]>> layerDraws : draws.values()) {
                    pass.drawMultipleIndexed(layerDraws, indexBuffer, indices.type(), List.of("ChunkSection"), chunkSectionInfos);
                }
            }
        }
        encoder.submit();
    }
}
