// Stand-in for the game: the frame's staged vertices: each draw writes its own, and the upload puts them all in one GPU buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class StagedVertexBuffer {
    private final List<Draw> draws = new ArrayList<>();
    private GpuBuffer vertexBuffer;

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology, VertexSorting sorting) {
        Draw draw = new Draw(format, new BufferBuilder(new ByteBufferBuilder(256), topology, format));
        draws.add(draw);
        return draw;
    }

    public VertexConsumer getVertexBuilder(Draw draw) {
        return draw.builder;
    }

    /** Puts every draw's vertices in one GPU buffer, each draw starting at a whole vertex of its format. */
    public void upload() {
        int size = 0;
        for (Draw draw : draws) {
            draw.mesh = draw.builder.build();
            if (draw.mesh == null) continue;
            int stride = draw.format.getVertexSize();
            draw.baseVertex = (size + stride - 1) / stride;
            size = draw.baseVertex * stride + draw.mesh.vertexBuffer().remaining();
        }
        ByteBuffer data = ByteBuffer.allocateDirect(size);
        for (Draw draw : draws) {
            if (draw.mesh != null) data.put(draw.baseVertex * draw.format.getVertexSize(), draw.mesh.vertexBuffer(), 0, draw.mesh.vertexBuffer().remaining());
        }
        vertexBuffer = RenderSystem.getDevice().createBuffer(() -> "Staged vertices", GpuBuffer.USAGE_VERTEX, data);
    }

    /** Where an uploaded draw's quads are, or null when it has none. */
    public ExecuteInfo getExecuteInfo(Draw draw) {
        if (draw.isEmpty()) return null;
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        int indexCount = draw.mesh.vertexCount() / 4 * 6;
        return new ExecuteInfo(vertexBuffer, indices.getBuffer(indexCount), indices.type(), indexCount, 0, draw.baseVertex);
    }

    public void clear() {
        draws.clear();
        vertexBuffer = null;
    }

    public static class Draw {
        private final VertexFormat format;
        private final BufferBuilder builder;
        private MeshData mesh;
        private int baseVertex;

        Draw(VertexFormat format, BufferBuilder builder) {
            this.format = format;
            this.builder = builder;
        }

        public boolean isEmpty() {
            return mesh == null;
        }
    }

    public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int indexCount, int firstIndex, int baseVertex) {
    }
}
