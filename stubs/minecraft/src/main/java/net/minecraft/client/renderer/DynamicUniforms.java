// Stand-in for the game: writes per-draw uniform blocks into GPU buffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4fc;

public class DynamicUniforms {
    private static final int CHUNK_SECTION_SIZE = 256;
    private final List<GpuBuffer> written = new ArrayList<>();

    /** Frees the buffers written since the last reset. */
    public void reset() {
        written.forEach(GpuBuffer::close);
        written.clear();
    }

    /** One ChunkSection block (std140: mat4, float, ivec2, ivec3) per section, each in its own slice. */
    public GpuBufferSlice[] writeChunkSections(ChunkSectionInfo... infos) {
        ByteBuffer data = ByteBuffer.allocateDirect(Math.max(1, infos.length) * CHUNK_SECTION_SIZE).order(ByteOrder.nativeOrder());
        GpuBufferSlice[] slices = new GpuBufferSlice[infos.length];
        for (int i = 0; i < infos.length; i++) {
            int base = i * CHUNK_SECTION_SIZE;
            ChunkSectionInfo info = infos[i];
            info.modelView().get(base, data);
            data.putFloat(base + 64, info.visibility());
            data.putInt(base + 72, info.textureAtlasWidth()).putInt(base + 76, info.textureAtlasHeight());
            data.putInt(base + 80, info.x()).putInt(base + 84, info.y()).putInt(base + 88, info.z());
        }
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Chunk sections", 128, data);
        written.add(buffer);
        for (int i = 0; i < infos.length; i++) slices[i] = buffer.slice((long) i * CHUNK_SECTION_SIZE, CHUNK_SECTION_SIZE);
        return slices;
    }

    public record ChunkSectionInfo(Matrix4fc modelView, int x, int y, int z, float visibility, int textureAtlasWidth, int textureAtlasHeight) {
    }
}
