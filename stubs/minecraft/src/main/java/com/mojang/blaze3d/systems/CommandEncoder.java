// Stand-in for the game: the command encoder, which hands its commands to its backend.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

public class CommandEncoder {
    private final CommandEncoderBackend backend;

    public CommandEncoder(CommandEncoderBackend backend) {
        this.backend = backend;
    }

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        return new RenderPass(backend.createRenderPass(descriptor));
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        backend.clearDepthTexture(texture, depth);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        backend.writeToBuffer(slice, data);
    }

    public TransientMemory transientMemory() {
        return backend.transientMemory();
    }

    public void submit() {
        backend.submit();
    }
}
