// Stand-in for the game: the render system: the device, the samplers, the shared uniforms and index buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.SamplerCache;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.DynamicUniforms;

public final class RenderSystem {
    private static VulkanDevice device;
    private static Thread renderThread;
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static DynamicUniforms dynamicUniforms;
    private static GpuBuffer globalSettingsUniform;
    private static final AutoStorageIndexBuffer QUAD_INDICES = new AutoStorageIndexBuffer();

    /** Makes the device current on this thread, which becomes the render thread, and precompiles the static pipelines. */
    public static void initRenderer(VulkanDevice newDevice) {
        device = newDevice;
        renderThread = Thread.currentThread();
        dynamicUniforms = new DynamicUniforms();
        device.precompilePipelines();
    }

    public static VulkanDevice getDevice() {
        return device;
    }

    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return dynamicUniforms;
    }

    public static GpuBuffer getGlobalSettingsUniform() {
        return globalSettingsUniform;
    }

    public static void setGlobalSettingsUniform(GpuBuffer buffer) {
        globalSettingsUniform = buffer;
    }

    public static ProjectionType getProjectionType() {
        // Fixed at perspective here; in the game the projection type can also be orthographic.
        return ProjectionType.PERSPECTIVE;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        // The topology is ignored here, so every kind gets the quad indices; the game picks a
        // different sequential buffer for quads, lines and other kinds.
        return QUAD_INDICES;
    }

    public enum ProjectionType {
        PERSPECTIVE;

        public VertexSorting vertexSorting() {
            return VertexSorting.DISTANCE_TO_ORIGIN;
        }
    }

    /** Quad indices (0 1 2 2 3 0 per quad), grown to the count asked for. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || buffer.size() < indexCount * 4L) {
                ByteBuffer data = ByteBuffer.allocateDirect(indexCount * 4).order(ByteOrder.nativeOrder());
                for (int i = 0; i < indexCount; i++) {
                    int quad = i / 6 * 4;
                    data.putInt(quad + new int[]{0, 1, 2, 2, 3, 0}[i % 6]);
                }
                buffer = device.createBuffer(() -> "Quad indices", GpuBuffer.USAGE_INDEX, data.flip());
            }
            return buffer;
        }

        public IndexType type() {
            // Always 32-bit here, while the game uses 16-bit indices when the largest index fits.
            return IndexType.INT;
        }
    }
}
