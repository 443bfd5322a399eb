// Stand-in for the game: the vertex formats of blocks and entities.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("Position", "Color", "UV0", "UV2", "Normal");
    public static final VertexFormat ENTITY = new VertexFormat("Position", "Color", "UV0", "UV1", "UV2", "Normal");
}
