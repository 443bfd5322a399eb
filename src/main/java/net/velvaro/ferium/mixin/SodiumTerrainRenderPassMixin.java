/*
 * Sends Sodium's terrain render pass to Ferium's shadow render target while the shadow engine
 * reports a terrain shadow pass, using the target of the active cascade. @Pseudo and require = 0
 * let the game load without Sodium or without a matching getTarget.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.velvaro.ferium.shadow.ShadowEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass", remap = false)
public abstract class SodiumTerrainRenderPassMixin {

    @Inject(
            method = "getTarget()Lcom/mojang/blaze3d/pipeline/RenderTarget;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void ferium$getShadowTarget(CallbackInfoReturnable<RenderTarget> cir) {
        ShadowEngine shadow = ShadowEngine.getInstance();
        // Outside the shadow pass, or when no ShadowEngine instance exists, getTarget runs
        // unchanged.
        if (shadow != null && ShadowEngine.isTerrainShadowPass()) {
            cir.setReturnValue(shadow.getShadowTarget(ShadowEngine.getActiveCascadeIndex()));
        }
    }
}
