// Stand-in for the game: a small plant (not solid).
package net.minecraft.world.level.block;

public class BushBlock extends Block {
    public BushBlock(String id) { super(id, RenderShape.MODEL, false, 0); }
}
