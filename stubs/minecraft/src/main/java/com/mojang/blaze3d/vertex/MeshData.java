// Stand-in for the game: built vertex data.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public record MeshData(ByteBuffer vertexBuffer, int vertexCount) implements AutoCloseable {
    @Override
    public void close() {
    }
}
