package net.velvaro.ferium.mixin;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.velvaro.ferium.compat.SodiumMaterialContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives SodiumMaterialContext each block that Sodium meshes, from the level it meshes from, until
 * the block is done. Against a Sodium without renderModel in this form nothing is set, and its
 * blocks keep Sodium's own material bits.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public abstract class SodiumBlockRendererMixin {

    @Inject(
            method = "renderModel(Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;"
                    + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void ferium$setBlock(BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin, CallbackInfo ci) {
        SodiumMaterialContext.setBlock(state, ((SodiumBlockRenderContextAccessorMixin) this).ferium$getLevel(), pos);
    }

    @Inject(
            method = "renderModel",
            at = @At("RETURN"),
            require = 0,
            remap = false
    )
    private void ferium$clear(CallbackInfo ci) {
        SodiumMaterialContext.clear();
    }
}
