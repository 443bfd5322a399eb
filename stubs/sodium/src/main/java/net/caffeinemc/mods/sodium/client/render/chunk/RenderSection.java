// Stand-in for Sodium: a 16-block section: where it is, its region and index there, and whether it is built.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class RenderSection {
    private final RenderRegion region;
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;
    private boolean built;

    public RenderSection(RenderRegion region, int chunkX, int chunkY, int chunkZ) {
        this.region = region;
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getOriginX() {
        return chunkX << 4;
    }

    public int getOriginY() {
        return chunkY << 4;
    }

    public int getOriginZ() {
        return chunkZ << 4;
    }

    public RenderRegion getRegion() {
        return region;
    }

    /** x in bits 0-2, z in bits 3-5, y in bits 6-7, each relative to the region. */
    public int getSectionIndex() {
        return (chunkX & 7) | (chunkZ & 7) << 3 | (chunkY & 3) << 6;
    }

    public boolean isBuilt() {
        return built;
    }

    /** Uploads the section's vertices of a layer, grouped by facing, with their count per ModelQuadFacing. */
    public void uploadMeshes(TerrainRenderPass pass, ByteBuffer vertices, int[] vertexCounts) {
        region.createStorage(pass).setVertexData(getSectionIndex(), region.uploadGeometry(vertices), vertexCounts);
        built = true;
    }
}
