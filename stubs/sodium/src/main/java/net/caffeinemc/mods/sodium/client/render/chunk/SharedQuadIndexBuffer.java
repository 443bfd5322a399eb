// Stand-in for Sodium: quad indices (0 1 2 2 3 0, then the same 4 higher per quad) shared by all sections, grown on demand.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SharedQuadIndexBuffer {
    private GpuBuffer buffer;

    public void ensureCapacity(int indexCount) {
        if (buffer != null && buffer.size() >= indexCount * 4L) return;
        // Grows to exactly the quads asked for, while Sodium's buffer grows with headroom.
        int quads = (indexCount + 5) / 6;
        ByteBuffer data = ByteBuffer.allocateDirect(quads * 24).order(ByteOrder.nativeOrder());
        for (int v = 0; v < quads * 4; v += 4) {
            data.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
        }
        if (buffer != null) buffer.close();
        buffer = RenderSystem.getDevice().createBuffer(() -> "Shared quad indices", GpuBuffer.USAGE_INDEX, data.flip());
    }

    public GpuBuffer getBufferObject() {
        return buffer;
    }
}
