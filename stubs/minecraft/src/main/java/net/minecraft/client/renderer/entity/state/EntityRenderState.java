// Stand-in for the game: what the renderer knows of an entity in a frame: its id, box size, texture and shadow pieces.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class EntityRenderState {
    public int id;
    public float width;
    public float height;
    public Identifier texture;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    /** A flat square of the given radius under the entity, relative to it. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float radius) {
    }
}
