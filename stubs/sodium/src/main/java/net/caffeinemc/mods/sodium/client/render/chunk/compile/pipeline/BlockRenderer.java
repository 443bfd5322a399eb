// Stand-in for Sodium: meshes a block as a unit cube, a quad per face not covered by a solid neighbour, into the
// buffers of its material's pass.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderer extends AbstractBlockRenderContext {
    private final ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();
    private ChunkBuildBuffers buffers;

    public void prepare(ChunkBuildBuffers buffers, LevelSlice level) {
        this.buffers = buffers;
        this.level = level;
    }

    /** origin is the block's offset in its section; model is not read. */
    public void renderModel(BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin) {
        Material material = state.canOcclude() ? DefaultMaterials.SOLID : DefaultMaterials.CUTOUT;
        for (Direction d : Direction.values()) {
            if (!level.getBlockState(pos.relative(d)).canOcclude()) {
                buffers.get(material.pass).getVertexBuffer(setFace(vertices, d, origin, state)).push(vertices, material.bits());
            }
        }
    }

    /** Sets the vertices to face d of the unit cube at offset, lit by full sky light and the state's emission; returns its facing. */
    static ModelQuadFacing setFace(ChunkVertexEncoder.Vertex[] vertices, Direction d, BlockPos offset, BlockState state) {
        int far = d.getStepX() + d.getStepY() + d.getStepZ() > 0 ? 1 : 0;
        for (int i = 0; i < 4; i++) {
            ChunkVertexEncoder.Vertex v = vertices[i];
            int a = i >> 1, b = (i + 1) >> 1 & 1;
            v.x = offset.getX() + (d.getStepX() != 0 ? far : a);
            v.y = offset.getY() + (d.getStepY() != 0 ? far : d.getStepX() != 0 ? a : b);
            v.z = offset.getZ() + (d.getStepZ() != 0 ? far : b);
            v.color = -1;
            v.u = a;
            v.v = b;
            v.light = 15 << 20 | state.getLightEmission() << 4;
        }
        return ModelQuadFacing.values()[(d.getStepX() != 0 ? 0 : d.getStepY() != 0 ? 1 : 2) + 3 * (1 - far)];
    }
}
