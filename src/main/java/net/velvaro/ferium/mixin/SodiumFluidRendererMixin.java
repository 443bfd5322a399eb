package net.velvaro.ferium.mixin;

import net.minecraft.world.level.material.FluidState;
import net.velvaro.ferium.compat.SodiumMaterialContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives SodiumMaterialContext each fluid that Sodium meshes, until the fluid is done. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer", remap = false)
public abstract class SodiumFluidRendererMixin {
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, remap = false)
    private FluidState ferium$setFluid(FluidState fluidState) {
        SodiumMaterialContext.setFluid(fluidState);
        return fluidState;
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void ferium$clear(CallbackInfo ci) {
        SodiumMaterialContext.clear();
    }
}
