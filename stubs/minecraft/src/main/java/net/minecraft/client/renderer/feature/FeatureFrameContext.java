// Stand-in for the game: what the feature renderers share in a frame.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.StagedVertexBuffer;

public record FeatureFrameContext(StagedVertexBuffer stagedVertexBuffer) {
}
