// Stand-in for Sodium: builds a section's meshes from a level slice (blocks with a model through BlockRenderer, fluids
// through DefaultFluidRenderer) and uploads them to the section.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Unlike Sodium's task, this one runs in place with no cancellation check, returns nothing, and
 * gathers no block entities or visibility data.
 */
public class ChunkBuilderMeshingTask {
    private final RenderSection render;
    private final LevelSlice slice;

    public ChunkBuilderMeshingTask(RenderSection render, LevelSlice slice) {
        this.render = render;
        this.slice = slice;
    }

    public void execute() {
        ChunkBuildBuffers buffers = new ChunkBuildBuffers();
        BlockRenderer blockRenderer = new BlockRenderer();
        DefaultFluidRenderer fluidRenderer = new DefaultFluidRenderer();
        blockRenderer.prepare(buffers, slice);
        for (int i = 0; i < 4096; i++) {
            BlockPos offset = new BlockPos(i & 15, i >> 8, i >> 4 & 15);
            BlockPos pos = new BlockPos(render.getOriginX() + offset.getX(), render.getOriginY() + offset.getY(), render.getOriginZ() + offset.getZ());
            BlockState state = slice.getBlockState(pos);
            // The stand-in has no block models.
            if (state.getRenderShape() == RenderShape.MODEL) blockRenderer.renderModel(null, state, pos, offset);
            FluidState fluid = state.getFluidState();
            if (fluid.isEmpty()) continue;
            Material material = fluid.is(FluidTags.LAVA) ? DefaultMaterials.SOLID : DefaultMaterials.TRANSLUCENT;
            fluidRenderer.render(slice, state, fluid, pos, offset, null, buffers.get(material.pass), material, null, null);
        }
        buffers.upload(render);
    }
}
