// Stand-in for Sodium: the off-heap draw data of one layer for each section of a region.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.lwjgl.system.MemoryUtil;

public class SectionRenderDataStorage {
    private final long data = MemoryUtil.nmemCalloc(RenderRegion.REGION_SIZE, SectionRenderDataUnsafe.STRIDE);

    public long getDataPointer(int sectionIndex) {
        return data + sectionIndex * SectionRenderDataUnsafe.STRIDE;
    }

    /**
     * vertexCounts has one count per ModelQuadFacing; the section's vertices start at baseVertex, grouped by facing in
     * that order. Each facing with vertices takes the next slot, and the shared quad indices are used from element 0.
     */
    public void setVertexData(int sectionIndex, long baseVertex, int[] vertexCounts) {
        long ptr = getDataPointer(sectionIndex);
        MemoryUtil.memSet(ptr, 0, SectionRenderDataUnsafe.STRIDE);
        long facingList = 0;
        int sliceMask = 0;
        int slot = 0;
        for (int facing = 0; facing < ModelQuadFacing.COUNT; facing++) {
            if (vertexCounts[facing] == 0) continue;
            facingList |= (long) facing << (slot * 8);
            sliceMask |= 1 << facing;
            SectionRenderDataUnsafe.setVertexCount(ptr, slot++, vertexCounts[facing]);
        }
        SectionRenderDataUnsafe.setSharedBaseElement(ptr, 0);
        SectionRenderDataUnsafe.setBaseVertex(ptr, baseVertex);
        SectionRenderDataUnsafe.setFacingList(ptr, facingList);
        SectionRenderDataUnsafe.setSliceMask(ptr, sliceMask);
    }
}
