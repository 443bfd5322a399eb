// Stand-in for the game: the per-vertex values (light coords) handed on with a quad.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] lightCoords = new int[4];

    public int getLightCoords(int vertex) { return lightCoords[vertex]; }
    public void setLightCoords(int vertex, int lightCoords) { this.lightCoords[vertex] = lightCoords; }
}
