/*
 * Exposes RenderPass's private final backend field through the RenderPassAccessor interface, so
 * code holding a RenderPass can cast it and read the backend.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassBackend;

import net.velvaro.ferium.accessor.RenderPassAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(RenderPass.class)
public abstract class RenderPassAccessorMixin implements RenderPassAccessor {
    @Shadow @Final
    private RenderPassBackend backend;

    @Override
    public RenderPassBackend ferium$getBackend() {
        return backend;
    }
}
