/*
 * Declares a getter that returns the list of StagedVertexBuffer.Draw entries.
 */
package net.velvaro.ferium.accessor;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

public interface StagedVertexBufferAccessor {
    List<StagedVertexBuffer.Draw> getDraws();
}
