// Stand-in for the game: a block state's model (the stand-in has none: its renderers mesh blocks as unit cubes).
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModel {
}
