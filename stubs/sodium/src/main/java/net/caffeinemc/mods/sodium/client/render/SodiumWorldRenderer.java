// Stand-in for Sodium: the world renderer: the live one, its sections, its globals and the fog of its last draw.
package net.caffeinemc.mods.sodium.client.render;

import com.mojang.blaze3d.textures.GpuSampler;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

public class SodiumWorldRenderer {
    private static SodiumWorldRenderer instance;

    private final RenderSectionManager renderSectionManager;
    private final UniformBufferManager uniformBufferManager = new UniformBufferManager();
    private FogParameters lastFogParameters;

    /** The new renderer becomes the live one. */
    public SodiumWorldRenderer(ChunkRenderer chunkRenderer) {
        renderSectionManager = new RenderSectionManager(chunkRenderer);
        instance = this;
    }

    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    public RenderSectionManager getRenderSectionManager() {
        return renderSectionManager;
    }

    /** Starts a frame: the globals are written again by the frame's first draw. */
    public void setupTerrain() {
        uniformBufferManager.prepareFrame();
    }

    public void renderLayer(ChunkRenderMatrices matrices, TerrainRenderPass pass, double x, double y, double z,
                            FogParameters fogParameters, GpuSampler sampler) {
        lastFogParameters = fogParameters;
        uniformBufferManager.update(matrices, fogParameters);
        renderSectionManager.getChunkRenderer().render(matrices, renderSectionManager.getRenderLists(), pass, new CameraTransform(x, y, z),
                fogParameters, true, sampler, uniformBufferManager.getUniformBuffer(), uniformBufferManager.getSectionTimeInfo());
    }
}
