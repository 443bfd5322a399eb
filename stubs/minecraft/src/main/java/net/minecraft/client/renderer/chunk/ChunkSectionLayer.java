// Stand-in for the game: the layers a section's geometry is sorted into.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT;

    public RenderPipeline pipeline() {
        return switch (this) {
            case SOLID -> RenderPipelines.SOLID_TERRAIN;
            case CUTOUT -> RenderPipelines.CUTOUT_TERRAIN;
            case TRANSLUCENT -> RenderPipelines.TRANSLUCENT_TERRAIN;
        };
    }
}
