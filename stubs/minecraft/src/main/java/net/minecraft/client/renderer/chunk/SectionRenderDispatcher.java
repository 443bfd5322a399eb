// Stand-in for the game: compiles sections (blocks through ModelBlockRenderer, fluids through FluidRenderer) into
// per-layer BLOCK vertex data in GPU buffers, and keeps each mesh's buffer slices.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3fc;

public class SectionRenderDispatcher {
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<SectionMesh, Map<ChunkSectionLayer, RenderSectionBufferSlice>> slices = new HashMap<>();
    private final ModelBlockRenderer blockRenderer = new ModelBlockRenderer();
    private final FluidRenderer fluidRenderer = new FluidRenderer();

    public void lock() { lock.lock(); }
    public void unlock() { lock.unlock(); }

    public RenderSectionBufferSlice getRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer) {
        Map<ChunkSectionLayer, RenderSectionBufferSlice> meshSlices = slices.get(mesh);
        return meshSlices == null ? null : meshSlices.get(layer);
    }

    /** Meshes the 16^3 section at origin: solid blocks SOLID, other blocks CUTOUT, water TRANSLUCENT, lava SOLID. */
    public RenderSection compile(BlockAndTintGetter level, BlockPos origin) {
        // Meshing runs synchronously on the caller's thread here, whereas the game compiles
        // sections as background tasks and uploads the results later.
        Map<ChunkSectionLayer, ByteBufferBuilder> memory = new EnumMap<>(ChunkSectionLayer.class);
        Map<ChunkSectionLayer, BufferBuilder> builders = new EnumMap<>(ChunkSectionLayer.class);
        FluidRenderer.Output output = layer -> builders.computeIfAbsent(layer, l -> new BufferBuilder(memory.computeIfAbsent(l, k -> new ByteBufferBuilder(1 << 16)), PrimitiveTopology.QUADS, DefaultVertexFormat.BLOCK));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 4096; i++) {
            int x = i & 15, y = i >> 8, z = i >> 4 & 15;
            BlockState state = level.getBlockState(pos.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z));
            if (!state.getFluidState().isEmpty()) fluidRenderer.tesselate(level, pos, output, state, state.getFluidState());
            if (state.getRenderShape() != RenderShape.MODEL) continue;
            // The layer here comes only from occlusion, so no block goes to TRANSLUCENT, whereas
            // the game takes each block's layer from its model and sends blocks such as stained
            // glass to TRANSLUCENT.
            ChunkSectionLayer layer = state.canOcclude() ? ChunkSectionLayer.SOLID : ChunkSectionLayer.CUTOUT;
            blockRenderer.tesselateBlock((qx, qy, qz, quad, instance) -> putQuad(output.getBuilder(layer), qx, qy, qz, quad, instance), x, y, z, level, state, pos);
        }
        Map<ChunkSectionLayer, SectionMesh.SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);
        Map<ChunkSectionLayer, RenderSectionBufferSlice> meshSlices = new EnumMap<>(ChunkSectionLayer.class);
        builders.forEach((layer, builder) -> {
            try (MeshData data = builder.build()) {
                // Every layer, TRANSLUCENT included, gets no custom index buffer here, whereas the
                // game sorts translucent quads into their own index buffer.
                draws.put(layer, new SectionMesh.SectionDraw(data.vertexCount() / 4 * 6, false, null));
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Section " + layer, GpuBuffer.USAGE_VERTEX, data.vertexBuffer());
                meshSlices.put(layer, new RenderSectionBufferSlice(buffer, 0, null, 0));
            }
        });
        memory.values().forEach(ByteBufferBuilder::close);
        SectionMesh mesh = new SectionMesh(draws);
        lock();
        try { slices.put(mesh, meshSlices); } finally { unlock(); }
        return new RenderSection(origin, mesh);
    }

    private static void putQuad(VertexConsumer builder, float x, float y, float z, BakedQuad quad, QuadInstance instance) {
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            builder.addVertex(x + p.x(), y + p.y(), z + p.z()).setColor(-1).setUv(0, 0).setLight(instance.getLightCoords(i))
                    .setNormal(quad.direction().getStepX(), quad.direction().getStepY(), quad.direction().getStepZ());
        }
    }

    public static class RenderSection {
        private final BlockPos origin;
        private final SectionMesh mesh;

        public RenderSection(BlockPos origin, SectionMesh mesh) { this.origin = origin; this.mesh = mesh; }

        public BlockPos getRenderOrigin() { return origin; }
        public SectionMesh getSectionMesh() { return mesh; }
        public AABB getBoundingBox() { return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 16, origin.getY() + 16, origin.getZ() + 16); }
        /** Sections are built whole before they are drawn, so there is no fade-in. */
        public float getVisibility(long now) { return 1.0f; }
    }

    public record RenderSectionBufferSlice(GpuBuffer vertexBuffer, long vertexBufferOffset, GpuBuffer indexBuffer, long indexBufferOffset) {}
}
