package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.velvaro.ferium.compat.SodiumCompat;
import net.velvaro.ferium.shader.VulkanShadowPassManager;
import net.velvaro.ferium.shadow.ShadowEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redirects the terrain rendering pipeline to our custom shadow pipelines
 * during the terrain shadow pass.
 */
@Mixin(ChunkSectionLayer.class)
public abstract class ChunkSectionLayerMixin {

    /**
     * Runs after vanilla has chosen its pipeline, so outside the terrain shadow pass, or while
     * Sodium renders a shadow cascade, the original return value is kept.
     */
    @Inject(method = "pipeline", at = @At("RETURN"), cancellable = true)
    private void ferium$redirectPipeline(CallbackInfoReturnable<RenderPipeline> cir) {
        // Only intercept if we are in the terrain shadow pass
        // AND NOT currently inside the Sodium shadow cascade rendering
        if (!ShadowEngine.isTerrainShadowPass() || SodiumCompat.isRenderingShadowCascade()) {
            return;
        }

        // Must run before the pipeline fields are read; they can still be null afterwards, and the
        // checks below allow for that.
        VulkanShadowPassManager.init();

        // Determine which layer this is
        ChunkSectionLayer layer = (ChunkSectionLayer) (Object) this;

        // If it's cutout, we might have a specific pipeline (supports alpha test)
        // Otherwise, we use the standard shadow pipeline
        RenderPipeline shadowPipe = (layer == ChunkSectionLayer.CUTOUT && VulkanShadowPassManager.shadowCutoutPipeline != null)
                ? VulkanShadowPassManager.shadowCutoutPipeline
                : VulkanShadowPassManager.shadowPipeline;

        // With no shadow pipeline available, the vanilla pipeline stays rather than null being
        // returned.
        if (shadowPipe != null) {
            cir.setReturnValue(shadowPipe);
        }
    }
}
