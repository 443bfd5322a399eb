// Stand-in for the game: a leaves block (not solid).
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(String id) { super(id, RenderShape.MODEL, false, 0); }
}
