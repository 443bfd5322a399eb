// Stand-in for Sodium: a terrain vertex as its renderers fill it in.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

import java.util.Arrays;

public interface ChunkVertexEncoder {
    class Vertex {
        public float x, y, z;
        public int color;
        public float u, v;
        public int light;

        public static Vertex[] uninitializedQuad() {
            Vertex[] vertices = new Vertex[4];
            Arrays.setAll(vertices, i -> new Vertex());
            return vertices;
        }
    }
}
