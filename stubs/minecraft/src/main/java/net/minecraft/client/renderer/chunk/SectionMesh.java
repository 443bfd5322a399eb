// Stand-in for the game: a compiled section's draw per layer.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.IndexType;

import java.util.Map;

public class SectionMesh {
    private final Map<ChunkSectionLayer, SectionDraw> draws;

    public SectionMesh(Map<ChunkSectionLayer, SectionDraw> draws) { this.draws = draws; }

    public boolean hasRenderableLayers() { return !draws.isEmpty(); }
    public SectionDraw getSectionDraw(ChunkSectionLayer layer) { return draws.get(layer); }

    public record SectionDraw(int indexCount, boolean hasCustomIndexBuffer, IndexType indexType) {}
}
