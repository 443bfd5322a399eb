// Stand-in for Sodium: the projection and model-view matrices of a terrain draw.
package net.caffeinemc.mods.sodium.client.render.chunk;

import org.joml.Matrix4fc;

public record ChunkRenderMatrices(Matrix4fc projection, Matrix4fc modelView) {
}
