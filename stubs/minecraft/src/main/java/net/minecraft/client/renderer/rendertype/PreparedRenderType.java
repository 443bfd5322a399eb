// Stand-in for the game: a render type with its textures resolved for the frame; draws staged vertices into the main target.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;

public record PreparedRenderType(RenderType renderType, List<Texture> textures) {
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info) {
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(RenderPassDescriptor.create(() -> "Feature " + renderType.pipeline())
                .withColorAttachment(target.getColorTextureView()).withDepthAttachment(target.getDepthTextureView(), OptionalDouble.empty()))) {
            pass.setPipeline(renderType.pipeline());
            for (Texture texture : textures) pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            pass.setIndexBuffer(info.indexBuffer(), info.indexType());
            pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
        }
        encoder.submit();
    }

    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
