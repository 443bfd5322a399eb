// Stand-in for Sodium: a terrain layer: the game's layer it draws, and where it draws to.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class TerrainRenderPass {
    private final ChunkSectionLayer layer;
    private final boolean fragmentDiscard;

    public TerrainRenderPass(ChunkSectionLayer layer, boolean allowFragmentDiscard) {
        this.layer = layer;
        this.fragmentDiscard = allowFragmentDiscard;
    }

    public boolean isTranslucent() {
        return layer == ChunkSectionLayer.TRANSLUCENT;
    }

    public boolean supportsFragmentDiscard() {
        return fragmentDiscard;
    }

    public RenderPipeline getPipeline() {
        return layer.pipeline();
    }

    public RenderTarget getTarget() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }

    public GpuTextureView getAtlas() {
        return Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
    }
}
