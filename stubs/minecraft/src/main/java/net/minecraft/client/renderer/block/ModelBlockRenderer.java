// Stand-in for the game: renders a block's model - here a unit cube, one quad per face not covered by a solid neighbour.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class ModelBlockRenderer {
    // Corner x,y,z of each face, in Direction order.
    private static final String CORNERS = "001101100000" + "010110111011" + "100110010000" + "001011111101" + "000010011001" + "101111110100";
    private static final BakedQuad[] CUBE = new BakedQuad[6];
    private final QuadInstance quadInstance = new QuadInstance();

    static {
        for (Direction d : Direction.values()) {
            Vector3fc[] corners = new Vector3fc[4];
            for (int i = 0; i < 4; i++) {
                int c = d.ordinal() * 12 + i * 3;
                corners[i] = new Vector3f(CORNERS.charAt(c) - '0', CORNERS.charAt(c + 1) - '0', CORNERS.charAt(c + 2) - '0');
            }
            CUBE[d.ordinal()] = new BakedQuad(corners, d);
        }
    }

    /** The light is full sky light plus the block's own emission (the stand-in has no light engine). */
    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockState state, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (level.getBlockState(pos.relative(d)).canOcclude()) continue;
            for (int i = 0; i < 4; i++) quadInstance.setLightCoords(i, 15 << 20 | state.getLightEmission() << 4);
            putQuadWithTint(output, x, y, z, level, state, pos, CUBE[d.ordinal()]);
        }
    }

    private void putQuadWithTint(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad) {
        output.put(x, y, z, quad, quadInstance);
    }
}
