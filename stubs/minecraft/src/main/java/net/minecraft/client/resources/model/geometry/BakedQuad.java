// Stand-in for the game: a model quad - four corner positions (block-relative) and its face direction.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions, Direction direction) {
    public Vector3fc position(int vertex) { return positions[vertex]; }
}
