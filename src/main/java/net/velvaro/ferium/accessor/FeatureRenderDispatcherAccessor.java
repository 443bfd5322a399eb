/*
 * Declares one getter that exposes a StagedVertexBuffer to its callers.
 */
package net.velvaro.ferium.accessor;

import net.minecraft.client.renderer.StagedVertexBuffer;

public interface FeatureRenderDispatcherAccessor {
    StagedVertexBuffer getStagedVertexBuffer();
}
