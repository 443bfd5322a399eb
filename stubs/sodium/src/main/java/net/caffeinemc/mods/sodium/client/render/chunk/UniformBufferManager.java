// Stand-in for Sodium: the terrain globals (std140: projection, model-view, fog colour, fog start and end), written
// once a frame, and the section time info.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import net.caffeinemc.mods.sodium.client.util.FogParameters;

public class UniformBufferManager {
    private final GpuBuffer uniformBuffer = RenderSystem.getDevice().createBuffer(() -> "Sodium terrain uniforms", 128, 160);
    /** No section fades in here, so it holds a fade duration of 0. */
    private final GpuBuffer sectionTimeInfo = RenderSystem.getDevice().createBuffer(() -> "Section time info", 128, 16);
    private boolean hasUpdatedThisFrame;

    public void prepareFrame() {
        hasUpdatedThisFrame = false;
    }

    public void update(ChunkRenderMatrices matrices, FogParameters fog) {
        if (hasUpdatedThisFrame) return;
        hasUpdatedThisFrame = true;
        uniformBuffer.data.asFloatBuffer().put(matrices.projection().get(new float[16])).put(matrices.modelView().get(new float[16]))
                .put(new float[]{fog.red(), fog.green(), fog.blue(), fog.alpha(), fog.environmentalStart(), fog.environmentalEnd()});
    }

    public GpuBuffer getUniformBuffer() {
        return uniformBuffer;
    }

    public GpuBuffer getSectionTimeInfo() {
        return sectionTimeInfo;
    }
}
