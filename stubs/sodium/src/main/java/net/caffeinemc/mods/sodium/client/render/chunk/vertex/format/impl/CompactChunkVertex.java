// Stand-in for Sodium: the vertex format of its terrain geometry.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl;

import com.mojang.blaze3d.vertex.VertexFormat;

public class CompactChunkVertex {
    public static final VertexFormat VERTEX_FORMAT = new VertexFormat("Position", "Color", "UV0", "UV2", "Material");
}
