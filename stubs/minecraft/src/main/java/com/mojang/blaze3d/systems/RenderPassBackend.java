// Stand-in for the game: the backend a render pass records into.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public interface RenderPassBackend {
    void setPipeline(RenderPipeline pipeline);

    void bindTexture(String name, GpuTextureView view, GpuSampler sampler);

    void setUniform(String name, GpuBufferSlice slice);

    void setVertexBuffer(int slot, GpuBufferSlice slice);

    void setIndexBuffer(GpuBuffer buffer, IndexType type);

    void draw(int count, int instances, int first, int baseVertex, boolean indexed);

    void close();
}
