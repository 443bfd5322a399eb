// Stand-in for the game: memory for data that lives one submission: each upload gets a buffer of its own.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

public class TransientMemory {
    public GpuBufferSlice uploadGpu(ByteBuffer data, long alignment, int usage) {
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Transient", usage, data);
        return buffer.slice();
    }
}
