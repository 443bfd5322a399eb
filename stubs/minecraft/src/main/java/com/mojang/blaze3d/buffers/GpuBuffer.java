// Stand-in for the game: a GPU buffer, which keeps the bytes written to it.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;

    public final String label;
    public final int usage;
    public final ByteBuffer data;
    public boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocateDirect((int) size).order(ByteOrder.nativeOrder());
    }

    public long size() {
        return data.capacity();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    /**
     * No range check here, unlike the game's GpuBuffer.slice, which throws
     * IllegalArgumentException for a negative or out-of-range slice.
     */
    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    @Override
    public void close() {
        closed = true;
    }
}
