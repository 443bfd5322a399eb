// Stand-in for the game: primitive topologies.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES, QUADS
}
