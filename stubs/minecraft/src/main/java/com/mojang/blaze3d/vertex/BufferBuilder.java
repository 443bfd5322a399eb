// Stand-in for the game: writes vertices of a format into a byte buffer builder.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat format;
    private int start = -1;
    private int firstVertex;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.buffer = buffer;
        this.format = format;
        this.firstVertex = buffer.buffer.position();
    }

    private void put(String element, float... values) {
        int offset = format.offsetOf(element);
        if (offset < 0) return;
        for (int i = 0; i < values.length; i++) buffer.buffer.putFloat(start + offset + 4 * i, values[i]);
    }

    private void putBytes(String element, int... values) {
        int offset = format.offsetOf(element);
        if (offset < 0) return;
        for (int i = 0; i < values.length; i++) buffer.buffer.put(start + offset + i, (byte) values[i]);
    }

    private void putShorts(String element, int a, int b) {
        int offset = format.offsetOf(element);
        if (offset < 0) return;
        buffer.buffer.putShort(start + offset, (short) a).putShort(start + offset + 2, (short) b);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // A vertex with elements left unset is accepted here; the game throws for missing
        // elements.
        start = buffer.reserve(format.getVertexSize());
        vertices++;
        put("Position", x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        putBytes("Color", red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        put("UV0", u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        putShorts("UV2", u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        // No clamp to -1..1 here, unlike the game, so longer normals overflow the byte.
        putBytes("Normal", (int) (x * 127), (int) (y * 127), (int) (z * 127), 0);
        return this;
    }

    /** The vertices written since the builder was made, or null when there are none. */
    public MeshData build() {
        if (vertices == 0) return null;
        MeshData mesh = new MeshData(buffer.buffer.duplicate().order(buffer.buffer.order()).position(firstVertex).limit(buffer.buffer.position()).slice().order(buffer.buffer.order()), vertices);
        firstVertex = buffer.buffer.position();
        vertices = 0;
        return mesh;
    }
}
