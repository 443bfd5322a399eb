// Stand-in for the game: how a block is drawn (by its model, or not at all).
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
