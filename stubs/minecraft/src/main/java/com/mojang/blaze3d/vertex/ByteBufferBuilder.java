// Stand-in for the game: a growing byte buffer that vertices are written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    /** Reserves size bytes and returns their offset. */
    int reserve(int size) {
        if (buffer.remaining() < size) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + size)).order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        int offset = buffer.position();
        buffer.position(offset + size);
        return offset;
    }

    @Override
    public void close() {
        buffer = null;
    }
}
