// Stand-in for the game: the groups of layers drawn together, into the main target.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public enum ChunkSectionLayerGroup {
    OPAQUE(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT), TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT);

    private final ChunkSectionLayer[] layers;

    ChunkSectionLayerGroup(ChunkSectionLayer... layers) {
        this.layers = layers;
    }

    public ChunkSectionLayer[] layers() {
        return layers;
    }

    public RenderTarget outputTarget() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }
}
