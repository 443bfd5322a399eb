package net.velvaro.ferium.compat;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.Fluid;

/**
 * Context to store the current block being rendered in the fluid tesselation. It lies outside the
 * mixin package, where Mixin loads no class but a mixin.
 */
public class BlockContext {
    public boolean active;
    public BlockAndTintGetter level;
    public BlockPos pos;
    public Fluid fluidType;
}
