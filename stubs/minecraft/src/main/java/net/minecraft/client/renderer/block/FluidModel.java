// Stand-in for the game: a fluid's sprites (the stand-in has no textures).
package net.minecraft.client.renderer.block;

public class FluidModel {
}
