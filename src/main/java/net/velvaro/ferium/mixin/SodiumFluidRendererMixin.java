/*
 * Hooks Sodium's default fluid renderer so that SodiumMaterialContext knows which fluid is being
 * meshed. At the head of render, the FluidState argument passes through a handler that records it,
 * and at each return the context is cleared. The quads pushed in between get Ferium's bits from
 * that context in the buffer-builder mixin. With require = 0, a signature that does not match
 * leaves both hooks unapplied without failing the game.
 */
package net.velvaro.ferium.mixin;

import net.minecraft.world.level.material.FluidState;
import net.velvaro.ferium.compat.SodiumMaterialContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives SodiumMaterialContext each fluid that Sodium meshes, until the fluid is done. Against a
 * Sodium without render in this form nothing is set, and its fluids keep Sodium's own material
 * bits.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer", remap = false)
public abstract class SodiumFluidRendererMixin {

    /**
     * ModifyVariable with argsOnly hands the handler the FluidState parameter directly, and there
     * is just one parameter of that type in the descriptor to match.
     */
    @ModifyVariable(
            method = "render(Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;"
                    + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/TranslucentGeometryCollector;"
                    + "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/buffers/ChunkModelBuilder;"
                    + "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/material/Material;"
                    + "Lnet/caffeinemc/mods/sodium/client/model/color/ColorProvider;"
                    + "Lnet/minecraft/client/renderer/block/FluidModel;)V",
            at = @At("HEAD"),
            argsOnly = true,
            require = 0,
            remap = false
    )
    private FluidState ferium$setFluid(FluidState fluidState) {
        SodiumMaterialContext.setFluid(fluidState);
        // The argument is returned unchanged, so Sodium renders the fluid as before and only the
        // recording has an effect.
        return fluidState;
    }

    @Inject(
            method = "render",
            at = @At("RETURN"),
            require = 0,
            remap = false
    )
    private void ferium$clear(CallbackInfo ci) {
        // Without this, a block meshed after the fluid would pick up the fluid's bits;
        // SodiumMaterialTest checks this with a stone meshed right after water and with a lone
        // quad pushed last.
        SodiumMaterialContext.clear();
    }
}
