// Stand-in for the game: a block type with its default state and the few properties the renderer reads.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final String id;
    private final RenderShape renderShape;
    private final boolean solid;
    private final int lightEmission;
    private BlockState defaultState = new BlockState(this, Map.of());

    /**
     * The game's Block takes a properties object, but this stub takes its id, render shape,
     * solidity and light emission directly.
     */
    public Block(String id, RenderShape renderShape, boolean solid, int lightEmission) {
        this.id = id; this.renderShape = renderShape; this.solid = solid; this.lightEmission = lightEmission;
    }

    public String getDescriptionId() { return "block.minecraft." + id; }
    public BlockState defaultBlockState() { return defaultState; }
    protected void registerDefaultState(BlockState state) { defaultState = state; }
    public RenderShape getRenderShape() { return renderShape; }
    public boolean isSolid() { return solid; }
    public int getLightEmission() { return lightEmission; }
    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
}
