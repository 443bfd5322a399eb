/*
 * Adds Ferium's shadow pipeline to the list of static pipelines the game returns.
 * VulkanShadowPassManager.init is called first so the pipeline can exist by then. When init leaves
 * shadowPipeline null, the caller gets an unchanged copy of the list.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.velvaro.ferium.shader.VulkanShadowPassManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderPipelines.class)
public class RenderPipelinesMixin {

    @Inject(method = "getStaticPipelines", at = @At("RETURN"), cancellable = true)
    private static void onGetStaticPipelines(CallbackInfoReturnable<List<RenderPipeline>> cir) {
        List<RenderPipeline> original = cir.getReturnValue();
        // Copying leaves the original return value as it was and lets the add succeed even if that
        // list does not accept changes.
        List<RenderPipeline> modified = new ArrayList<>(original);

        // Initialize the Vulkan shadow pass.
        VulkanShadowPassManager.init();

        if (VulkanShadowPassManager.shadowPipeline != null) {
            modified.add(VulkanShadowPassManager.shadowPipeline);
        }

        cir.setReturnValue(modified);
    }
}
