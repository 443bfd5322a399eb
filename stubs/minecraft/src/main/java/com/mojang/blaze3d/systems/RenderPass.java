// Stand-in for the game: a render pass, which hands its commands to its backend.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Collection;
import java.util.function.BiConsumer;

public class RenderPass implements AutoCloseable {
    private final RenderPassBackend backend;

    public RenderPass(RenderPassBackend backend) {
        this.backend = backend;
    }

    public void setPipeline(RenderPipeline pipeline) {
        backend.setPipeline(pipeline);
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        backend.bindTexture(name, view, sampler);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        backend.setUniform(name, slice);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        backend.setUniform(name, buffer.slice());
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        backend.setVertexBuffer(slot, slice);
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        backend.setIndexBuffer(buffer, type);
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        backend.draw(vertexCount, instanceCount, firstVertex, 0, false);
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        backend.draw(indexCount, instanceCount, firstIndex, baseVertex, true);
    }

    /** Each draw sets its vertex and index buffers and its uniforms, then draws indexed. */
    public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer defaultIndexBuffer, IndexType defaultIndexType,
                                        Collection<String> dynamicUniforms, T uniformArgument) {
        for (Draw<T> draw : draws) {
            setVertexBuffer(draw.slot(), draw.vertexBuffer().slice());
            if (draw.indexBuffer() != null) setIndexBuffer(draw.indexBuffer(), draw.indexType());
            else setIndexBuffer(defaultIndexBuffer, defaultIndexType);
            if (draw.uniformUploaderConsumer() != null) draw.uniformUploaderConsumer().accept(uniformArgument, this::setUniform);
            drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
        }
    }

    @Override
    public void close() {
        backend.close();
    }

    public record RenderArea(int x, int y, int width, int height) {
    }

    public interface UniformUploader {
        void upload(String name, GpuBufferSlice slice);
    }

    public record Draw<T>(int slot, GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int firstIndex,
                          int indexCount, int baseVertex, BiConsumer<T, UniformUploader> uniformUploaderConsumer) {
    }
}
