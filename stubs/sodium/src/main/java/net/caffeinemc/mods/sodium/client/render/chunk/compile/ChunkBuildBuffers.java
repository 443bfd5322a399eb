// Stand-in for Sodium: a section's meshes as they are built, one per pass.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;

public class ChunkBuildBuffers {
    private final Map<TerrainRenderPass, ChunkModelBuilder> builders = new LinkedHashMap<>();

    /**
     * Builders are made on first request here, while Sodium makes one per terrain pass up front.
     */
    public ChunkModelBuilder get(TerrainRenderPass pass) {
        return builders.computeIfAbsent(pass, p -> new ChunkModelBuilder());
    }

    /** Uploads each pass's vertices to the section, grouped by facing. */
    public void upload(RenderSection section) {
        // Uploads at once, while Sodium's builders become mesh parts that are uploaded later.
        builders.forEach((pass, builder) -> {
            int[] counts = Arrays.stream(ModelQuadFacing.values()).mapToInt(f -> builder.getVertexBuffer(f).count()).toArray();
            ByteBuffer vertices = ByteBuffer.allocate(Arrays.stream(counts).sum() * CompactChunkVertex.VERTEX_FORMAT.getVertexSize());
            for (ModelQuadFacing facing : ModelQuadFacing.values()) vertices.put(builder.getVertexBuffer(facing).slice());
            section.uploadMeshes(pass, vertices.flip(), counts);
        });
    }
}
