// Stand-in for the game: renders a fluid's top face (where the fluid above is not the same) at section-relative coordinates.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Unlike the game's fluid renderer, this draws only a flat, full-height, untextured top, with no
 * side faces, sloped surface or neighbour lighting.
 */
public class FluidRenderer {
    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState blockState, FluidState fluidState) {
        if (level.getFluidState(pos.above()).getType().isSame(fluidState.getType())) return;
        VertexConsumer builder = output.getBuilder(fluidState.is(FluidTags.LAVA) ? ChunkSectionLayer.SOLID : ChunkSectionLayer.TRANSLUCENT);
        float x = pos.getX() & 15, y = (pos.getY() & 15) + 1, z = pos.getZ() & 15;
        int light = 15 << 20 | blockState.getLightEmission() << 4;
        vertex(builder, x, y, z, -1, 0, 0, light);
        vertex(builder, x, y, z + 1, -1, 0, 1, light);
        vertex(builder, x + 1, y, z + 1, -1, 1, 1, light);
        vertex(builder, x + 1, y, z, -1, 1, 0, light);
    }

    private void vertex(VertexConsumer builder, float x, float y, float z, int color, float u, float v, int light) {
        builder.addVertex(x, y, z).setColor(color).setUv(u, v).setLight(light).setNormal(0, 1, 0);
    }

    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }
}
