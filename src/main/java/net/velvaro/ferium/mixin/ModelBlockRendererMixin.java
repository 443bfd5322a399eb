/*
 * Tags each block quad's vertices with shader data before vanilla writes the quad. The injection
 * never cancels; it only rewrites the light coords stored in quadInstance. Each light value
 * receives a material id chosen from the block, an underwater flag, the block's light emission
 * and, for id 1, a vertex height. These are packed into the bits outside the kept 0x00FF00FF mask.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererMixin {

    @Shadow
    @Final
    private QuadInstance quadInstance;

    @Inject(method = "putQuadWithTint", at = @At("HEAD"), cancellable = true)
    private void onPutQuadWithTint(BlockQuadOutput output, float x, float y, float z,
            BlockAndTintGetter level, BlockState state,
            BlockPos pos, BakedQuad quad, CallbackInfo ci) {
        
        // The first matching branch wins, and blocks that match none keep id 0.
        int materialId = 0;

        // Map the block to a material id that is packed into the quad's light coords
        if (state.getBlock() instanceof BushBlock) {
            materialId = 1;
        } else if (state.getBlock() instanceof LeavesBlock) {
            materialId = 2;
        } else if (state.getBlock().getDescriptionId().contains("copper") || state.getBlock() == Blocks.IRON_BLOCK || state.getBlock() == Blocks.GOLD_BLOCK || state.getBlock() == Blocks.NETHERITE_BLOCK || state.getBlock() == Blocks.DIAMOND_BLOCK || state.getBlock() == Blocks.EMERALD_BLOCK || state.getBlock() == Blocks.LAPIS_BLOCK || state.getBlock() == Blocks.REDSTONE_BLOCK || state.getBlock() == Blocks.AMETHYST_BLOCK || state.getBlock() == Blocks.IRON_DOOR || state.getBlock() == Blocks.IRON_TRAPDOOR || state.getBlock() == Blocks.IRON_BARS) {
            materialId = 10;
        } else if (state.getBlock() == Blocks.ICE || state.getBlock() == Blocks.PACKED_ICE || state.getBlock() == Blocks.BLUE_ICE) {
            materialId = 5;
        } else if (state.is(BlockTags.IMPERMEABLE) || state.getBlock().getDescriptionId().contains("glass")) {
            materialId = 6;
        }

        // A block counts as underwater when its own fluid is water or, when a level is present,
        // the block above holds water. The flag sets bit 7 of the id, which ends up in bit 31 of
        // the light value.
        boolean isUnderwater = state.getFluidState().is(FluidTags.WATER);
        if (!isUnderwater && level != null) {
            isUnderwater = level.getFluidState(pos.above()).is(FluidTags.WATER);
        }
        int packedMaterialId = materialId;
        if (isUnderwater) {
            packedMaterialId |= (1 << 7);
        }

        for (int i = 0; i < 4; i++) {
            int currentLight = this.quadInstance.getLightCoords(i);
            
            int heightPacked = 0;

            // Only id 1 gets a height: the vertex y, plus 1 for an upper half, times 7.5, rounded
            // and clamped to 0..15. For example, y 1.0 on a lower half gives 8, and on an upper
            // half it becomes 2.0 and gives 15.
            if (materialId == 1) {
                float actualY = quad.position(i).y();
                if (state.hasProperty(DoublePlantBlock.HALF)) {
                    DoubleBlockHalf half = state.getValue(DoublePlantBlock.HALF);
                    if (half == DoubleBlockHalf.UPPER) {
                        actualY += 1.0f;
                    }
                }
                heightPacked = Math.max(0, Math.min(15, Math.round(actualY * 7.5f)));
            }

            int emission = state.getLightEmission();
            // Bits 0-7 and 16-23 keep the existing light, emission goes into bits 8-11, height
            // into bits 12-15 and the packed id into bits 24-31. Emission and height are masked to
            // 4 bits.
            int packedLight = 
                (currentLight & 0x00FF00FF) | 
                ((emission & 0xF) << 8) | 
                ((heightPacked & 0xF) << 12) |
                ((packedMaterialId & 0xFF) << 24);

            this.quadInstance.setLightCoords(i, packedLight);
        }
    }
}
