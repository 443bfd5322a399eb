// Stand-in for Sodium: the sections of one region to draw, by their index in the region.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

public class ChunkRenderList {
    private final RenderRegion region;
    private final IntArrayList sections = new IntArrayList();

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public void add(int sectionIndex) {
        sections.add(sectionIndex);
    }

    public IntIterator sectionsWithGeometryIterator() {
        return sections.iterator();
    }
}
