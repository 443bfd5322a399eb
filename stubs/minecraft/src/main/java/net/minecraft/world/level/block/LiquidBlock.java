// Stand-in for the game: a block that is a fluid source (drawn by the fluid renderer, not a model).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(String id, Fluid fluid, int lightEmission) {
        super(id, RenderShape.INVISIBLE, false, lightEmission);
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }
}
