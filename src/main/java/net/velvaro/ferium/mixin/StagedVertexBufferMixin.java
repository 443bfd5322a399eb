/*
 * Exposes a staged vertex buffer's private draw list through StagedVertexBufferAccessor. getDraws
 * returns the buffer's own list, so callers see later appends and any edit they make changes the
 * buffer itself.
 */
package net.velvaro.ferium.mixin;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.velvaro.ferium.accessor.StagedVertexBufferAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(StagedVertexBuffer.class)
public abstract class StagedVertexBufferMixin implements StagedVertexBufferAccessor {

    @Shadow @Final private List<StagedVertexBuffer.Draw> draws;

    @Override
    public List<StagedVertexBuffer.Draw> getDraws() {
        return this.draws;
    }
}
