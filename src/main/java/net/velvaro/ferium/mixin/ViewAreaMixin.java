/*
 * Exposes the view area's private rotating storage of render sections through ViewAreaAccessor.
 * The getter returns the storage object the view area itself holds, so reads reflect its current
 * sections and edits act on it directly.
 */
package net.velvaro.ferium.mixin;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.velvaro.ferium.accessor.ViewAreaAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ViewArea.class)
public abstract class ViewAreaMixin implements ViewAreaAccessor {

    @Shadow @Final private RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;

    @Override
    public RotatingSectionStorage<SectionRenderDispatcher.RenderSection> getSections() {
        return this.sections;
    }
}
