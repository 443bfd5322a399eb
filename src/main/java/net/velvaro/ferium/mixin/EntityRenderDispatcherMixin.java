/*
 * Before an entity is submitted for rendering, empties its render state's shadow pieces when both
 * shaders and shadows are enabled in the config. With the list cleared, the standard entity shadow
 * has no pieces to draw while this mod's shadows are on.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.velvaro.ferium.config.FeriumConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    @Inject(
            method = "submit",
            at = @At("HEAD")
    )
    private void disableStandardShadows(
            EntityRenderState renderState,
            CameraRenderState camera,
            double x, double y, double z,
            PoseStack pose,
            SubmitNodeCollector collector,
            CallbackInfo ci
    ) {
        // Either setting off leaves the shadow pieces intact.
        if (!FeriumConfig.get().enableShaders || !FeriumConfig.get().enableShadows) {
            return;
        }

        // A null shadowPieces list is skipped rather than cleared.
        if (renderState.shadowPieces != null) {
            renderState.shadowPieces.clear();
        }
    }
}
