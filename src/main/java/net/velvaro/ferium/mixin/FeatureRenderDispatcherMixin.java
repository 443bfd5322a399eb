/*
 * Lets other code read the feature render dispatcher's staged vertex buffer by casting the
 * dispatcher to FeatureRenderDispatcherAccessor, whose getter returns the shadowed private final
 * field.
 */
package net.velvaro.ferium.mixin;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.velvaro.ferium.accessor.FeatureRenderDispatcherAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Mixin to expose {@link FeatureRenderDispatcher#stagedVertexBuffer} to {@link FeatureRenderDispatcherAccessor}.
 */
@Mixin(FeatureRenderDispatcher.class)
public abstract class FeatureRenderDispatcherMixin implements FeatureRenderDispatcherAccessor {

    /**
     * Bound by Mixin to the target class's field of the same name; never assigned here.
     */
    @Shadow @Final private StagedVertexBuffer stagedVertexBuffer;

    @Override
    public StagedVertexBuffer getStagedVertexBuffer() {
        return this.stagedVertexBuffer;
    }
}
