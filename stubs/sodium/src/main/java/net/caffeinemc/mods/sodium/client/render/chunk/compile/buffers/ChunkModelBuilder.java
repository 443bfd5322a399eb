// Stand-in for Sodium: a pass's mesh of a section, a vertex buffer per facing.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import java.util.stream.Stream;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder.ChunkMeshBufferBuilder;

public class ChunkModelBuilder {
    private final ChunkMeshBufferBuilder[] vertexBuffers = Stream.generate(ChunkMeshBufferBuilder::new).limit(ModelQuadFacing.COUNT).toArray(ChunkMeshBufferBuilder[]::new);

    public ChunkMeshBufferBuilder getVertexBuffer(ModelQuadFacing facing) {
        return vertexBuffers[facing.ordinal()];
    }
}
