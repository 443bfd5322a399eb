/*
 * Marks, for the duration of each prepareModel call, whether the model being prepared is the local
 * player's own avatar seen in first person. It does this by setting a flag through
 * RenderTypeFeatureRendererAccessor at HEAD and clearing it at RETURN.
 */
package net.velvaro.ferium.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.velvaro.ferium.accessor.RenderTypeFeatureRendererAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelFeatureRenderer.class)
public abstract class ModelFeatureRendererMixin {

    @Inject(method = "prepareModel", at = @At("HEAD"))
    private void beforePrepareModel(final ModelFeatureRenderer.Submit<?> submit, final CallbackInfo ci) {
        final RenderTypeFeatureRendererAccessor accessor = (RenderTypeFeatureRendererAccessor) this;

        if (submit.state() instanceof final AvatarRenderState avatarState) {
            final Minecraft minecraft = Minecraft.getInstance();
            // First person here means that a player exists, no screen is open, the avatar's id
            // matches the local player's id and the camera is not detached.
            if (minecraft.player != null && minecraft.gui.screen() == null
                    && avatarState.id == minecraft.player.getId()
                    && !minecraft.gameRenderer.mainCamera().isDetached()) {
                accessor.ferium$setPreparingPlayerInFirstPerson(true);
                return;
            }
        }

        accessor.ferium$setPreparingPlayerInFirstPerson(false);
    }

    /**
     * Clearing the flag at RETURN stops it from staying set for later submits outside
     * prepareModel.
     */
    @Inject(method = "prepareModel", at = @At("RETURN"))
    private void afterPrepareModel(final ModelFeatureRenderer.Submit<?> submit, final CallbackInfo ci) {
        ((RenderTypeFeatureRendererAccessor) this).ferium$setPreparingPlayerInFirstPerson(false);
    }
}
