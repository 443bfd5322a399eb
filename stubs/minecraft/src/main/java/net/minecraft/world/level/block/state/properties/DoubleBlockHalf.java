// Stand-in for the game: which half of a two-block-tall plant a state is.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
