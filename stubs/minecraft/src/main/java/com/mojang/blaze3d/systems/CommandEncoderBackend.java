// Stand-in for the game: the backend a command encoder records into.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

public interface CommandEncoderBackend {
    RenderPassBackend createRenderPass(RenderPassDescriptor descriptor);

    void clearDepthTexture(GpuTexture texture, double depth);

    void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);

    TransientMemory transientMemory();

    void submit();
}
