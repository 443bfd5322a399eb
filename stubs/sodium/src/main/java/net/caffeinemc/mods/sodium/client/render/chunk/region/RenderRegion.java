// Stand-in for Sodium: a region of 8x4x8 sections: their draw data per layer, their geometry, and cached draw batches.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;

public class RenderRegion {
    public static final int REGION_WIDTH = 8;
    public static final int REGION_HEIGHT = 4;
    public static final int REGION_SIZE = REGION_WIDTH * REGION_HEIGHT * REGION_WIDTH;

    private final int x;
    private final int y;
    private final int z;
    private final int id;
    private final long creationTime = System.currentTimeMillis();
    private final Map<TerrainRenderPass, SectionRenderDataStorage> storage = new HashMap<>();
    private final Map<TerrainRenderPass, MultiDrawBatch> cachedBatches = new HashMap<>();
    private DeviceResources resources;

    /** x, y and z are region coordinates. */
    public RenderRegion(int x, int y, int z, int id) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.id = id;
    }

    public int getOriginX() {
        return x * REGION_WIDTH * 16;
    }

    public int getOriginY() {
        return y * REGION_HEIGHT * 16;
    }

    public int getOriginZ() {
        return z * REGION_WIDTH * 16;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public int getId() {
        return id;
    }

    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
        return storage.get(pass);
    }

    public SectionRenderDataStorage createStorage(TerrainRenderPass pass) {
        return storage.computeIfAbsent(pass, p -> new SectionRenderDataStorage());
    }

    public DeviceResources getResources() {
        return resources;
    }

    /** Appends vertices to the region's geometry buffer and returns the index of the first of them. */
    public long uploadGeometry(ByteBuffer vertices) {
        // Each upload copies the region's whole geometry into a new buffer and closes the old one,
        // whereas Sodium places each section's geometry in an arena inside the region's device
        // buffers.
        int oldSize = resources != null ? (int) resources.geometryBuffer.size() : 0;
        ByteBuffer data = ByteBuffer.allocateDirect(oldSize + vertices.remaining());
        if (resources != null) {
            data.put(resources.geometryBuffer.data.duplicate().clear());
            resources.geometryBuffer.close();
        }
        data.put(vertices.duplicate()).flip();
        // Nothing here is sorted per section, so the region has no index buffer of its own.
        resources = new DeviceResources(RenderSystem.getDevice().createBuffer(() -> "Region geometry", GpuBuffer.USAGE_VERTEX, data), null);
        return oldSize / CompactChunkVertex.VERTEX_FORMAT.getVertexSize();
    }

    public MultiDrawBatch getCachedBatch(TerrainRenderPass pass) {
        return cachedBatches.computeIfAbsent(pass, p -> MultiDrawBatch.newBatch(REGION_SIZE * ModelQuadFacing.COUNT));
    }

    public void clearCachedBatchFor(TerrainRenderPass pass) {
        MultiDrawBatch batch = cachedBatches.remove(pass);
        if (batch != null) batch.delete();
    }

    public record DeviceResources(GpuBuffer geometryBuffer, GpuBuffer indexBuffer) {
        public GpuBuffer getGeometryBuffer() {
            return geometryBuffer;
        }

        public GpuBuffer getIndexBuffer() {
            return indexBuffer;
        }
    }
}
