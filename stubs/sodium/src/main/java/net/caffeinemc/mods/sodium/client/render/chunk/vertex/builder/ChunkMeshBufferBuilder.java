// Stand-in for Sodium: one facing's vertex data of a section in CompactChunkVertex's format, each vertex with its quad's
// material bits.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;

public class ChunkMeshBufferBuilder {
    private ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 12).order(ByteOrder.nativeOrder());
    private int vertexCount;

    public void push(ChunkVertexEncoder.Vertex[] vertices, int materialBits) {
        if (buffer.remaining() < 4 * CompactChunkVertex.VERTEX_FORMAT.getVertexSize()) {
            buffer = ByteBuffer.allocateDirect(buffer.capacity() * 2).order(ByteOrder.nativeOrder()).put(buffer.flip());
        }
        for (ChunkVertexEncoder.Vertex v : vertices) {
            // Raw floats and ints are written for each vertex, whereas Sodium's compact vertex
            // format packs positions and texture coordinates into fewer bytes.
            buffer.putFloat(v.x).putFloat(v.y).putFloat(v.z).putInt(v.color).putFloat(v.u).putFloat(v.v).putInt(v.light).putInt(materialBits);
        }
        vertexCount += 4;
    }

    public ByteBuffer slice() {
        return buffer.duplicate().order(ByteOrder.nativeOrder()).flip();
    }

    public int count() {
        return vertexCount;
    }
}
