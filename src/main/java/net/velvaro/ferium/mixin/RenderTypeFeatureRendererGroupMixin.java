/*
 * Gives Ferium code read access to a render-type group's parallel draws and drawRenderTypes lists
 * through RenderTypeFeatureRendererGroupAccessor, which RenderTypeFeatureRendererMixin casts
 * groups to.
 */
package net.velvaro.ferium.mixin;

import java.util.List;

import net.velvaro.ferium.accessor.RenderTypeFeatureRendererGroupAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes the draw lists of {@code RenderTypeFeatureRenderer.Group}.
 */
@Mixin(targets = "net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer$Group")
public abstract class RenderTypeFeatureRendererGroupMixin
        implements RenderTypeFeatureRendererGroupAccessor {

    @Shadow @Final private List<?> draws;
    @Shadow @Final private List<?> drawRenderTypes;

    /**
     * Both getters return the group's own lists, not copies, so entries the game adds later are
     * visible.
     */
    @Override public List<?> ferium$getDraws()           { return this.draws; }
    @Override public List<?> ferium$getDrawRenderTypes() { return this.drawRenderTypes; }
}
