// Stand-in for the game: how translucent quads are sorted on upload.
package com.mojang.blaze3d.vertex;

public enum VertexSorting {
    DISTANCE_TO_ORIGIN
}
