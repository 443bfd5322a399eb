// Stand-in for the game: a 16x16x16 cube of block states.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection() { Arrays.fill(states, Blocks.AIR.defaultBlockState()); }

    public boolean hasOnlyAir() { return nonAir == 0; }
    public BlockState getBlockState(int x, int y, int z) { return states[(y << 8) | (z << 4) | x]; }

    public void setBlockState(int x, int y, int z, BlockState state) {
        int i = (y << 8) | (z << 4) | x;
        // Counts non-air blocks only; the game also counts ticking blocks and fluids.
        nonAir += (state.isAir() ? 0 : 1) - (states[i].isAir() ? 0 : 1);
        states[i] = state;
    }
}
