/*
 * Packs fluid material data into the light coordinates of each fluid vertex. A per-thread context
 * is marked active with the level, block position and fluid type at the start of tesselate, and
 * inactive at its return. The vertex hook reads that context to tag lava with material 4 and
 * emission 15. Water gets material 3 plus shore and covered flags found from neighbouring blocks.
 * Outside tesselate, vertices get material 3 with no flags or emission.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.velvaro.ferium.compat.BlockContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FluidRenderer.class)
public class FluidRendererMixin {
    /**
     * One context per thread, reused across calls; fields from the last call remain after return,
     * so only the active flag decides whether they are read.
     */
    private static final ThreadLocal<BlockContext> CONTEXT = ThreadLocal.withInitial(BlockContext::new);

    @Inject(method = "tesselate", at = @At("HEAD"))
    private void onTesselateStart(BlockAndTintGetter level, BlockPos pos, FluidRenderer.Output output, BlockState blockState, FluidState fluidState, CallbackInfo ci) {
        BlockContext ctx = CONTEXT.get();
        ctx.active = true;
        ctx.level = level;
        ctx.pos = pos;
        ctx.fluidType = fluidState.getType();
    }

    @Inject(method = "tesselate", at = @At("RETURN"))
    private void onTesselateEnd(BlockAndTintGetter level, BlockPos pos, FluidRenderer.Output output, BlockState blockState, FluidState fluidState, CallbackInfo ci) {
        BlockContext ctx = CONTEXT.get();
        ctx.active = false;
    }

    /**
     * Rewrites the second int argument of vertex (ordinal 1) before the method body runs,
     * replacing it with the packed value returned below.
     */
    @ModifyVariable(
        method = "vertex", 
        at = @At("HEAD"), 
        argsOnly = true, 
        ordinal = 1
    )
    private int modifyLightCoords(int lightCoords, VertexConsumer builder, float x, float y, float z) {
        // Worked example: water with both flags and lightCoords 0x00F000F0 packs to 0x03F030F0,
        // while lava with the same light packs to 0x04F00FF0.
        int materialId = 3; // Water by default
        int waterFlags = 0;  // Bit 0: isShore, Bit 1: isCovered
        int emission = 0; // 0 for water, 15 for lava

        BlockContext ctx = CONTEXT.get();
        if (ctx.active) {
            // Check if it's lava
            if (ctx.fluidType.isSame(Fluids.LAVA) || ctx.fluidType.isSame(Fluids.FLOWING_LAVA)) {
                materialId = 4;
                emission = 15;
            } else {
                // Water shoreline and cover detection
                
                // vertex x and z are local coordinates within the chunk (0 to 16)                
                int cx = Math.round(x);
                int cz = Math.round(z);
                
                // Masking off the low four bits rounds down to the chunk origin, so pos x 37 gives
                // 32 and -5 gives -16; a vertex x of 5.0 with pos x 37 then lands on column 37.
                int chunkX = ctx.pos.getX() & ~0xF;
                int chunkZ = ctx.pos.getZ() & ~0xF;
                
                int gx = chunkX + cx;
                int gz = chunkZ + cz;
                
                boolean isShore = false;
                boolean isCovered = false;
                
                // Vertex lies at corners - check [-1, 0] offsets to catch shoreline transitions
                outer:
                for (int dx = -1; dx <= 0; dx++) {
                    for (int dz = -1; dz <= 0; dz++) {
                        // Checks the four columns around the vertex corner at the fluid block's
                        // height: shore if any holds a different fluid type, covered if any block
                        // above is not air; the loop stops once both are found.
                        BlockPos checkPos = new BlockPos(gx + dx, ctx.pos.getY(), gz + dz);
                        BlockState checkState = ctx.level.getBlockState(checkPos);
                        BlockState aboveState = ctx.level.getBlockState(checkPos.above());
                        
                        if (!checkState.getFluidState().getType().isSame(ctx.fluidType)) {
                            isShore = true;
                        }
                        if (!aboveState.isAir()) {
                            isCovered = true;
                        }
                        
                        if (isShore && isCovered) break outer;
                    }
                }
                
                // Bit 0 marks shore and bit 1 marks covered, so a covered shoreline vertex gets
                // waterFlags 3.
                if (isShore) waterFlags |= 1;
                if (isCovered) waterFlags |= 2;
            }
        }

        // Pack:
        // Bytes 0 and 2: original light values
        // Byte 1: Emission (low nibble) | Water flags (high nibble)
        // Byte 3: Material ID
        return (lightCoords & 0x00FF00FF) |
               ((emission & 0x0F) << 8) |
               ((waterFlags & 0x0F) << 12) |
               ((materialId & 0xFF) << 24);
    }
}
