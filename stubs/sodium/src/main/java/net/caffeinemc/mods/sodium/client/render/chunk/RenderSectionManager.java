// Stand-in for Sodium: the sections by position, grouped into regions, and the chunk renderer that draws them.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

public class RenderSectionManager {
    private final Long2ReferenceMap<RenderSection> sectionByPosition = new Long2ReferenceOpenHashMap<>();
    private final Long2ReferenceMap<RenderRegion> regions = new Long2ReferenceOpenHashMap<>();
    private final ChunkRenderer chunkRenderer;

    public RenderSectionManager(ChunkRenderer chunkRenderer) {
        this.chunkRenderer = chunkRenderer;
    }

    /** x, y and z are section coordinates. */
    public RenderSection onSectionAdded(int x, int y, int z) {
        int rx = x >> 3, ry = y >> 2, rz = z >> 3;
        RenderRegion region = regions.computeIfAbsent(key(rx, ry, rz), k -> new RenderRegion(rx, ry, rz, regions.size()));
        RenderSection section = new RenderSection(region, x, y, z);
        sectionByPosition.put(key(x, y, z), section);
        return section;
    }

    /** The built sections, one list per region. */
    public ChunkRenderListIterable getRenderLists() {
        // Every built section is listed here, whatever the camera sees, while Sodium fills its
        // render lists each frame from frustum and occlusion culling.
        Map<RenderRegion, ChunkRenderList> lists = new LinkedHashMap<>();
        for (RenderSection section : sectionByPosition.values()) {
            if (section.isBuilt()) lists.computeIfAbsent(section.getRegion(), ChunkRenderList::new).add(section.getSectionIndex());
        }
        return reverse -> {
            List<ChunkRenderList> ordered = new ArrayList<>(lists.values());
            if (reverse) Collections.reverse(ordered);
            return ordered.iterator();
        };
    }

    public ChunkRenderer getChunkRenderer() {
        return chunkRenderer;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | (y & 0xFFFFF);
    }
}
